/*
 * Holds the currency glyph as run-length rows on a fixed grid, along with the pattern that finds
 * the currency token in text. CurrencyCanvas matches text against token and scales rows into
 * filled rectangles, so the glyph's shape depends only on this table and the aspect ratio.
 */
package com.zennero.app.model

/**
 * The drawn Omani rial symbol. The glyph is stored on a 120×60 grid as horizontal
 * "start:length" runs per row, so it scales to any size as filled rectangles (see [rows]).
 */
object OmrSymbol {
    /** Size of the glyph grid. */
    const val MASK_W = 120
    /**
     * rows must hold exactly MASK_H entries, because drawing clamps its row index to 0..MASK_H-1
     * and then indexes rows directly.
     */
    const val MASK_H = 60

    /** Proportional: symbol width / symbol height stays constant at every size. */
    const val ASPECT = 2.0f

    /** Run rows: rows[y] = flat [start,len,start,len,...] for grid row y. */
    val rows: Array<IntArray> by lazy {
        // The table is parsed once, on first access. An empty string gives an empty row; otherwise
        // each comma-separated "start:length" pair is flattened into two ints. A malformed number
        // would throw at this point.
        ROWS.map { r ->
            if (r.isEmpty()) IntArray(0)
            else r.split(',').flatMap { p -> p.split(':').map { it.toInt() } }.toIntArray()
        }.toTypedArray()
    }

    /** Matches the currency token: a standalone "OMR" or ر.ع (U+0631, U+0639). The optional
     *  trailing space is consumed so the symbol absorbs the separator. */
    val token = Regex("""(?<![A-Za-z])OMR(?![A-Za-z])\s?|\u0631\.\u0639\s?""")

    /**
     * Each string is one grid row, from top to bottom, and every start plus length in it stays
     * within MASK_W.
     */
    private val ROWS = arrayOf(
        "58:2",
        "55:9",
        "53:14",
        "52:17",
        "51:20",
        "50:23",
        "48:26",
        "48:28",
        "47:30",
        "46:32",
        "46:33",
        "45:35",
        "45:35",
        "44:36",
        "44:36",
        "43:36",
        "43:36",
        "42:37",
        "42:36",
        "41:10,56:22",
        "41:7,59:19",
        "41:6,61:17",
        "41:5,63:15",
        "40:5,64:13",
        "40:4,66:11",
        "40:4,67:10",
        "40:4,68:8",
        "39:6,70:6",
        "39:6,71:5",
        "39:6,72:4",
        "39:7,72:3",
        "39:7,74:1",
        "39:8",
        "39:9",
        "39:10",
        "39:11",
        "12:108",
        "12:108",
        "11:108",
        "10:108",
        "10:108",
        "10:108",
        "9:108",
        "8:108",
        "42:17",
        "43:18",
        "43:19",
        "44:20",
        "45:22",
        "46:23",
        "47:24",
        "47:27",
        "4:108",
        "3:108",
        "3:107",
        "2:108",
        "1:108",
        "1:108",
        "0:108",
        "0:107",
    )
}
