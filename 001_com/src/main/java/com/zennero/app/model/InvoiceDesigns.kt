package com.zennero.app.model

/**
 * Built-in invoice design presets and lookup across built-in and custom designs.
 */
object InvoiceDesigns {

    val CLASSIC = InvoiceDesign(
        id = "classic",
        name = "Classic",
        builtIn = true
    )

    val COMPACT = InvoiceDesign(
        id = "compact",
        name = "Compact",
        builtIn = true,
        fontScale = 0.85f,
        itemSize = 48f,
        divider = "thin",
        storeBlockLayout = "compact",
        footerLayout = "compact",
        totalAlign = "line",
        logoSize = 40f,
        footerFontSize = 23f
    )

    val MODERN = InvoiceDesign(
        id = "modern",
        name = "Modern",
        builtIn = true,
        itemSize = 56f,
        logoSize = 46f,
        divider = "dashed",
        totalAlign = "box",
        storeBlockLayout = "centered",
        footerLayout = "stacked"
    )

    val BOLD = InvoiceDesign(
        id = "bold",
        name = "Bold & Big",
        builtIn = true,
        fontScale = 1.15f,
        itemSize = 64f,
        logoSize = 56f,
        boldItems = true,
        boldTotal = true,
        totalAlign = "big",
        footerLayout = "stacked"
    )

    val ELEGANT = InvoiceDesign(
        id = "elegant",
        name = "Elegant",
        builtIn = true,
        itemSize = 54f,
        logoSize = 44f,
        subtotalsAlwaysOn = false,
        divider = "double",
        totalAlign = "line",
        footerLayout = "columns",
        storeBlockLayout = "centered",
        serifTitles = true
    )

    val builtIns = listOf(CLASSIC, COMPACT, MODERN, BOLD, ELEGANT)

    /**
     * Custom designs are searched first, so a custom design reusing a built-in id overrides it. An
     * unknown id falls back to CLASSIC, so this never returns null.
     */
    fun find(id: String, custom: List<InvoiceDesign>): InvoiceDesign {
        return custom.find { it.id == id }
            ?: builtIns.firstOrNull { it.id == id }
            ?: CLASSIC
    }

    /**
     * Built-ins come first. Duplicate ids are not removed, so a custom design sharing a built-in
     * id appears twice.
     */
    fun all(custom: List<InvoiceDesign>): List<InvoiceDesign> = builtIns + custom

    fun newId(): String {
        // The random part is appended with no separator, which narrows but does not rule out
        // collisions within the same millisecond.
        val rand = (0..999).random()
        return "custom_${System.currentTimeMillis().toString(36)}$rand"
    }
}
