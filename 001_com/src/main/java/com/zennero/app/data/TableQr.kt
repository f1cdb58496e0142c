/*
 * Builds the URLs and QR matrices for table, menu-link, offer and driver codes. It also serializes
 * the menu, tables, offers and branches into one JSON object for the ordering pages, and parses a
 * snapshot of incoming requests back into TableRequest values. Every URL starts from
 * ORDER_PAGE_URL, which is read from HostSettings on each access, so a changed qrOrderBase applies
 * to URLs built afterwards. parseRequests relies on the same "offer"/"link" markers and note
 * prefixes that menuJson and the URL builders use.
 */
package com.zennero.app.data

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.RestaurantTable
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** QR table-ordering: code helpers, payload builders, request parsing. */
object TableQr {

    // ---------- ids / codes ----------
    /** "T-01" … "T-99" */
    fun tableCode(number: Int): String = "T-%02d".format(number)

    /** Random 20-char opaque scan id stored in the QR. */
    fun newQrId(): String {
        // 32 characters: a–z without l and o, plus digits 2–9.
        val chars = "abcdefghijkmnpqrstuvwxyz23456789"
        // A new SecureRandom is created for each id.
        val rnd = SecureRandom()
        // Each of the 20 positions is drawn independently, and nextInt(32) picks uniformly, so an
        // id has 32^20 = 2^100 possible values.
        return (1..20).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
    }

    /** Blank branch id maps to "main"; characters not allowed in keys become "_". */
    fun branchKey(branchId: String): String = branchId.ifBlank { "main" }.replace(Regex("[.#$\\[\\]/]"), "_")

    /** Base of the ordering pages; the `qrOrderBase` setting points it elsewhere. */
    val ORDER_PAGE_URL: String get() = HostSettings.get("qrOrderBase", "https://qr-order.example/order/").orEmpty()
    /** Marker table id for offer orders. */
    const val OFFER_TABLE_ID = "offer"
    /** Item id prefix marking an offer line. */
    const val OFFER_ITEM_PREFIX = "offer:"
    /** Note prefix of an offer order: OFFER|name|phone|address|note. */
    const val OFFER_NOTE_PREFIX = "OFFER|"
    /** Marker id for a menu-link order (customer picks pickup/delivery, name+address, no table). */
    const val LINK_TABLE_ID = "link"
    /** Note prefix marking a menu-link order. */
    const val LINK_NOTE_PREFIX = "LINK|"
    /** Full menu page (no offer). */
    val MENU_PAGE_URL: String get() = ORDER_PAGE_URL + "menu.html"

    /** URL a single table QR encodes (per branch). */
    fun tableUrl(qrId: String, branchKey: String, tableId: String): String =
        "$ORDER_PAGE_URL?q=${enc(qrId)}&b=${enc(branchKey)}&t=${enc(tableId)}"

    /** URL for the full menu QR. */
    fun menuLinkUrl(qrId: String, branchKey: String): String =
        "$MENU_PAGE_URL?q=${enc(qrId)}&b=${enc(branchKey)}"

    /** URL for an offer (per branch), optionally prefilled with the customer's name and phone. */
    fun offerUrl(qrId: String, branchKey: String, offerId: String, name: String = "", phone: String = ""): String {
        // A blank name leaves out the n parameter entirely; otherwise it is trimmed and cut to 40
        // characters before encoding.
        val n = if (name.isNotBlank()) "&n=" + enc(name.trim().take(40)) else ""
        // Only digits survive, so "+12 345-67" becomes "1234567", then at most 20 are kept.
        val p = if (phone.isNotBlank()) "&p=" + enc(phone.filter { it.isDigit() }.take(20)) else ""
        // The default base ends in "/", so the query goes directly onto the order page itself.
        return "${ORDER_PAGE_URL}?q=${enc(qrId)}&b=${enc(branchKey)}&o=${enc(offerId)}$n$p"
    }


    /** URL a driver code encodes: /order/drive.html?q=&b=&r=&k= */
    fun driverUrl(qrId: String, branchKey: String, requestId: String, dk: String): String =
        "${ORDER_PAGE_URL}drive.html?q=${enc(qrId)}&b=${enc(branchKey)}&r=${enc(requestId)}&k=${enc(dk)}"

    /** Driver key: a fresh 20-char id followed by 6 more random characters. */
    fun newDriverKey(): String = newQrId() + newQrId().take(6)

    /**
     * Form encoding: spaces become "+", and reserved characters become %XX escapes of their UTF-8
     * bytes.
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    /** Render a QR for [text] into a boolean matrix (true = dark). */
    fun matrix(text: String): Array<BooleanArray> {
        // Medium error correction with a 2-module quiet zone.
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2)
        // Requesting 0×0 lets the writer use its minimum size: one matrix cell per module, margin
        // included.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        // BitMatrix is indexed [x, y], so the outer array holds rows (y) and each inner array
        // holds columns (x).
        return Array(bits.height) { y -> BooleanArray(bits.width) { x -> bits[x, y] } }
    }

    // ---------- menu JSON ----------
    fun menuJson(
        restaurantName: String,
        restaurantNameAr: String,
        currency: String,
        categories: List<Category>,
        items: List<MenuItem>,
        tables: List<RestaurantTable>,
        offers: List<Offer> = emptyList(),
        branchNames: Map<String, String> = emptyMap(),
        branchInfo: Map<String, Branch> = emptyMap(),
        photos: Map<String, Long> = emptyMap()
    ): JSONObject {
        val cats = JSONArray()
        // A blank category branch stays "" (no branch); any other value goes through branchKey so
        // it matches the branch keys used in URLs.
        categories.forEach { cats.put(JSONObject().put("id", it.id).put("name", it.name).put("nameAr", it.nameAr).put("branch", if (it.branchId.isBlank()) "" else branchKey(it.branchId))) }
        val menu = JSONArray()
        items.forEach {
            val o = JSONObject().put("id", it.id).put("name", it.name).put("nameAr", it.nameAr)
                .put("categoryId", it.categoryId).put("price", it.price).put("isVeg", it.isVeg)
                .put("description", it.description)
            // Size options become [{size, price}, …], or an empty array when an item has none.
            val sz = org.json.JSONArray()
            it.sizeOptions.forEach { (name, price) -> sz.put(JSONObject().put("size", name).put("price", price)) }
            o.put("sizes", sz)
            // The photo field appears only for items that have an entry in photos.
            photos[it.id]?.let { o.put("photo", it) }
            menu.put(o)
        }
        val tbls = JSONObject()
        // Tables are keyed by id; if two tables share an id, the later put replaces the earlier
        // one.
        tables.forEach { tbls.put(it.id, JSONObject().put("number", it.number).put("name", it.name)) }
        // The synthetic entries are written after the real tables, so they replace any real table
        // whose id is "offer" or "link".
        tbls.put(OFFER_TABLE_ID, JSONObject().put("number", 0).put("name", "Offer"))
        tbls.put(LINK_TABLE_ID, JSONObject().put("number", 0).put("name", "Menu link"))
        // Offer bundles keyed by id.
        val offersObj = JSONObject()
        // Each offer's itemLines list is wrapped as a JSON array under the offer's id.
        offers.forEach {
            offersObj.put(
                it.id,
                JSONObject().put("title", it.title).put("titleAr", it.titleAr)
                    .put("items", org.json.JSONArray(it.itemLines))
                    .put("price", it.price).put("oldPrice", it.oldPrice)
                    .put("validUntil", it.validUntil).put("badge", it.badge)
            )
        }
        return JSONObject()
            .put("restaurantName", restaurantName).put("restaurantNameAr", restaurantNameAr)
            .put("currency", currency).put("categories", cats).put("items", menu)
            .put("tables", tbls).put("offers", offersObj)
            .apply {
                // Branch display names are copied key by key.
                put("branches", JSONObject().also { bj -> branchNames.forEach { (k, v) -> bj.put(k, v) } })
                // Per-branch name/phone/address, plus the logo as base64 when it isn't too large.
                put("branchInfo", JSONObject().also { bi ->
                    branchInfo.forEach { (k, br) ->
                        val o = JSONObject()
                            .put("name", br.name).put("nameAr", br.nameAr)
                            .put("phone", br.phone).put("address", br.address)
                        // A hex string of at most 200,000 characters decodes to at most 100,000
                        // bytes, which is about 133,336 base64 characters.
                        if (br.logoHex.isNotBlank() && br.logoHex.length <= 200_000) {
                            try {
                                // If decoding throws, the exception is swallowed and the branch is
                                // still written, just without a logo.
                                o.put("logo", Base64.getEncoder().encodeToString(BranchLogos.hexToBytes(br.logoHex)))
                            } catch (e: Exception) {
                            }
                        }
                        bi.put(k, o)
                    }
                })
            }
    }

    // ---------- incoming requests ----------
    const val TYPE_ORDER = "order"
    /**
     * parseRequests drops any request whose type is not one of these three.
     */
    const val TYPE_BILL = "bill"
    const val TYPE_CALL = "call"

    /**
     * A request without a status is parsed as STATUS_NEW.
     */
    const val STATUS_NEW = "new"
    const val STATUS_SEEN = "seen"
    const val STATUS_ACCEPTED = "accepted"
    const val STATUS_DONE = "done"
    const val STATUS_REJECTED = "rejected"

    /**
     * Parse a snapshot of table requests. Requests older than 12 hours are skipped;
     * line items are resolved against [menu] and [offers] by id, and unknown ones are dropped.
     */
    fun parseRequests(
        root: JSONObject?, menu: List<MenuItem>, tables: List<RestaurantTable>,
        offers: List<Offer> = emptyList()
    ): List<TableRequest> {
        // A missing snapshot yields no requests.
        if (root == null) return emptyList()
        val tableById = tables.associateBy { it.id }
        // 12 hours = 43,200,000 ms before now.
        val cutoff = System.currentTimeMillis() - 12L * 60 * 60 * 1000
        // Each top-level key is a request id, and its value is that request's object.
        return root.keys().asSequence().mapNotNull { id ->
            val o = root.optJSONObject(id) ?: return@mapNotNull null
            val type = o.optString("type")
            if (type != TYPE_ORDER && type != TYPE_BILL && type != TYPE_CALL) return@mapNotNull null
            val tableId = o.optString("tableId")
            val table = tableById[tableId]
            val createdAt = o.optLong("createdAt", 0L)
            // Only positive timestamps older than the cutoff are skipped; a missing createdAt (0)
            // is kept.
            if (createdAt in 1..<cutoff) return@mapNotNull null
            // Bill and call requests never carry line items.
            val arr = if (type == TYPE_ORDER) o.optJSONArray("items") ?: JSONArray() else JSONArray()
            // Only the first 40 entries are examined, and entries that are not objects are
            // skipped.
            val lines = (0 until arr.length().coerceAtMost(40)).mapNotNull { k ->
                val l = arr.optJSONObject(k) ?: return@mapNotNull null
                val iid = l.optString("id")
                // Quantity is capped at 50; a missing, zero or negative qty drops the line below.
                val qty = l.optInt("qty", 0).coerceAtMost(50)
                if (iid.startsWith(OFFER_ITEM_PREFIX)) {
                    // The line takes the offer's title and price, not any values sent by the
                    // client; an unknown offer id drops the line.
                    val offer = offers.firstOrNull { it.id == iid.removePrefix(OFFER_ITEM_PREFIX) }
                        ?: return@mapNotNull null
                    if (qty <= 0) null else TableRequestItem(iid, offer.title, qty, offer.price)
                } else {
                    // Lines that resolve to no menu item are dropped; the stored id is the
                    // resolved item's id, which may differ from the one sent.
                    val m = MenuItem.resolve(menu, iid) ?: return@mapNotNull null
                    if (qty <= 0) null else TableRequestItem(m.id, m.name, qty, m.price)
                }
            }
            // An order left with no valid lines is discarded, but bills and calls survive with no
            // lines.
            if (type == TYPE_ORDER && lines.isEmpty()) return@mapNotNull null
            val rawNote = o.optString("note")
            // Only the first line decides this, and the note must also carry the OFFER| prefix.
            val isOffer = lines.firstOrNull()?.itemId?.startsWith(OFFER_ITEM_PREFIX) == true &&
                rawNote.startsWith(OFFER_NOTE_PREFIX)
            // Limit 4 yields name, phone, address, note; extra pipes stay inside the note, so
            // "OFFER|A|1|B|x|y" gives the note "x|y".
            val op = if (isOffer) rawNote.removePrefix(OFFER_NOTE_PREFIX).split("|", limit = 4) else emptyList()
            // Menu-link orders: LINK|P|name|phone|address|note (P=pickup, D=delivery).
            val isLink = !isOffer && type == TYPE_ORDER && tableId == LINK_TABLE_ID &&
                rawNote.startsWith(LINK_NOTE_PREFIX)
            // Limit 5 yields type, name, phone, address, note.
            val lp = if (isLink) rawNote.removePrefix(LINK_NOTE_PREFIX).split("|", limit = 5) else emptyList()
            // For plain table requests op and lp are empty, so the customer fields come out as ""
            // and the note is the raw note cut to 200 characters.
            TableRequest(
                id = id,
                type = type,
                tableId = tableId,
                tableName = when {
                    // Anything other than "P", including a missing type, is treated as delivery.
                    isLink -> if ((lp.getOrNull(0) ?: "D") == "P") "Menu order · Pickup" else "Menu order · Delivery"
                    isOffer -> "Offer order"
                    // Table 3 named "3" or with a blank name shows as "T-03"; named "Patio" it
                    // shows as "T-03 (Patio)".
                    table != null ->
                        tableCode(table.number) +
                            (if (table.name.isBlank() || table.name == table.number.toString()) "" else " (${table.name})")
                    // Deleted/unknown table: fall back to the table name sent with the request.
                    else -> o.optString("tableName").take(40).ifBlank { "T-??" }
                },
                items = lines,
                note = if (isLink) (lp.getOrNull(4) ?: "").trim().take(200)
                    else if (isOffer) (op.getOrNull(3) ?: "").trim().take(200) else rawNote.take(200),
                createdAt = createdAt,
                status = o.optString("status", STATUS_NEW),
                offerId = if (isLink) LINK_TABLE_ID
                    else if (isOffer) lines.first().itemId.removePrefix(OFFER_ITEM_PREFIX) else "",
                customerName = (if (isLink) lp.getOrNull(1) ?: "" else op.getOrNull(0) ?: "").trim().take(40),
                customerPhone = (if (isLink) lp.getOrNull(2) ?: "" else op.getOrNull(1) ?: "")
                    .filter { it.isDigit() || it == '+' }.take(20),
                customerLocation = (if (isLink) lp.getOrNull(3) ?: "" else op.getOrNull(2) ?: "").trim().take(120),
                linkType = if (isLink) (if ((lp.getOrNull(0) ?: "D") == "P") "P" else "D") else ""
            )
        }.sortedBy { it.createdAt }.toList()
    }
}
