/*
 * Converts printer configurations and cash withdrawal records to and from JSON array text. Each
 * encoder writes one object per item under fixed keys, and the matching decoder reads those same
 * keys back through decodeList. Null, blank or unparseable text decodes to an empty list. Lookups
 * use defaults, so objects missing fields still decode.
 */
package com.zennero.app.data

import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.PrinterConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON codecs for the app-settings entities (printers + cash-withdrawal logs).
 */
object SettingsCodec {

    /**
     * Items keep their input order, and an empty list encodes as "[]".
     */
    fun encodePrinters(printers: List<PrinterConfig>): String = JSONArray().apply {
        printers.forEach { pc ->
            put(JSONObject()
                .put("id", pc.id)
                .put("name", pc.name)
                .put("connectionType", pc.connectionType)
                .put("address", pc.address)
                .put("assignedStation", pc.assignedStation)
                .put("assignedCategories", JSONArray(pc.assignedCategories))
                .put("isMainCashPrinter", pc.isMainCashPrinter)
                .put("paperWidth", pc.paperWidth)
                .put("printMode", pc.printMode)
                .put("pictureStyle", pc.pictureStyle)
                .put("phoneWaiters", JSONArray(pc.phoneWaiters))
                .put("helperAddress", pc.helperAddress))
        }
    }.toString()

    /**
     * Missing string fields become empty strings, while paper width, print mode and picture style
     * fall back to 58mm, Graphics and Bands.
     */
    fun decodePrinters(text: String?): List<PrinterConfig> = decodeList(text) { o ->
        val cats = o.optJSONArray("assignedCategories")
        // Blank waiter names are dropped, so ["A", "", " "] decodes to ["A"], but category entries
        // are kept as they are, blanks included.
        PrinterConfig(
            id = o.optString("id"),
            name = o.optString("name"),
            connectionType = o.optString("connectionType"),
            address = o.optString("address"),
            assignedStation = o.optString("assignedStation"),
            assignedCategories =
                if (cats == null) emptyList() else (0 until cats.length()).map { cats.optString(it) },
            isMainCashPrinter = o.optBoolean("isMainCashPrinter", false),
            paperWidth = o.optString("paperWidth", "58mm"),
            printMode = o.optString("printMode", "Graphics"),
            pictureStyle = o.optString("pictureStyle", "Bands"),
            phoneWaiters =
                o.optJSONArray("phoneWaiters")?.let { pw ->
                    (0 until pw.length()).map { pw.optString(it) }.filter { it.isNotBlank() }
                } ?: emptyList(),
            helperAddress = o.optString("helperAddress"),
        )
    }

    /**
     * The isCashIn flag is stored under the key cashIn, which decodeWithdrawals reads back;
     * renaming only one side would decode every record with isCashIn false.
     */
    fun encodeWithdrawals(logs: List<CashWithdrawalRecord>): String = JSONArray().apply {
        logs.forEach { r ->
            put(JSONObject()
                .put("id", r.id)
                .put("amount", r.amount)
                .put("reason", r.reason)
                .put("withdrawnBy", r.withdrawnBy)
                .put("timestamp", r.timestamp)
                .put("cashIn", r.isCashIn))
        }
    }.toString()

    fun decodeWithdrawals(text: String?): List<CashWithdrawalRecord> = decodeList(text) { o ->
        CashWithdrawalRecord(
            id = o.optString("id"),
            amount = o.optDouble("amount", 0.0),
            reason = o.optString("reason"),
            withdrawnBy = o.optString("withdrawnBy"),
            timestamp = o.optString("timestamp"),
            isCashIn = o.optBoolean("cashIn", false),
        )
    }

    /**
     * Elements that are not objects are skipped, so [{"id":"a"}, 5] yields one item. Text that is
     * not a JSON array, or a mapper that throws, prints the stack trace and returns an empty list.
     */
    private fun <T> decodeList(text: String?, map: (JSONObject) -> T): List<T> {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val a = JSONArray(text)
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(map) }
        } catch (e: Exception) {
            e.printStackTrace(); emptyList()
        }
    }
}
