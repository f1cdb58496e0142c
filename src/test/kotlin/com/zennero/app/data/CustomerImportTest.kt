/*
 * Tests that CustomerImport.read returns name and phone pairs from CSV files with or without a
 * header row.
 */
package com.zennero.app.data

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class CustomerImportTest {
    private fun csv(text: String): File =
        File.createTempFile("customers", ".csv").apply { deleteOnExit(); writeText(text) }

    @Test
    fun `header names the columns and either order works`() {
        // The byte-order mark and the semicolon header are handled, and the mobile column comes
        // first here, yet the pair is still name first.
        val rows = CustomerImport.read(csv("\uFEFFmobile;name\n96812345678;Nasser\n"))
        assertEquals(listOf("Nasser" to "96812345678"), rows)
        // No header: the column holding the digits is the phone.
        assertEquals(listOf("Mona" to "96898765432"), CustomerImport.read(csv("96898765432,Mona\n")))
        // A single column of digits yields an empty name.
        assertEquals(listOf("" to "968111222"), CustomerImport.read(csv("968111222\n")))
    }
}
