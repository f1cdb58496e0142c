package com.zennero.app.model

import kotlin.text.Regex
import kotlin.text.RegexOption

object LocalizationExtra {
    private class Pattern(val regex: Regex, val arabic: String, val bengali: String)

    // Arabic and Bengali translations keyed by the English text
    private val arabicTranslationsExtra = HashMap<String, String>()
    private val bengaliTranslationsExtra = HashMap<String, String>()
    private val patternsExtra = ArrayList<Pattern>()

    // Registers a whole-string pattern; "$1", "$2", ... in the translations take the captured groups
    private fun addPattern(regex: String, ar: String, bn: String) {
        patternsExtra.add(Pattern(Regex("^" + regex + "$", RegexOption.DOT_MATCHES_ALL), ar, bn))
    }

    /**
     * Finds the Arabic or Bengali translation of [text], trying direct entries, patterns,
     * a translated head before "(" or ":", and finally the text without leading or
     * trailing punctuation. Returns null when nothing matches.
     */
    fun lookup(text: String, lang: String): String? {
        val direct = when (lang) {
            "Arabic" -> arabicTranslationsExtra[text]
            "Bengali" -> bengaliTranslationsExtra[text]
            else -> null
        }
        if (direct != null) return direct
        if (lang != "Arabic" && lang != "Bengali") return null

        // Patterns are tried in registration order and the first match wins, so a broader pattern
        // added earlier hides a narrower one added later.
        for (pat in patternsExtra) {
            val m = pat.regex.matchEntire(text) ?: continue
            var out = if (lang == "Arabic") pat.arabic else pat.bengali
            for (i in 1 until m.groupValues.size) {
                out = out.replace("$" + i, m.groupValues[i])
            }
            return out
        }

        // Translate the head and keep a trailing "(...)" or ":..." part as it is
        val m = Regex("^(.+?)(\\s*[(:].*)$", RegexOption.DOT_MATCHES_ALL).matchEntire(text)
        if (m != null) {
            val head = if (lang == "Arabic") arabicTranslationsExtra[m.groupValues[1]]
            else bengaliTranslationsExtra[m.groupValues[1]]
            if (head != null) return head + m.groupValues[2]
        }

        // Keep leading symbols and translate the rest
        val start = text.indexOfFirst { it.isLetterOrDigit() || it == '"' || it == '(' }
        if (start > 0) {
            // start > 0 makes the recursive text strictly shorter, so the recursion ends.
            val inner = lookup(text.substring(start), lang)
            if (inner != null) return text.substring(0, start) + inner
        }

        // Keep trailing symbols and translate the rest
        val end = text.indexOfLast {
            it.isLetterOrDigit() || it == '"' || it == ')' || it == '.' || it == '!' || it == '?'
        }
        // end < length - 1 means trailing symbols exist: "Total -" becomes lookup("Total") + " -".
        // start >= 0 skips text with no letters.
        if (start >= 0 && start <= end && end < text.length - 1) {
            val inner = lookup(text.substring(0, end + 1), lang)
            if (inner != null) return inner + text.substring(end + 1)
        }
        return null
    }

    /**
     * The first registration of a key wins; each language is checked on its own.
     */
    private fun tIfAbsent(en: String, arabic: String, bengali: String) {
        if (!arabicTranslationsExtra.containsKey(en)) {
            arabicTranslationsExtra[en] = arabic
        }
        if (!bengaliTranslationsExtra.containsKey(en)) {
            bengaliTranslationsExtra[en] = bengali
        }
    }

    // The phrases of LocalizationGaps, loaded once with the object.
    init {
        LocalizationGaps.load(::tIfAbsent, ::addPattern)
    }
}
