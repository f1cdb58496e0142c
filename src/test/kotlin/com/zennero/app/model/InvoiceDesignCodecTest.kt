/*
 * Checks that InvoiceDesignCodec keeps only custom designs through an encode and decode. Decoding
 * clamps out-of-range sizes, fills in defaults and drops unreadable entries.
 */
package com.zennero.app.model

import kotlin.test.Test
import kotlin.test.assertEquals

class InvoiceDesignCodecTest {
    @Test
    fun `custom designs survive a round trip and built-ins are never stored`() {
        val mine = InvoiceDesign(
            id = "custom_1", name = "Mine", textScale = 1.2f, nameSize = 70f, showPhone = false,
            rule = InvoiceDesign.RULE_DASHED, metaStyle = InvoiceDesign.META_CENTERED,
            itemStyle = InvoiceDesign.ITEMS_STACKED, totalStyle = InvoiceDesign.TOTAL_BOX,
            totalSize = 60f, footerSize = 30f, watermark = false,
        )
        // The built-ins are in the encoded list but do not come back, so only mine is stored.
        assertEquals(listOf(mine), InvoiceDesignCodec.decode(InvoiceDesignCodec.encode(InvoiceDesigns.builtIns + mine)))
    }

    @Test
    fun `decoding clamps sizes, fills gaps from Classic and drops what it cannot read`() {
        // textScale 2.0 is cut to 1.4 and nameSize 10 is raised to 30. The entry with no id and
        // the bare number 7 are dropped.
        val d = InvoiceDesignCodec.decode("""[{"id":"x","textScale":2.0,"nameSize":10},{"name":"no id"},7]""").single()
        assertEquals(InvoiceDesign("x", "My design", textScale = 1.4f, nameSize = 30f), d)
        // Text that is not JSON decodes to an empty list rather than failing.
        assertEquals(emptyList(), InvoiceDesignCodec.decode("{not json"))
        // An unknown id falls back to CLASSIC.
        assertEquals(InvoiceDesigns.CLASSIC, InvoiceDesigns.find("gone", listOf(d)))
    }
}
