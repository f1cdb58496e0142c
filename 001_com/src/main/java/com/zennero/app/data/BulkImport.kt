package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.util.zip.ZipInputStream

/**
 * Bulk menu import from a CSV file:
 *   name,category,price,veg,chef_special,description,arabic_name,image
 *
 * - Header row optional: columns are detected by name, else by position.
 * - The separator is auto-detected ( , ; or tab).
 * - Items matching an existing name (case-insensitive) keep its id, so re-importing
 *   overwrites instead of duplicating.
 * - Unknown categories are created on the fly (colour rotating through the palette).
 * - An `image` cell is looked up under the folder next to the CSV (case-insensitive filename)
 *   and stored via [ItemImages] under the imported item id.
 */
object BulkImport {

    private val CATEGORY_COLORS = listOf(
        0xFF7F1D1D,
        0xFF0369A1,
        0xFF15803D,
        0xFFB45309,
        0xFF7C3AED,
        0xFFBE185D,
        0xFF0F766E,
        0xFF1E293B
    )

    private const val HEADER = "name,category,price,veg,chef_special,description,arabic_name,image"

    class ParseResult(
        /** Parsed items carrying their (possibly brand-new) category id, in file order. */
        val items: List<MenuItem>,
        val skipped: Int,
        val newCategories: List<Category> = emptyList(),
        /** Photos already stored for this import, item id → stored image. */
        val photos: Map<String, File> = emptyMap()
    )

    /** Writes the sample CSV (with the real category names) for users to fill in. */
    fun writeTemplate(categories: List<Category>): File {
        val file = File(AppPaths.reportsDir(), "RPOS_Menu_Template.csv")
        fun catName(i: Int) = categories.getOrNull(i)?.name ?: "Grill"
        val c0 = catName(0)
        /**
         * With only one category, both sample rows use it.
         */
        val c1 = categories.getOrNull(1)?.name ?: c0
        file.writeText(
            // Leading BOM marks the file as UTF-8.
            "\uFEFF" + HEADER + "\n" +
                    "Grilled Chicken,$c0,3.500,no,yes,Juicy grilled chicken,دجاج مشوي,grilled_chicken.jpg\n" +
                    "Fresh Lime Juice,$c1,1.200,yes,no,Chilled lime juice,عصير ليمون,\n"
        )
        return file
    }

    /** Opens the Swing file chooser for a .csv or a .zip (photos inside are found automatically). */
    fun pickCsvFile(): File? = runCatching {
        // Swing is reached only through reflection. A missing class or a headless environment
        // throws, and runCatching turns that into null.
        val chooserCls = Class.forName("javax.swing.JFileChooser")
        val chooser = chooserCls.getConstructor().newInstance()
        chooserCls.getMethod("setDialogTitle", String::class.java).invoke(chooser, "Select menu CSV file")
        val filterCls = Class.forName("javax.swing.filechooser.FileNameExtensionFilter")
        val filter = filterCls.getConstructor(String::class.java, Array<String>::class.java)
            .newInstance("Menu file (*.csv, *.zip)", arrayOf("csv", "zip"))
        chooserCls.getMethod("setFileFilter", Class.forName("javax.swing.filechooser.FileFilter"))
            .invoke(chooser, filter)
        val result = chooserCls.getMethod("showOpenDialog", Class.forName("java.awt.Component"))
            .invoke(chooser, null) as Int
        // 0 is JFileChooser.APPROVE_OPTION. Cancel or error returns null.
        if (result == 0) chooserCls.getMethod("getSelectedFile").invoke(chooser) as File else null
    }.getOrNull()

    /** Cross-platform picker hook ([PlatformHooks.pickFile]) with a Swing fallback. */
    fun pickCsvAsync(onPicked: (File?) -> Unit) {
        val hook = PlatformHooks.pickFile
        // Without a hook, the Swing dialog runs synchronously and the callback fires on the
        // calling thread.
        if (hook != null) hook("*/*", onPicked) else onPicked(pickCsvFile())
    }

    fun pickImageAsync(onPicked: (File?) -> Unit) {
        val hook = PlatformHooks.pickFile
        if (hook != null) hook("image/*", onPicked) else onPicked(pickImageFile())
    }

    fun pickSoundAsync(onPicked: (File?) -> Unit) {
        val hook = PlatformHooks.pickFile
        if (hook != null) hook("audio/*", onPicked) else onPicked(pickSoundFile())
    }

    /** Swing chooser for a bell sound (MP3, WAV). */
    private fun pickSoundFile(): File? = runCatching {
        val chooserCls = Class.forName("javax.swing.JFileChooser")
        val chooser = chooserCls.getConstructor().newInstance()
        chooserCls.getMethod("setDialogTitle", String::class.java).invoke(chooser, "Select bell sound")
        val filterCls = Class.forName("javax.swing.filechooser.FileNameExtensionFilter")
        val filter = filterCls.getConstructor(String::class.java, Array<String>::class.java)
            .newInstance("Sound (MP3, WAV)", arrayOf("mp3", "wav"))
        chooserCls.getMethod("setFileFilter", Class.forName("javax.swing.filechooser.FileFilter"))
            .invoke(chooser, filter)
        val result = chooserCls.getMethod("showOpenDialog", Class.forName("java.awt.Component"))
            .invoke(chooser, null) as Int
        if (result == 0) chooserCls.getMethod("getSelectedFile").invoke(chooser) as File else null
    }.getOrNull()

    /** Swing chooser for a logo image (PNG, JPG). */
    fun pickImageFile(): File? = runCatching {
        val chooserCls = Class.forName("javax.swing.JFileChooser")
        val chooser = chooserCls.getConstructor().newInstance()
        chooserCls.getMethod("setDialogTitle", String::class.java).invoke(chooser, "Select logo image")
        val filterCls = Class.forName("javax.swing.filechooser.FileNameExtensionFilter")
        val filter = filterCls.getConstructor(String::class.java, Array<String>::class.java)
            .newInstance("Images (PNG, JPG)", arrayOf("png", "jpg", "jpeg"))
        chooserCls.getMethod("setFileFilter", Class.forName("javax.swing.filechooser.FileFilter"))
            .invoke(chooser, filter)
        val result = chooserCls.getMethod("showOpenDialog", Class.forName("java.awt.Component"))
            .invoke(chooser, null) as Int
        if (result == 0) chooserCls.getMethod("getSelectedFile").invoke(chooser) as File else null
    }.getOrNull()

    /** Copies the picked logo into the "logo" data dir as logo.<ext>. */
    fun storeLogo(source: File): File {
        val dir = AppPaths.dataDir("logo")
        val ext = source.extension.lowercase().ifBlank { "png" }
        val dest = File(dir, "logo.$ext")
        source.copyTo(dest, overwrite = true)
        return dest
    }

    /** Opens the file's folder in the OS file manager. */
    fun openFolder(file: File): Boolean = runCatching {
        val desktop = Class.forName("java.awt.Desktop")
        if (desktop.getMethod("isDesktopSupported").invoke(null) as Boolean) {
            val instance = desktop.getMethod("getDesktop").invoke(null)
            // The containing folder is opened, or the file itself when it has no parent.
            desktop.getMethod("open", File::class.java).invoke(instance, file.parentFile ?: file)
            true
        } else false
    }.getOrElse { false }

    /**
     * Parses a CSV, or a .zip containing one. Photos are looked up in the CSV's folder
     * (or anywhere inside the zip) by case-insensitive filename.
     */
    @Throws(IOException::class)
    fun parse(file: File, categories: List<Category>, existingItems: List<MenuItem> = emptyList()): ParseResult {
        if (!file.extension.equals("zip", ignoreCase = true)) {
            return parseCsv(file, categories, existingItems, file.parentFile)
        }
        val tmp = Files.createTempDirectory("rpos_menu_").toFile()
        try {
            ZipInputStream(file.inputStream().buffered()).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    // Zip-slip guard: never write outside the temp dir.
                    val out = File(tmp, entry.name).canonicalFile
                    // Comparing against the canonical temp path plus a separator also rejects a
                    // sibling folder that merely shares the prefix. Directory entries are skipped,
                    // and parent folders are created on demand.
                    if (!entry.isDirectory && out.path.startsWith(tmp.canonicalPath + File.separator)) {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { zin.copyTo(it) }
                    }
                    entry = zin.nextEntry
                }
            }
            // If there are several CSV files, the one with the shortest full path is used. Having
            // none throws IllegalArgumentException, not IOException.
            val csv = tmp.walkTopDown()
                .filter { it.isFile && it.extension.equals("csv", ignoreCase = true) }
                .minByOrNull { it.path.length }
                ?: throw IllegalArgumentException("no .csv file inside the ZIP")
            return parseCsv(csv, categories, existingItems, tmp)
        } finally {
            // The extracted files are deleted once parsing returns. Anything needed from them must
            // be stored inside parseCsv.
            tmp.deleteRecursively()
        }
    }

    private fun parseCsv(file: File, categories: List<Category>, existingItems: List<MenuItem>, photoDir: File?): ParseResult {
        val text = decode(file.readBytes())
        // CR is removed from CRLF line endings and blank lines are dropped. An empty file gives an
        // empty result with nothing skipped.
        val lines = text.lines().map { it.trimEnd('\r') }.filter { it.isNotBlank() }
        if (lines.isEmpty()) return ParseResult(emptyList(), 0)

        // The separator is whichever of comma, semicolon or tab occurs most often in the first
        // line. On a tie, maxBy keeps the earliest, so a line with none of them falls back to
        // comma. For example, "name;price;veg" gives ';'.
        val sep = listOf(',', ';', '\t').maxBy { c -> lines.first().count { it == c } }
        val header = splitCsv(lines.first(), sep).map { it.trim().lowercase().replace(" ", "_") }
        // The first line counts as a header only if it has a "name" column and a column starting
        // with "price", such as "price_kwd". Otherwise it is read as data and columns go by
        // position.
        val hasHeader = "name" in header && header.any { it.startsWith("price") }

        // An exact header match wins over a prefix match, so "chef" finds "chef_special" and
        // "arabic" finds "arabic_name". A missing column gives -1, which cell() reads as an empty
        // string.
        fun col(names: Array<String>, fallbackIndex: Int) = if (hasHeader) {
            header.indexOfFirst { h -> names.any { h == it } }
                .takeIf { it >= 0 } ?: header.indexOfFirst { h -> names.any { h.startsWith(it) } }
        } else fallbackIndex
        val cName = col(arrayOf("name"), 0)
        val cCat = col(arrayOf("category"), 1)
        val cPrice = col(arrayOf("price"), 2)
        val cVeg = col(arrayOf("veg"), 3)
        val cChef = col(arrayOf("chef"), 4)
        val cDesc = col(arrayOf("description"), 5)
        val cAr = col(arrayOf("arabic", "name_ar"), 6)
        // Without a header there is no image column, so no photos are attached.
        val cImg = if (hasHeader) {
            header.indexOfFirst { it == "image" || it == "photo" || it == "picture" || it == "image_file" }
        } else -1

        val photoFiles: Map<String, File> = photoDir?.walkTopDown()
            ?.filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp") }
            ?.associateBy { it.name.lowercase() }
            ?: emptyMap()
        val photos = LinkedHashMap<String, File>()

        val knownCats = categories.toMutableList()
        val newCats = mutableListOf<Category>()
        // Upsert by name so repeated imports overwrite instead of duplicating.
        val existingByName = existingItems.associateBy { it.name.trim().lowercase() }
        val parsed = LinkedHashMap<String, MenuItem>()
        var skipped = 0
        val stamp = System.currentTimeMillis()

        // The index i counts data rows after blank lines are dropped. It makes new ids unique
        // within one import, because every row shares the same stamp.
        for ((i, line) in lines.drop(if (hasHeader) 1 else 0).withIndex()) {
            val f = splitCsv(line, sep)
            val name = f.cell(cName)
            val price = parsePrice(f.cell(cPrice), sep)
            // Rows with no name or an unparseable price are counted in skipped and produce no
            // item.
            if (name.isEmpty() || price == null) { skipped++; continue }

            val catText = f.cell(cCat).ifBlank { "General" }
            // A category matches by name or id, ignoring case. New categories are added to
            // knownCats so later rows reuse them, and colours cycle through the palette from its
            // first entry.
            val category = knownCats.firstOrNull { it.name.equals(catText, true) || it.id.equals(catText, true) }
                ?: Category("cat_${stamp}_${knownCats.size}", catText, "Fastfood",
                    CATEGORY_COLORS[newCats.size % CATEGORY_COLORS.size])
                    .also { knownCats.add(it); newCats.add(it) }

            val prior = existingByName[name.lowercase()]
            val itemId = prior?.id ?: parsed[name.lowercase()]?.id ?: "bulk_${stamp}_$i"
            // Only the base file name is kept, lowercased, whether the path uses '/' or '\'.
            val imgRef = f.cell(cImg).substringAfterLast('/').substringAfterLast('\\').lowercase()
            photoFiles[imgRef]?.let { photo ->
                try {
                    photos[itemId] = ItemImages.store(photo, itemId)
                } catch (e: Exception) {
                    // A photo that cannot be stored is skipped; the item itself still imports.
                }
            }
            // A name repeated in the file replaces the earlier row's item, but the item keeps the
            // position where that name first appeared.
            val key = name.lowercase()
            parsed[key] = MenuItem(
                id = itemId,
                name = name,
                categoryId = category.id,
                price = price,
                isVeg = isYes(f.cell(cVeg)),
                isChefSpecial = isYes(f.cell(cChef)),
                description = f.cell(cDesc).ifBlank { prior?.description ?: "" },
                imageCategory = prior?.imageCategory ?: "default",
                nameAr = f.cell(cAr).ifBlank { prior?.nameAr ?: "" }
            )
        }
        return ParseResult(parsed.values.toList(), skipped, newCats, photos)
    }

    /** BOM-aware decoder: UTF-8/UTF-16 BOMs, then strict UTF-8, Windows-1256 as fallback. */
    private fun decode(bytes: ByteArray): String = when {
        // BOMs are checked first and skipped: 3 bytes for UTF-8, 2 for UTF-16. Strict UTF-8 throws
        // on malformed bytes, which sends the text to the Windows-1256 (Arabic) fallback.
        bytes.startsWithBytes(0xEF, 0xBB, 0xBF) -> bytes.decodeToString(3, bytes.size)
        bytes.startsWithBytes(0xFF, 0xFE) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        bytes.startsWithBytes(0xFE, 0xFF) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        else -> try {
            val dec = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            dec.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("windows-1256"))
        }
    }

    /** Handles "12.5", "$12.50", and "12,5" when the separator is not a comma. */
    private fun parsePrice(s: String, sep: Char): Double? {
        // Everything except digits, dots and commas is stripped, so "$12.50" becomes 12.5 and "-3"
        // becomes 3.
        var t = s.replace(Regex("[^0-9.,]"), "")
        // A comma becomes the decimal point only when it is not the separator and there is no dot.
        // In that case "12,5" becomes 12.5. Otherwise commas are treated as thousands separators,
        // so "1,250.00" becomes 1250.0.
        if (sep != ',' && ',' in t && '.' !in t) t = t.replace(',', '.')  // 12,5 decimal
        t = t.replace(",", "")
        return t.toDoubleOrNull()
    }

    private fun isYes(s: String?) = s?.trim()?.lowercase() in setOf("yes", "y", "true", "1", "نعم")

    /** Quote-aware split ("a,b" and escaped ""), single line records only. */
    private fun splitCsv(line: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, a doubled quote gives one literal quote. Any other quote toggles
                // quoted mode, even in the middle of a cell.
                c == '"' && quoted && i + 1 < line.length && line[i + 1] == '"' -> { sb.append('"'); i++ }
                c == '"' -> quoted = !quoted
                c == sep && !quoted -> { out.add(sb.toString()); sb.clear() }
                else -> sb.append(c)
            }
            i++
        }
        out.add(sb.toString())
        return out
    }

    private fun List<String>.cell(i: Int) = if (i < 0) "" else getOrNull(i)?.trim() ?: ""

    /**
     * Each Int is narrowed with toByte so that values like 0xEF compare equal to the signed byte.
     */
    private fun ByteArray.startsWithBytes(vararg b: Int) =
        size >= b.size && b.indices.all { this[it] == b[it].toByte() }
}
