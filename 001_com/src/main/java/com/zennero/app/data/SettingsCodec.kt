/*
 * Converts printer configs and cash withdrawal records to and from JSON array text. Each encoder
 * builds one JSONObject per item, in list order. Both decoders share decodeList, which parses the
 * array, maps each object entry and returns an empty list on blank or unparsable text. Fields
 * missing from a stored object take defaults from the opt lookups.
 */
package com.zennero.app.data

import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.PrinterConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON encode/decode for the printer list and the cash withdrawal log.
 * Decoding never returns null: a blank or unparsable text decodes to an
 * empty list.
 */
object SettingsCodec {

    /**
     * Item order is kept, so decodePrinters returns the printers in the same order.
     */
    fun encodePrinters(printers: List<PrinterConfig>): String {
        val arr = JSONArray()
        printers.forEach { p ->
            arr.put(JSONObject()
                .put("id", p.id)
                .put("name", p.name)
                .put("connectionType", p.connectionType)
                .put("address", p.address)
                .put("assignedStation", p.assignedStation)
                .put("assignedCategories", JSONArray(p.assignedCategories))
                .put("isMainCashPrinter", p.isMainCashPrinter)
                .put("paperWidth", p.paperWidth)
                .put("printMode", p.printMode)
                .put("pictureStyle", p.pictureStyle))
        }
        return arr.toString()
    }

    /**
     * Missing string fields decode to empty strings. paperWidth, printMode and pictureStyle
     * default to "58mm", "Graphics" and "Bands", so text lacking them still yields usable configs.
     * A missing or non-array assignedCategories gives an empty list.
     */
    fun decodePrinters(text: String?): List<PrinterConfig> = decodeList(text) { o ->
        val cats = o.optJSONArray("assignedCategories")
        // The unnamed false fills the parameter after isMainCashPrinter. encodePrinters writes no
        // field for it, so a round trip always resets it to false.
        PrinterConfig(
            id = o.optString("id"),
            name = o.optString("name"),
            connectionType = o.optString("connectionType"),
            address = o.optString("address"),
            assignedStation = o.optString("assignedStation"),
            assignedCategories = cats?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            } ?: emptyList(),
            isMainCashPrinter = o.optBoolean("isMainCashPrinter", false),
            false,
            paperWidth = o.optString("paperWidth", "58mm"),
            printMode = o.optString("printMode", "Graphics"),
            pictureStyle = o.optString("pictureStyle", "Bands")
        )
    }

    fun encodeWithdrawals(logs: List<CashWithdrawalRecord>): String {
        val arr = JSONArray()
        // isCashIn is stored under the key "cashIn", the same key decodeWithdrawals reads back.
        logs.forEach { w ->
            arr.put(JSONObject()
                .put("id", w.id)
                .put("amount", w.amount)
                .put("reason", w.reason)
                .put("withdrawnBy", w.withdrawnBy)
                .put("timestamp", w.timestamp)
                .put("cashIn", w.isCashIn))
        }
        return arr.toString()
    }

    /**
     * A missing amount decodes to 0.0 and a missing cashIn to false.
     */
    fun decodeWithdrawals(text: String?): List<CashWithdrawalRecord> = decodeList(text) { o ->
        CashWithdrawalRecord(
            id = o.optString("id"),
            amount = o.optDouble("amount", 0.0),
            reason = o.optString("reason"),
            withdrawnBy = o.optString("withdrawnBy"),
            timestamp = o.optString("timestamp"),
            isCashIn = o.optBoolean("cashIn", false)
        )
    }

    /**
     * map may return null to drop an entry, and non-object elements are skipped too, so
     * [{"id":"a"}, 5] yields one item.
     */
    private fun <T> decodeList(text: String?, map: (JSONObject) -> T?): List<T> {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            // Any parse or mapping exception discards the whole list, not only the bad entry.
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(map) }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }
}
