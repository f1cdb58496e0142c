package com.zennero.app.ui.components

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class EmojiSupportTest {
    @Test
    fun `without the emoji font, display text drops its emoji and the gaps they leave`() {
        // The font check runs once: make it see Windows with no font under WINDIR.
        val os = System.getProperty("os.name")
        System.setProperty("os.name", "Windows 11")
        try { assertFalse(EmojiSupport.available) } finally { System.setProperty("os.name", os) }
        assertEquals("Burger x2", EmojiSupport.clean("🍔 Burger  ☕\uFE0F x2"))
        // Text without emoji keeps its own spacing.
        assertEquals(" Tea  x2", EmojiSupport.clean(" Tea  x2"))
    }
}
