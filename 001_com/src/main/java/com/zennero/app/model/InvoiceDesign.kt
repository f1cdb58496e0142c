package com.zennero.app.model

/**
 * One visual style for the printed invoice.  A design is a bundle of
 * layout + sizing choices.  Built-in designs are flagged with [builtIn];
 * the others are user-made.
 *
 * Options are stored as short string keys.
 */
data class InvoiceDesign(
    val id: String,
    val name: String,
    val builtIn: Boolean = false,
    /** Overall body-text scale. */
    val textScale: Float = 1.0f,
    /** Name size. */
    val nameSize: Float = 60f,
    // ---- header / block visibility ----
    val showLogo: Boolean = true,
    val showArabicName: Boolean = true,
    val showBranch: Boolean = true,
    val showPhone: Boolean = true,
    val showTaxId: Boolean = true,
    // ---- section separators ----
    /** One of [RULE_THICK], [RULE_THIN], [RULE_DASHED], [RULE_DOUBLE], [RULE_NONE]. */
    val rule: String = RULE_THICK,
    // ---- meta block ----
    /** [META_BIG], [META_COMPACT] or [META_CENTERED]. */
    val metaStyle: String = META_BIG,
    // ---- line items ----
    /** [ITEMS_COLUMNS], [ITEMS_STACKED] or [ITEMS_COMPACT]. */
    val itemStyle: String = ITEMS_COLUMNS,
    val showItemArabic: Boolean = true,
    // ---- totals block ----
    /** [TOTAL_BIG], [TOTAL_BOX] or [TOTAL_LINE]. */
    val totalStyle: String = TOTAL_BIG,
    val totalSize: Float = 50f,
    // ---- footer ----
    val showFooter: Boolean = true,
    val footerSize: Float = 27f,
    /** Watermark on the invoice. */
    val watermark: Boolean = true,
    // ---- preset flags (set by InvoiceDesigns; the layout and the codec do not use them yet) ----
    val boldItems: Boolean = false,
    val boldTotal: Boolean = false,
    val subtotalsAlwaysOn: Boolean = true,
    val serifTitles: Boolean = false,
) {
    /**
     * These strings are written into saved designs by InvoiceDesignCodec, and decode keeps
     * whatever string it reads, so changing a value orphans existing designs.
     */
    companion object {
        // Rule / separator styles
        const val RULE_THICK = "thick"
        const val RULE_THIN = "thin"
        const val RULE_DASHED = "dashed"
        const val RULE_DOUBLE = "double"
        const val RULE_NONE = "none"
        // Meta block styles
        const val META_BIG = "big"
        /**
         * Same string as ITEMS_COMPACT, and META_BIG equals TOTAL_BIG, so values are unique only
         * within their own group. Compare each field with its own constants.
         */
        const val META_COMPACT = "compact"
        const val META_CENTERED = "centered"
        // Item styles
        const val ITEMS_COLUMNS = "columns"
        const val ITEMS_STACKED = "stacked"
        const val ITEMS_COMPACT = "compact"
        // Total styles
        const val TOTAL_BIG = "big"
        const val TOTAL_BOX = "box"
        const val TOTAL_LINE = "line"
    }
}
