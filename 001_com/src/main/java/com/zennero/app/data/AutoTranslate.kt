/*
 * Translates an English menu name to Arabic. toArabic checks an in-memory cache, then tries two
 * HTTP translation endpoints through the shared fetch helper, then a built-in phrase and word
 * table that always yields a string. Network errors, non-200 replies and malformed JSON become
 * null inside the online helpers, so control falls through to the next source instead of throwing.
 * Non-blank results from any source go into a concurrent map that calls from several threads can
 * share.
 */
package com.zennero.app.data

import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

/** Auto English -> Arabic for menu item names.
 *  Tries two online translation endpoints first (needs network), then falls back to an
 *  offline dictionary of restaurant menu terms, so it always returns something.
 *  Every non-blank result is cached in memory, so the same text is not fetched twice. */
object AutoTranslate {

    /**
     * Keys are case-sensitive, so "Chicken" and "chicken" are fetched and stored separately.
     */
    private val cache = ConcurrentHashMap<String, String>()   // trimmed english -> arabic

    /** Returns the best Arabic translation, or "" if the input is empty. */
    fun toArabic(english: String): String {
        val key = english.trim()
        if (key.isEmpty()) return ""
        cache[key]?.let { return it }                                  // LOCAL CACHE FIRST
        // Offline is tried last, and its result is cached too. A name translated while offline
        // keeps its word-by-word form for as long as this object lives.
        val out = onlineDict(key) ?: online(key) ?: offline(key)
        if (!out.isNullOrBlank()) cache[key] = out
        return out ?: ""
    }

    // ── shared GET helper ───────────────────────────────────────────────────
    private fun fetch(url: String): String? {
        // Blocks for up to 4 s to connect and 4 s per read, so toArabic can take several seconds
        // when both endpoints are slow.
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 4000; c.readTimeout = 4000
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36")
        c.setRequestProperty("Accept", "*/*")
        // Any status other than 200 gives null. Connection errors are thrown and caught by the
        // calling helper, and the connection is released in every case.
        return try { if (c.responseCode != 200) null else c.inputStream.bufferedReader().readText() }
        finally { c.disconnect() }
    }

    // ── ONLINE 1: Google Dictionary extension (gets the dictionary meaning) ──
    private fun onlineDict(text: String): String? = try {
        // A non-null translateBase setting replaces the host for both online endpoints; only the
        // path and query differ.
        val url = (HostSettings.get("translateBase", null) ?: "https://clients5.google.com") + "/translate_a/t?client=dict-chrome-ex&sl=en&tl=ar&q=" +
                  URLEncoder.encode(text, "UTF-8")
        val body = fetch(url) ?: return null
        val root = JSONArray(body)
        val first = root.opt(0) ?: return null
        // The first element is either a nested array, whose first string is the translation, or a
        // plain value that is used as the text directly.
        val s = if (first is JSONArray) first.optString(0) else first.toString()
        s?.trim()?.takeIf { it.isNotBlank() }
    } catch (e: Exception) { null }

    // ── ONLINE 2: Google Translate gtx endpoint (fallback) ──
    private fun online(text: String): String? = try {
        val url = (HostSettings.get("translateBase", null) ?: "https://translate.googleapis.com") + "/translate_a/single?client=gtx&sl=en&tl=ar&dt=t&q=" +
                  URLEncoder.encode(text, "UTF-8")
        val body = fetch(url)
        // The reply's first element is a list of segments, each holding a translated chunk at
        // index 0. The chunks are joined, so a two-sentence input returns both translated
        // sentences in order.
        val arr = if (body != null) JSONArray(body).optJSONArray(0) else null
        val sb = StringBuilder()
        if (arr != null) for (i in 0 until arr.length())
            sb.append(arr.optJSONArray(i)?.optString(0) ?: "")
        sb.toString().trim().takeIf { it.isNotBlank() }
    } catch (e: Exception) { null }

    // ── OFFLINE: restaurant-menu dictionary (works with no internet) ──
    private val PHRASES = mapOf(
        "mixed grill" to "مشاوي مشكلة", "mix grill" to "مشاوي مشكلة",
        "french fries" to "بطاطس مقلية", "fresh juice" to "عصير طازج",
        "soft drink" to "مشروب غازي", "half chicken" to "نصف دجاجة",
        "full chicken" to "دجاجة كاملة"
    )
    private val WORDS = mapOf(
        // meats & proteins
        "chicken" to "دجاج", "mutton" to "لحم ضأن", "lamb" to "لحم غنم", "lamp" to "لحم غنم",
        "meat" to "لحم", "beef" to "لحم بقري", "fish" to "سمك", "shrimp" to "روبيان",
        "prawn" to "روبيان",
        // styles
        "kebab" to "كباب", "kabab" to "كباب", "tikka" to "تكا", "shawarma" to "شاورما",
        "grill" to "مشاوي", "grilled" to "مشوي", "fried" to "مقلي", "rice" to "أرز",
        "biryani" to "برياني", "mandi" to "مندي", "kabsa" to "كبسة",
        // generic food words
        "plate" to "صحن", "platter" to "طبق", "family" to "عائلي", "big" to "كبير",
        "small" to "صغير", "medium" to "وسط", "large" to "كبير", "half" to "نصف",
        "full" to "كامل", "fresh" to "طازج", "special" to "خاص", "mix" to "مشكل",
        "mixed" to "مشكل", "chops" to "ريش", "salad" to "سلطة", "soup" to "شوربة",
        "bread" to "خبز", "sandwich" to "ساندويتش", "burger" to "برجر", "pizza" to "بيتزا",
        "wrap" to "لفافة", "roll" to "رول",
        // drinks
        "juice" to "عصير", "tea" to "شاي", "coffee" to "قهوة", "water" to "ماء",
        "milk" to "حليب", "lemon" to "ليمون", "mint" to "نعناع", "orange" to "برتقال",
        "mango" to "مانجو", "apple" to "تفاح", "banana" to "موز",
        "strawberry" to "فراولة", "avocado" to "أفوكادو",
        // extras
        "cheese" to "جبن", "egg" to "بيض", "vegetable" to "خضار", "potato" to "بطاطس",
        "fries" to "بطاطس مقلية",
        "hummus" to "حمص", "falafel" to "فلافل", "dessert" to "حلويات", "cake" to "كيك",
        "ice" to "ثلج", "cream" to "كريمة", "spicy" to "حار", "sauce" to "صلصة",
        "garlic" to "ثوم", "with" to "مع", "and" to "و", "liver" to "كبدة",
        "wings" to "أجنحة", "wing" to "جناح", "steak" to "ستيك", "pasta" to "معكرونة",
        "noodles" to "نودلز",
        // regions / styles
        "turkish" to "تركي", "arabic" to "عربي", "indian" to "هندي", "omani" to "عماني"
    )
    private fun offline(text: String): String {
        val lc = text.lowercase()
        // The whole phrase is matched first, so "Mixed Grill" uses its fixed phrase rather than
        // the two separate word entries.
        PHRASES[lc]?.let { return it }
        return text.split(Regex("\\s+")).joinToString(" ") { w ->
            val k = w.lowercase().trim('(', ')', ',', '.', '-')
            // Tries the word, then the word minus one trailing s, and otherwise keeps the original
            // token. For example, "(Kebabs)" becomes k="kebabs", which misses, and then "kebab"
            // matches. "Tandoori" stays in English.
            WORDS[k] ?: WORDS[k.removeSuffix("s")] ?: w
        }
    }
}
