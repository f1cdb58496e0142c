/*
 * Checks that BulkImport.parse reads a menu CSV into items, new categories, a skipped-row count
 * and photos keyed by item id. The tests cover a semicolon delimiter, a decimal comma, and
 * matching existing names without regard to case.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class BulkImportTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `menu csv upserts items, adds categories and skips bad rows`() {
        // The row names "Photos/FALAFEL.png" while the file is falafel.png, so the photo is
        // expected to be found by file name regardless of folder and case.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", File(dir.toFile(), "falafel.png"))
        val csv = File(dir.toFile(), "menu.csv").apply {
            writeText(
                "name;category;price;veg;chef_special;description;arabic_name;image\n" +
                    "Falafel;Wraps;1,5;yes;no;Crispy;\u0641\u0644\u0627\u0641\u0644;Photos/FALAFEL.png\n" +
                    "Tea;drinks;0.200;;;;;\n" +
                    ";Drinks;1;;;;;\n" +
                    "Cake;Sweets;free;;;;;\n",
            )
        }
        // The row's "drinks" is expected to reuse this category, since tea keeps categoryId c1.
        val drinks = Category("c1", "Drinks", "LocalBar", 0xFF8B5CF6L)
        // The existing item named "TEA" is expected to be updated in place, keeping id old1.
        val r = BulkImport.parse(csv, listOf(drinks), listOf(MenuItem("old1", "TEA", "c1", 0.1)))

        val (falafel, tea) = r.items
        // "1,5" becomes 1.5 and "0.200" becomes 0.2.
        assertEquals(listOf(1.5, 0.2), r.items.map { it.price })
        assertEquals(true to "\u0641\u0644\u0627\u0641\u0644", falafel.isVeg to falafel.nameAr)
        assertEquals(listOf("Wraps"), r.newCategories.map { it.name })
        assertEquals(r.newCategories[0].id, falafel.categoryId)
        assertEquals("old1" to "c1", tea.id to tea.categoryId)
        // The nameless row and the row priced "free" are the two skipped.
        assertEquals(2, r.skipped)
        assertEquals(setOf(falafel.id), r.photos.keys)
    }

    @Test
    fun `a name repeated in the file keeps the photo of its first row`() {
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", File(dir.toFile(), "tea.png"))
        val csv = File(dir.toFile(), "menu.csv").apply { writeText("name,category,price,image\nTea,Drinks,0.200,tea.png\nTea,Drinks,0.300,\n") }
        val r = BulkImport.parse(csv, emptyList(), emptyList())
        // Only one Tea remains, with the later row's price 0.3.
        assertEquals(listOf(0.3), r.items.map { it.price })
        // The photo still comes from the first row, because the second row's image cell is empty.
        assertEquals(setOf(r.items[0].id), r.photos.keys)
    }
}
