/*
 * Defines five built-in invoice presets and resolves design ids against them and a caller-supplied
 * list of custom designs. Each preset sets only the InvoiceDesign values it changes and keeps the
 * defaults for the rest. Lookup never fails, because an unknown id falls back to CLASSIC.
 */
package com.zennero.app.model

/**
 * Built-in invoice design presets and lookup across built-in and custom designs.
 */
object InvoiceDesigns {

    /**
     * Sets no style values, so it is exactly the InvoiceDesign defaults; find also returns it for
     * any id it cannot match.
     */
    val CLASSIC = InvoiceDesign(
        id = "classic",
        name = "Classic",
        builtIn = true
    )

    val COMPACT = InvoiceDesign(
        id = "compact",
        name = "Compact",
        builtIn = true,
        textScale = 0.85f,
        nameSize = 48f,
        rule = "thin",
        metaStyle = "compact",
        itemStyle = "compact",
        totalStyle = "line",
        totalSize = 40f,
        footerSize = 23f
    )

    val MODERN = InvoiceDesign(
        id = "modern",
        name = "Modern",
        builtIn = true,
        nameSize = 56f,
        totalSize = 46f,
        rule = "dashed",
        totalStyle = "box",
        metaStyle = "centered",
        itemStyle = "stacked"
    )

    val BOLD = InvoiceDesign(
        id = "bold",
        name = "Bold & Big",
        builtIn = true,
        textScale = 1.15f,
        nameSize = 64f,
        totalSize = 56f,
        boldItems = true,
        boldTotal = true,
        totalStyle = "big",
        itemStyle = "stacked"
    )

    val ELEGANT = InvoiceDesign(
        id = "elegant",
        name = "Elegant",
        builtIn = true,
        nameSize = 54f,
        totalSize = 44f,
        subtotalsAlwaysOn = false,
        rule = "double",
        totalStyle = "line",
        itemStyle = "columns",
        metaStyle = "centered",
        serifTitles = true
    )

    val builtIns = listOf(CLASSIC, COMPACT, MODERN, BOLD, ELEGANT)

    fun find(id: String, custom: List<InvoiceDesign>): InvoiceDesign {
        // Custom designs are searched first, so a custom design whose id is "classic" replaces the
        // built-in one.
        return custom.find { it.id == id }
            ?: builtIns.firstOrNull { it.id == id }
            ?: CLASSIC
    }

    /**
     * Built-ins come first in declared order, then the custom designs. Duplicate ids are kept.
     */
    fun all(custom: List<InvoiceDesign>): List<InvoiceDesign> = builtIns + custom

    fun newId(): String {
        val rand = (0..999).random()
        // The base-36 timestamp and the random number are joined with no separator. For example,
        // time 36 ms gives "10", and rand 7 gives "custom_107".
        return "custom_${System.currentTimeMillis().toString(36)}$rand"
    }
}
