/*
 * Checks that a full backup exported from one data home restores into a second, empty one. home()
 * flushes queued writes, then points the AppPaths data and reports roots at a folder under the
 * JUnit temp dir, so every PosViewModel built afterwards reads and writes there. leaveHome flushes
 * again and clears both roots after the test. The test saves a catalog and a photo in home "a",
 * exports, switches to "b", restores, and checks the result through a newly built view model, as a
 * restart would.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.AppPaths
import com.zennero.app.data.BackgroundWriter
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Download ALL Backup in one home, Upload ALL Backup in a fresh one. */
class FullBackupTest {
    @TempDir
    lateinit var dir: Path

    @AfterTest
    fun leaveHome() {
        BackgroundWriter.flushAll()
        AppPaths.dataRoot = null
        AppPaths.reportsRoot = null
    }

    private fun home(name: String): File = File(dir.toFile(), name).also {
        // Queued writes resolve their file when they run: they must land in the home they were made in.
        BackgroundWriter.flushAll()
        AppPaths.dataRoot = it
        AppPaths.reportsRoot = File(it, "Downloads")
    }

    @Test
    fun `a full backup restored into a fresh home brings the items, photos and tables back`() {
        home("a")
        // The key that saveCatalog stores under is the saved e-mail that a fresh view model
        // reports in this home.
        val store = PosViewModel().uiState.value.savedEmail
        val table = RestaurantTable("t7", 7, "Table 7", 4, TableStatus.AVAILABLE)
        // The catalog is written straight to storage before the next view model is built, so that
        // view model starts with this category, item and table.
        LocalPosStorage.saveCatalog(
            store, listOf(Category("grill", "Grill", "Fastfood", 0xFF7F1D1D)),
            listOf(MenuItem("kebab", "Kebab", "grill", 2.5, nameAr = "كباب", priceLarge = 4.0)), listOf(table), false,
        )
        val a = PosViewModel()
        // An 8x8 RGB PNG written outside both homes gives setItemPhoto a real image file; the same
        // file is used at the end as input that is not a backup.
        val png = File(dir.toFile(), "kebab.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        a.setItemPhoto("kebab", png)
        val (result, error) = a.exportFullBackup()
        assertEquals(null, error)
        // One item, one photo and one table were saved, so the export must count exactly those.
        assertEquals(listOf(1, 1, 1), listOf(result!!.items, result.photos, result.tables))

        val b = home("b")
        val vm = PosViewModel()
        // Home "b" must not already hold the item, so finding it later shows the restore brought
        // it in.
        assertTrue(vm.uiState.value.rawItems.none { it.id == "kebab" })
        assertTrue(vm.restoreFullBackup(result.file).startsWith("✅ Restored 1 items, 1 photos, 1 categories, 1 tables"))
        // A new view model re-reads home "b" from disk, so this checks what was saved and not only
        // the in-memory state.
        val restarted = PosViewModel().uiState.value
        // The fresh home's sample menu stays beside what was restored.
        assertEquals(listOf("Kebab" to 4.0), restarted.filteredMenuItems.filter { it.id == "kebab" }.map { it.name to it.priceLarge })
        // The whole table compares equal, so its number, name, seats and status all came through.
        assertEquals(table, restarted.tables.single { it.id == "t7" })
        // The photo path lies under home "b", so the image was copied into the new home rather
        // than still pointing into "a".
        assertTrue(vm.uiState.value.itemImages.getValue("kebab").startsWith(b.path))
        // A plain PNG is refused with a message rather than an exception.
        assertTrue(vm.restoreFullBackup(png).startsWith("Not an RPOS full backup"))
    }
}
