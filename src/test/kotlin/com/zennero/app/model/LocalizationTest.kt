/*
 * Checks that Localization.get translates a known phrase into Arabic.
 */
package com.zennero.app.model

import kotlin.test.Test
import kotlin.test.assertEquals

class LocalizationTest {
    @Test
    fun `the phrases of the gaps table are translated`() {
        assertEquals("إيداع نقدي", Localization.get("Cash In", "Arabic"))
    }
}
