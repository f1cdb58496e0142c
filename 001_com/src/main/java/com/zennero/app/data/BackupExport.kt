/*
 * Packs a shop's categories, menu items, tables, customers and item photos into one timestamped
 * ZIP in the reports directory, and can unpack such a ZIP back into model objects. write copies
 * photos first and records the name it gives each one, so that menu.csv and backup.json can point
 * to them. It then adds the CSV sheets, the JSON copy and a README. read extracts every entry into
 * a fresh temp directory, parses only backup.json, and links each item's recorded photo name back
 * to its extracted file; the csv, row, yn and money helpers give every sheet the same cell format.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * FULL backup: one ZIP with the whole menu (CSV, Excel-friendly),
 * every item photo, the customer/udhari ledger and all categories/tables —
 * everything needed to rebuild this outlet on this or another PC.
 *
 * ZIP layout:
 *   menu.csv                  (Excel-friendly; includes each item's photo file name)
 *   data/customers.csv
 *   data/customer_ledger.csv  (every ledger entry of every customer)
 *   data/categories.csv
 *   data/tables.csv
 *   backup.json               (complete machine-readable copy = the restore source)
 *   README.txt
 *   photos/<name>.jpg
 *
 * Restore: [read] rebuilds categories, items (with photos), tables and
 * customers from backup.json.
 */
object BackupExport {

    /** Quote-safe CSV cell (Excel opens it directly). */
    private fun csv(v: Any?): String {
        // A null value becomes an empty cell, and CR/LF become spaces so that each record stays on
        // one physical CSV line.
        val s = (v?.toString() ?: "").replace("\r", " ").replace("\n", " ")
        // Only cells holding a comma or a quote are wrapped, and inner quotes are doubled, e.g. He
        // said "hi" becomes "He said ""hi""".
        return if ("," in s || "\"" in s) "\"" + s.replace("\"", "\"\"") + "\"" else s
    }

    /**
     * Every column passes through csv, and each record ends with a bare \n.
     */
    private fun row(vararg cols: Any?) = cols.joinToString(",") { csv(it) } + "\n"
    private fun yn(b: Boolean) = if (b) "yes" else "no"
    /**
     * The English locale keeps the decimal separator a dot on any device, with three places, e.g.
     * 12.5 becomes 12.500.
     */
    private fun money(v: Double) = String.format(Locale.ENGLISH, "%.3f", v)

    /**
     * Runs of characters other than letters, digits, dot, underscore and hyphen collapse to one
     * underscore. Edge underscores are then trimmed and the result is cut to 40 characters, e.g.
     * Chicken Tikka (Half) becomes Chicken_Tikka_Half. A name with no allowed characters becomes
     * item.
     */
    private fun safeName(s: String) =
        s.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(40).ifBlank { "item" }

    /** Where the backup was written and how much it holds. */
    class Result(
        val file: File,
        val items: Int,
        val photos: Int,
        val categories: Int,
        val tables: Int,
        val customers: Int,
    )

    /**
     * Returns the written file and its counts; photos counts only the photo entries whose copy
     * completed.
     */
    fun write(
        shopName: String,
        categories: List<Category>,
        items: List<MenuItem>,
        tables: List<RestaurantTable>,
        customers: List<Customer>,
        /** itemId -> photo file (absolute path). Missing file = no photo. */
        itemImages: Map<String, String>,
    ): Result {
        /**
         * The stamp only resolves to the minute, so two backups of the same shop within one minute
         * get the same file name.
         */
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.ENGLISH).format(Date())
        val file = File(AppPaths.reportsDir(), "RPOS_Full_Backup_${safeName(shopName)}_$stamp.zip")
        /**
         * menu.csv writes an item whose categoryId matches no category here under General.
         */
        val catName = categories.associate { it.id to it.name }
        var photoCount = 0

        ZipOutputStream(file.outputStream().buffered()).use { zip ->
            // ── photos first so menu.csv can reference their names ─────────
            val photoNames = HashMap<String, String>() // itemId -> photo file name inside photos/
            // An entry is skipped when its file does not exist or its id matches no item in items.
            for ((itemId, path) in itemImages) {
                val f = File(path)
                if (!f.exists()) continue
                val item = items.find { it.id == itemId } ?: continue
                // The last 10 characters of the sanitised id keep two items with the same name
                // apart, e.g. item Tea with id abc-123 becomes Tea_abc-123.jpg.
                val name = "${safeName(item.name)}_${safeName(itemId).takeLast(10)}.jpg"
                // photoNames and photoCount change only after the copy and closeEntry succeed, so
                // a photo that throws is left out of menu.csv, backup.json and the count.
                try {
                    zip.putNextEntry(ZipEntry("photos/$name"))
                    f.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    photoNames[itemId] = name
                    photoCount++
                } catch (_: Exception) {
                }
            }

            // ── menu.csv ────────────────────────────────────────────────────
            val menu = StringBuilder(
                "name,category,price,veg,chef_special,description,arabic_name,image," +
                        "sub_category,price_small,price_medium,price_large,track_stock,stock\n",
            )
            // Column order must match the header above; image is blank for items without a stored
            // photo.
            for (i in items) {
                menu.append(
                    row(
                        i.name, catName[i.categoryId] ?: "General", money(i.price),
                        yn(i.isVeg), yn(i.isChefSpecial), i.description, i.nameAr,
                        photoNames[i.id] ?: "", i.subCategory, money(i.priceSmall),
                        money(i.priceMedium), money(i.priceLarge),
                        yn(i.trackStock), i.stock,
                    ),
                )
            }
            putText(zip, "menu.csv", menu.toString())

            // ── other sheets (Excel-friendly + detail backup) ───────────────
            val cats = StringBuilder("id,name,arabic_name,icon,color,branch,sub_categories\n")
            for (c in categories)
                // colorHex is masked to its low 24 bits, so alpha is dropped, e.g. 0xFF112233
                // becomes #112233. Sub-categories are joined with semicolons.
                cats.append(row(c.id, c.name, c.nameAr, c.iconName,
                    "#%06X".format(c.colorHex and 0xFFFFFF), c.branchId,
                    c.subCategories.joinToString(";")))
            putText(zip, "data/categories.csv", cats.toString())

            val tb = StringBuilder("number,name,capacity,branch\n")
            // Only number, name, capacity and branch go into the sheet; the table id is kept in
            // backup.json alone.
            for (t in tables) tb.append(row(t.number, t.name, t.capacity, t.branchId))
            putText(zip, "data/tables.csv", tb.toString())

            val cu = StringBuilder("name,phone,owes\n")
            // The balance is written under the owes column with three decimals.
            for (c in customers) cu.append(row(c.name, c.phone, money(c.balance)))
            putText(zip, "data/customers.csv", cu.toString())

            // Full udhari history, per customer, oldest entry first.
            val led = StringBuilder("customer,phone,date,type,amount,method,bill,note,by\n")
            // Entry times are epoch milliseconds, rendered in the device's default time zone.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
            for (c in customers) {
                // sortedBy returns a sorted copy, so the customer's own entries list keeps its
                // order.
                for (e in c.entries.sortedBy { it.at })
                    led.append(row(c.name, c.phone, fmt.format(Date(e.at)), e.kind,
                        money(e.amount), e.method, e.orderId, e.note, e.by))
            }
            putText(zip, "data/customer_ledger.csv", led.toString())

            // ── backup.json: complete machine-readable copy (the restore source) ──
            val json = JSONObject().put("app", "RPOS").put("kind", "full-backup")
                .put("created", System.currentTimeMillis()).put("shop", shopName)
                .put("categories", JSONArray().apply {
                    // These keys must match what read parses; unlike the CSV, colorHex keeps its
                    // full value, including alpha.
                    for (c in categories) put(JSONObject().put("id", c.id).put("name", c.name)
                        .put("nameAr", c.nameAr).put("icon", c.iconName).put("colorHex", c.colorHex)
                        .put("branchId", c.branchId).put("subCategories", JSONArray(c.subCategories)))
                })
                .put("items", JSONArray().apply {
                    // photo holds the name inside photos/ or an empty string, which read ignores.
                    // lowStockAt appears only here, not in menu.csv.
                    for (i in items) put(JSONObject().put("id", i.id).put("name", i.name)
                        .put("nameAr", i.nameAr).put("categoryId", i.categoryId).put("price", i.price)
                        .put("isVeg", i.isVeg).put("isChefSpecial", i.isChefSpecial)
                        .put("description", i.description).put("priceSmall", i.priceSmall)
                        .put("priceMedium", i.priceMedium).put("priceLarge", i.priceLarge)
                        .put("trackStock", i.trackStock).put("stock", i.stock)
                        .put("lowStockAt", i.lowStockAt).put("subCategory", i.subCategory)
                        .put("photo", photoNames[i.id] ?: ""))
                })
                .put("tables", JSONArray().apply {
                    // Table status is not stored; read sets every restored table to AVAILABLE.
                    for (t in tables) put(JSONObject().put("id", t.id).put("number", t.number)
                        .put("name", t.name).put("capacity", t.capacity).put("branchId", t.branchId))
                })
                .put("customers", JSONArray(CustomerCodec.encode(customers)))
            // Indented by two spaces; it gets no BOM because the name does not end in .csv.
            putText(zip, "backup.json", json.toString(2))

            // Uses CRLF line endings; its counts match those returned in Result.
            putText(
                zip, "README.txt",
                "RPOS full backup of $shopName\r\n" +
                        "Made: ${SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).format(Date())}\r\n\r\n" +
                        "${items.size} food items, $photoCount photos, ${categories.size} categories, " +
                        "${tables.size} tables, ${customers.size} customers.\r\n\r\n" +
                        "To bring the menu back (on this or another PC): Inventory > Bulk Upload / Download > " +
                        "1-Click Bulk Upload Items, choose this ZIP.\r\n" +
                        "Items, categories and photos are restored. Customers: data/customers.csv and " +
                        "customer_ledger.csv open in Excel; backup.json holds everything.\r\n" +
                        "Keep this file safe: it contains your customers' phone numbers.\r\n",
            )
        }
        /**
         * Built after use has closed the ZIP stream, so the file is complete when the caller gets
         * it.
         */
        return Result(file, items.size, photoCount, categories.size, tables.size, customers.size)
    }

    /** Writes one UTF-8 text entry; CSV files get a BOM so Excel detects the encoding. */
    private fun putText(zip: ZipOutputStream, name: String, body: String) {
        zip.putNextEntry(ZipEntry(name))
        // Only entries named .csv get the BOM prefix; the body is always UTF-8.
        zip.write((if (name.endsWith(".csv")) "\ufeff" else "").toByteArray() +
                body.toByteArray(Charsets.UTF_8))
        zip.closeEntry()
    }

    // ── RESTORE ─────────────────────────────────────────────────────────────

    class Restored(
        val categories: List<Category>,
        val items: List<MenuItem>,
        val tables: List<RestaurantTable>,
        val customers: List<Customer>,
        /** itemId -> extracted photo file in [dir]. */
        val photos: Map<String, File>,
        val dir: File,
    )

    /**
     * Reads a full-backup ZIP (written by [write]), extracting it to a temp dir
     * and rebuilding everything from its backup.json. Returns null (and removes
     * the temp dir) if it isn't an RPOS full backup or can't be read.
     */
    fun read(zipFile: File): Restored? {
        /**
         * Each call makes a new temp directory. On success it is returned as Restored.dir, because
         * the restored photo files live inside it.
         */
        val dir = Files.createTempDirectory("rpos_restore_").toFile()
        try {
            // Every entry is extracted, not just backup.json and photos/.
            ZipInputStream(zipFile.inputStream().buffered()).use { zin ->
                var e = zin.nextEntry
                while (e != null) {
                    // canonicalFile resolves .. segments, so a name like ../x lands outside dir
                    // and fails the check below.
                    val out = File(dir, e.name).canonicalFile
                    // zip-slip guard: never extract outside the temp dir
                    if (!e.isDirectory && out.path.startsWith(dir.canonicalPath + File.separator)) {
                        // Parent folders are created here because directory entries themselves are
                        // never written.
                        out.parentFile?.mkdirs()
                        out.outputStream().use { zin.copyTo(it) }
                    }
                    e = zin.nextEntry
                }
            }

            // A ZIP without backup.json is not a full backup: the temp dir is removed and null is
            // returned.
            val jsonFile = File(dir, "backup.json").takeIf { it.isFile }
                ?: run { dir.deleteRecursively(); return null }
            // A leading BOM is stripped before parsing in case the JSON was saved with one.
            val root = JSONObject(jsonFile.readText(Charsets.UTF_8).removePrefix("\ufeff"))
            // The kind must equal the value write puts there; anything else is rejected and
            // cleaned up.
            if (root.optString("kind") != "full-backup") { dir.deleteRecursively(); return null }

            // A missing array gives an empty list, but a category without id or name makes
            // getString throw, which sends the whole restore to the catch block.
            val cats = root.optJSONArray("categories")?.let { a ->
                (0 until a.length()).map { i ->
                    val c = a.getJSONObject(i)
                    // Absent optional fields fall back to the defaults given here, such as the
                    // icon name and the colour.
                    Category(c.getString("id"), c.getString("name"), c.optString("icon", "Fastfood"),
                        c.optLong("colorHex", 0xFF64748B),
                        c.optString("nameAr"), c.optString("branchId"),
                        c.optJSONArray("subCategories")?.let { s -> (0 until s.length()).map { s.getString(it) } } ?: emptyList())
                }
            } ?: emptyList()

            // Map each item's `photo` name to its extracted file.
            val photos = LinkedHashMap<String, File>()
            // An item is added to photos only when its named file was actually extracted, so
            // photos can hold fewer entries than items.
            val items = root.optJSONArray("items")?.let { a -> (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val id = o.getString("id")
                o.optString("photo").takeIf { it.isNotBlank() }?.let { name ->
                    File(dir, "photos/$name").takeIf { it.isFile }?.let { photos[id] = it }
                }
                // Absent prices read as 0.0 and lowStockAt defaults to 5; id and name are
                // required.
                MenuItem(
                    id = id, name = o.getString("name"), categoryId = o.optString("categoryId"),
                    price = o.optDouble("price", 0.0), isVeg = o.optBoolean("isVeg"),
                    isChefSpecial = o.optBoolean("isChefSpecial"), description = o.optString("description"),
                    nameAr = o.optString("nameAr"),
                    priceSmall = o.optDouble("priceSmall", 0.0), priceMedium = o.optDouble("priceMedium", 0.0),
                    priceLarge = o.optDouble("priceLarge", 0.0), trackStock = o.optBoolean("trackStock"),
                    stock = o.optInt("stock"), lowStockAt = o.optInt("lowStockAt", 5),
                    subCategory = o.optString("subCategory"),
                )
            } } ?: emptyList()

            // Absent capacity defaults to 4; id is required.
            val tables = root.optJSONArray("tables")?.let { a -> (0 until a.length()).map { i ->
                val t = a.getJSONObject(i)
                RestaurantTable(id = t.getString("id"), number = t.optInt("number"), name = t.optString("name"),
                    capacity = t.optInt("capacity", 4), status = TableStatus.AVAILABLE, branchId = t.optString("branchId"))
            } } ?: emptyList()

            // The customer array is handed to CustomerCodec as a JSON string, or as null when the
            // key is absent.
            val customers = CustomerCodec.decode(root.optJSONArray("customers")?.toString())
            return Restored(cats, items, tables, customers, photos, dir)
        } catch (_: Exception) {
            // Any exception, including malformed JSON or a missing required key, removes the temp
            // dir and yields null.
            dir.deleteRecursively()
            return null
        }
    }
}
