/*
 * Stores a point-of-sale order list and a catalog of categories, menu items and tables as two JSON
 * files in one data directory, each tagged with a trimmed, lowercased store key. Saves copy the
 * caller's lists and hand the serialising to BackgroundWriter under a named queue ("orders" or
 * "catalog"). Loads first flush that same queue, then read the file, and return null when it is
 * missing, unreadable, or tagged with another store. Queued save jobs and loads all lock on the
 * LocalPosStorage object, so a file is not read while another thread is writing it. The JSON
 * converters for orders and catalogs are public and also serve the file paths here.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderNumbers
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object LocalPosStorage {

    /**
     * Built again on every access, so it follows whatever directory AppPaths.dataDir returns at
     * that moment.
     */
    private val storageFile: File
        get() = File(AppPaths.dataDir(".rpos_data"), "pos_data.json")

    // ---- Orders ----

    fun saveOrders(store: String, orders: List<OrderRecord>) {
        // The list is copied before queuing so later changes to the caller's list don't reach the
        // background job; the OrderRecord elements themselves are not copied.
        val snapshot = orders.toList()
        BackgroundWriter.submit("orders") {
            // Same monitor that the @Synchronized loads use, so this write cannot overlap a load
            // on another thread.
            synchronized(LocalPosStorage) {
                val arr = JSONArray()
                for (o in snapshot) arr.put(orderToJson(o))
                // The store key is normalised the same way loadOrders normalises its argument,
                // e.g. " Main " is saved as "main" and matches a later load of "MAIN".
                val root = JSONObject().put("store", store.trim().lowercase()).put("orders", arr)
                BackgroundWriter.writeAtomic(storageFile, root.toString())
            }
        }
    }

    @Synchronized
    fun loadOrders(store: String): List<OrderRecord>? {
        // Finish any still-queued write first so the read sees the latest save.
        BackgroundWriter.flush("orders")
        return try {
            val file = storageFile
            if (!file.exists()) return null
            val text = file.readText(Charsets.UTF_8)
            if (text.isBlank()) return null
            val root = JSONObject(text)
            // A blank store argument always yields null, so orders saved under a blank store key
            // are never loaded back.
            if (store.isBlank() || root.optString("store") != store.trim().lowercase()) return null
            // Entries that orderFromJson rejects are skipped, and an empty result becomes null, so
            // callers see the same null for "no file" and "no valid orders".
            val arr = root.optJSONArray("orders") ?: return null
            (0 until arr.length()).mapNotNull { i -> orderFromJson(arr.optJSONObject(i)) }
                .takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            // Any I/O or JSON error is logged and treated as if nothing had been saved.
            e.printStackTrace()
            null
        }
    }

    // ---- Catalog (categories, menu, tables) ----

    private val catalogFile: File
        get() = File(AppPaths.dataDir(".rpos_data"), "catalog.json")

    /**
     * dirty returns whatever flag was last passed to saveCatalog, or false if the file lacks it.
     */
    class SavedCatalog(
        val store: String,
        val categories: List<Category>,
        val menuItems: List<MenuItem>,
        val tables: List<RestaurantTable>,
        val dirty: Boolean
    )

    /**
     * Builds only the three arrays; saveCatalog adds the "store" and "dirty" keys on top.
     */
    fun catalogToJson(
        categories: List<Category>,
        menuItems: List<MenuItem>,
        tables: List<RestaurantTable>
    ): JSONObject {
        val catArr = JSONArray()
        // Sub-categories are joined with "|", and catalogFromJson splits on the same character,
        // trims and drops empties, so ["Hot", "Cold"] round-trips through "Hot|Cold".
        for (c in categories) {
            catArr.put(
                JSONObject()
                    .put("id", c.id)
                    .put("name", c.name)
                    .put("iconName", c.iconName)
                    .put("colorHex", c.colorHex)
                    .put("nameAr", c.nameAr)
                    .put("branchId", c.branchId)
                    .put("subs", c.subCategories.joinToString("|"))
            )
        }
        val itemArr = JSONArray()
        for (m in menuItems) {
            itemArr.put(
                JSONObject()
                    .put("id", m.id)
                    .put("name", m.name)
                    .put("categoryId", m.categoryId)
                    .put("price", m.price)
                    .put("isVeg", m.isVeg)
                    .put("isChefSpecial", m.isChefSpecial)
                    .put("description", m.description)
                    .put("imageCategory", m.imageCategory)
                    .put("nameAr", m.nameAr)
                    .put("priceSmall", m.priceSmall)
                    .put("priceMedium", m.priceMedium)
                    .put("priceLarge", m.priceLarge)
                    .put("trackStock", m.trackStock)
                    .put("stock", m.stock)
                    .put("lowStockAt", m.lowStockAt)
                    .put("subCategory", m.subCategory)
            )
        }
        // Table status is not written, so it cannot survive a save and load.
        val tableArr = JSONArray()
        for (t in tables) {
            tableArr.put(
                JSONObject()
                    .put("id", t.id)
                    .put("number", t.number)
                    .put("name", t.name)
                    .put("capacity", t.capacity)
                    .put("waiterName", t.waiterName)
                    .put("branchId", t.branchId)
            )
        }
        return JSONObject().put("categories", catArr).put("menuItems", itemArr).put("tables", tableArr)
    }

    /**
     * Each of the three arrays is parsed on its own; a missing array gives an empty list and does
     * not fail the others.
     */
    fun catalogFromJson(root: JSONObject): Triple<List<Category>, List<MenuItem>, List<RestaurantTable>> {
        val categories = root.jsonObjects("categories")
            .mapNotNull { o ->
                val id = o.optString("id")
                // Entries without an id are dropped rather than given one.
                if (id.isBlank()) return@mapNotNull null
                // Missing keys fall back to the defaults given here. An absent "subs" reads as "",
                // whose split gives [""], which the filter empties to an empty list.
                Category(
                    id = id,
                    name = o.optString("name"),
                    iconName = o.optString("iconName", "Fastfood"),
                    colorHex = o.optLong("colorHex", 0xFF1E293B),
                    nameAr = o.optString("nameAr"),
                    branchId = o.optString("branchId"),
                    subCategories = o.optString("subs").split("|").map { it.trim() }.filter { it.isNotEmpty() }
                )
            }
        val items = root.jsonObjects("menuItems")
            .mapNotNull { o ->
                val id = o.optString("id")
                if (id.isBlank()) return@mapNotNull null
                // Absent numbers load as 0 or 0.0, except lowStockAt, which defaults to 5.
                MenuItem(
                    id = id,
                    name = o.optString("name"),
                    categoryId = o.optString("categoryId"),
                    price = o.optDouble("price", 0.0),
                    isVeg = o.optBoolean("isVeg", false),
                    isChefSpecial = o.optBoolean("isChefSpecial", false),
                    description = o.optString("description"),
                    imageCategory = o.optString("imageCategory", "rice"),
                    nameAr = o.optString("nameAr"),
                    priceSmall = o.optDouble("priceSmall", 0.0),
                    priceMedium = o.optDouble("priceMedium", 0.0),
                    priceLarge = o.optDouble("priceLarge", 0.0),
                    trackStock = o.optBoolean("trackStock", false),
                    stock = o.optInt("stock", 0),
                    lowStockAt = o.optInt("lowStockAt", 5),
                    subCategory = o.optString("subCategory")
                )
            }
        val tbs = root.jsonObjects("tables")
            .mapNotNull { o ->
                val id = o.optString("id")
                if (id.isBlank()) return@mapNotNull null
                // Every loaded table starts as AVAILABLE because the status was never stored;
                // number defaults to 1 and capacity to 4.
                RestaurantTable(
                    id = id,
                    number = o.optInt("number", 1),
                    name = o.optString("name"),
                    capacity = o.optInt("capacity", 4),
                    status = TableStatus.AVAILABLE,
                    waiterName = o.optString("waiterName", "Server Alex"),
                    branchId = o.optString("branchId")
                )
            }
        return Triple(categories, items, tbs)
    }

    fun saveCatalog(
        store: String,
        categories: List<Category>,
        menuItems: List<MenuItem>,
        tables: List<RestaurantTable>,
        dirty: Boolean
    ) {
        // Snapshots of the caller's lists, taken before the job is queued, as in saveOrders.
        val catList = categories.toList()
        val itemList = menuItems.toList()
        val tableList = tables.toList()
        BackgroundWriter.submit("catalog") {
            synchronized(LocalPosStorage) {
                // The store key is normalised here exactly as in loadCatalog, so the comparison
                // there matches.
                val root = catalogToJson(catList, itemList, tableList)
                    .put("store", store.trim().lowercase())
                    .put("dirty", dirty)
                BackgroundWriter.writeAtomic(catalogFile, root.toString())
            }
        }
    }

    @Synchronized
    fun loadCatalog(store: String): SavedCatalog? {
        // Runs any pending catalog write before reading, so a save followed at once by a load
        // returns the saved data.
        BackgroundWriter.flush("catalog")
        return try {
            val file = catalogFile
            if (!file.exists()) return null
            // Unlike loadOrders there is no blank-text check; empty or broken text makes
            // JSONObject throw, and the catch below returns null.
            val root = JSONObject(file.readText(Charsets.UTF_8))
            // There is no blank-store guard here, so a blank argument ("") matches a file saved
            // with a blank store.
            if (root.optString("store") != store.trim().lowercase()) return null
            val (categories, menuItems, tables) = catalogFromJson(root)
            // The store is taken from the file, already in normalised form, not from the caller's
            // argument.
            SavedCatalog(
                store = root.optString("store"),
                categories = categories,
                menuItems = menuItems,
                tables = tables,
                dirty = root.optBoolean("dirty", false)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Optional fields are written only when set, and orderFromJson reads their absence back as the
     * same empty or zero default.
     */
    fun orderToJson(ord: OrderRecord): JSONObject {
        val itemsArr = JSONArray()
        // Item notes are written only when not blank; a missing key loads back as "".
        for (it in ord.itemsList) {
            itemsArr.put(
                JSONObject()
                    .put("name", it.name)
                    .put("quantity", it.quantity)
                    .put("unitPrice", it.unitPrice)
                    .also { obj -> if (it.notes.isNotBlank()) obj.put("notes", it.notes) }
            )
        }
        // When the record's orderNo is blank, the value OrderNumbers.stored gives for the id is
        // written in its place. cardPart and paidAt are written only when greater than 0.
        return JSONObject()
            .put("id", ord.id)
            .put("source", ord.source)
            .put("itemsSummary", ord.itemsSummary)
            .put("itemsList", itemsArr)
            .put("totalAmount", ord.totalAmount)
            .put("paymentMode", ord.paymentMode)
            .put("isPaid", ord.isPaid)
            .put("statusText", ord.statusText)
            .put("timeAgo", ord.timeAgo)
            .put("createdAt", ord.createdAt)
            .put("taxAmount", ord.taxAmount)
            .put("branchId", ord.branchId)
            .put("branchName", ord.branchName)
            .put("servedBy", ord.servedBy)
            .put("kotPrintedBy", ord.kotPrintedBy)
            .put("orderNo", ord.orderNo.ifBlank { OrderNumbers.stored(ord.id) })
            .also { if (ord.cardPart > 0) it.put("cardPart", ord.cardPart) }
            .also { if (ord.paidBy.isNotBlank()) it.put("paidBy", ord.paidBy) }
            .also { if (ord.paidAt > 0) it.put("paidAt", ord.paidAt) }
            .also { if (ord.customerName.isNotBlank()) it.put("customerName", ord.customerName) }
            .also { if (ord.customerPhone.isNotBlank()) it.put("customerPhone", ord.customerPhone) }
            .also {
                // Return data is written only when hasReturn is true. Otherwise returnedItems and
                // refundAmount are dropped and load back as empty and 0.0; a note alone (a
                // cancelled order's) is kept.
                if (!ord.hasReturn && ord.returnNote.isNotBlank()) it.put("returnNote", ord.returnNote)
                if (ord.hasReturn) {
                    val retArr = JSONArray()
                    // Returned items keep only name, quantity and unitPrice; notes are not written
                    // for them.
                    for (r in ord.returnedItems) retArr.put(
                        JSONObject()
                            .put("name", r.name)
                            .put("quantity", r.quantity)
                            .put("unitPrice", r.unitPrice)
                    )
                    it.put("returnedItems", retArr)
                        .put("refundAmount", ord.refundAmount)
                        .put("returnNote", ord.returnNote)
                }
            }
    }

    fun orderFromJson(obj: JSONObject?): OrderRecord? {
        if (obj == null) return null
        // The return inside ifBlank leaves the whole function, so an order without an id is
        // rejected as null.
        val id = obj.optString("id").ifBlank { return null }
        val itemsArr = obj.optJSONArray("itemsList")
        // Non-object entries are skipped; quantity defaults to 1 and unitPrice to 0.0 when absent.
        val itemsList = if (itemsArr != null) {
            (0 until itemsArr.length()).mapNotNull { i ->
                itemsArr.optJSONObject(i)?.let { o ->
                    OrderItemRecord(o.optString("name"), o.optInt("quantity", 1), o.optDouble("unitPrice", 0.0), o.optString("notes"))
                }
            }
        } else emptyList()
        val orderNo = obj.optString("orderNo")
        // Every parsed order hands its orderNo, blank or not, to OrderNumbers, so each load of
        // orders calls OrderNumbers.remember once per order.
        OrderNumbers.remember(id, orderNo)
        val retArr = obj.optJSONArray("returnedItems")
        val returnedItems = if (retArr != null) {
            (0 until retArr.length()).mapNotNull { i ->
                retArr.optJSONObject(i)?.let { o ->
                    OrderItemRecord(o.optString("name"), o.optInt("quantity", 1), o.optDouble("unitPrice", 0.0))
                }
            }
        } else emptyList()
        // totalAmount is kept as a string, as written. A stored cardPart of NaN is replaced by
        // 0.0, so a bad value doesn't spread into later sums.
        return OrderRecord(
            id = id,
            source = obj.optString("source"),
            itemsSummary = obj.optString("itemsSummary"),
            itemsList = itemsList,
            totalAmount = obj.optString("totalAmount"),
            paymentMode = obj.optString("paymentMode"),
            isPaid = obj.optBoolean("isPaid", false),
            statusText = obj.optString("statusText"),
            timeAgo = obj.optString("timeAgo"),
            createdAt = obj.optLong("createdAt", 0L),
            taxAmount = obj.optDouble("taxAmount", 0.0),
            branchId = obj.optString("branchId"),
            branchName = obj.optString("branchName"),
            servedBy = obj.optString("servedBy"),
            returnedItems = returnedItems,
            refundAmount = obj.optDouble("refundAmount", 0.0),
            returnNote = obj.optString("returnNote"),
            kotPrintedBy = obj.optString("kotPrintedBy"),
            orderNo = orderNo,
            cardPart = obj.optDouble("cardPart", 0.0).let { if (it.isNaN()) 0.0 else it },
            paidBy = obj.optString("paidBy"),
            customerName = obj.optString("customerName"),
            customerPhone = obj.optString("customerPhone"),
            paidAt = obj.optLong("paidAt", 0L)
        )
    }

    /**
     * Returns only the entries that are JSON objects and drops any others, so each catalog parser
     * above receives objects only.
     */
    private fun JSONObject.jsonObjects(name: String): List<JSONObject> {
        val arr = optJSONArray(name) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) }
    }
}
