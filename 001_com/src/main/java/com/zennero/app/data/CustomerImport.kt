package com.zennero.app.data

import java.io.File
import java.util.Locale

/** Customer import from CSV-like text files. */
object CustomerImport {

    /** Write a small example CSV the user can fill in and re-import. */
    fun writeTemplate(): File {
        val f = File(AppPaths.reportsDir(), "RPOS_Customers_Template.csv")
        // The leading BOM lets spreadsheet apps open the file as UTF-8; read strips it again.
        f.writeText("\uFEFF" + "name,phone\nNasser Example,96812345678\nMona,96898765432\n", Charsets.UTF_8)
        return f
    }

    /**
     * Parse a comma, semicolon or tab separated file into (name, phone) pairs.
     * If the first row is a header naming a phone column, it is used to locate
     * the name/phone columns and skipped; otherwise name is column 0 and phone
     * column 1, and the column that holds digits is taken as the phone (so
     * either order works).
     */
    fun read(file: File): List<Pair<String, String>> {
        // An unreadable file gives an empty list rather than an error.
        val text = try { file.readText(Charsets.UTF_8) } catch (_: Exception) { return emptyList() }
        val lines = text.removePrefix("\uFEFF").lines()
        val out = ArrayList<Pair<String, String>>()
        var nameCol = 0
        var phoneCol = 1
        var first = true
        for (line in lines) {
            if (line.isBlank()) continue
            val sep = when {
                line.contains('\t') -> '\t'
                // The separator is chosen per line: tab wins, and semicolon only when there is no
                // comma.
                line.contains(';') && !line.contains(',') -> ';'
                else -> ','
            }
            val parts = line.split(sep).map { it.trim().trim('"').trim() }
            if (first) {
                first = false
                val lower = parts.map { it.lowercase(Locale.ROOT) }
                val pi = lower.indexOfFirst {
                    it.contains("phone") || it.contains("mobile") || it.contains("number") ||
                        it.contains("whatsapp") || it.contains("contact")
                }
                if (pi >= 0) {
                    // Header row: take the column positions from it and skip it
                    phoneCol = pi
                    // A missing name header, or one that is the phone column itself, gives -1, so
                    // names come out blank.
                    nameCol = lower.indexOfFirst { it.contains("name") }.let { if (it == pi) -1 else it }
                    continue
                }
            }
            out += when {
                // A single-column line is taken as a phone with a blank name.
                parts.size == 1 -> "" to parts[0]          // phone-only list
                else -> {
                    val phone = parts.getOrNull(phoneCol) ?: ""
                    val alt = parts.getOrNull(nameCol) ?: ""
                    // If the phone column has under 6 digits but the name column has 6 or more,
                    // the two values are swapped.
                    if (phone.count { it.isDigit() } < 6 && alt.count { it.isDigit() } >= 6) phone to parts[nameCol]
                    else alt to phone
                }
            }
        }
        return out
    }
}
