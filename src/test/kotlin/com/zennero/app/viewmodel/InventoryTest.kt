/*
 * Exercises inventory work through PosViewModel against a JUnit temp-dir home. freshVm points
 * AppPaths.dataRoot at that dir and empties the sample categories and items, so each test starts
 * with no menu. Saved items and categories are checked on the till and, through a second
 * PosViewModel, after a restart. Branch prices come from saveBranchItem and are read with
 * withBranchMenu. upload() writes a CSV, parses it against the current raw lists, hands the parsed
 * items, new categories and photos to the view model the way the tile does, and returns the parse
 * result for checks.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.AppPaths
import com.zennero.app.data.BackgroundWriter
import com.zennero.app.data.BulkImport
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import kotlinx.coroutines.flow.update
import java.io.File
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Inventory jobs through PosViewModel: items and categories on the till, the menu CSV upload and its checks. */
class InventoryTest {
    @TempDir
    lateinit var home: Path

    @AfterTest
    fun leaveHome() {
        // Queued writes resolve their file when they run: they must land in this home.
        BackgroundWriter.flushAll()
        AppPaths.dataRoot = null
    }

    /** A view model of a fresh home, its sample menu (a new store's) emptied. */
    private fun freshVm(): PosViewModel {
        AppPaths.dataRoot = home.toFile()
        // withBranchMenu is applied again after emptying the raw lists so the till's derived
        // lists, such as categories and filteredMenuItems, match the empty raw ones.
        return PosViewModel().apply { _uiState.update { it.copy(rawCategories = emptyList(), rawItems = emptyList()).withBranchMenu() } }
    }

    /** Uploads [csv] as the Bulk Upload tile does. */
    private fun upload(vm: PosViewModel, csv: String): BulkImport.ParseResult {
        val file = File(home.toFile(), "menu.csv").apply { writeText(csv) }
        val s = vm.uiState.value
        // Parsing against the current categories and items lets the parser see names already on
        // the menu, which the duplicate-name test relies on.
        return BulkImport.parse(file, s.rawCategories, s.rawItems).also {
            vm.bulkUploadMenuItems(it.items, it.newCategories)
            // Parsed photos are handed over as absolute path strings keyed by item.
            vm.setItemImages(it.photos.mapValues { p -> p.value.absolutePath })
        }
    }

    @Test
    fun `an added item is on the till's menu, also after a restart, with its branch price and availability`() {
        val vm = freshVm()
        vm.saveCategory(Category("grill", "Grill", "Fastfood", 0xFF7F1D1D))
        vm.saveMenuItem(MenuItem("kebab", "Kebab", "grill", 2.5))
        assertEquals(listOf("Kebab"), vm.uiState.value.filteredMenuItems.map { it.name })
        // A second view model reads the category back, which shows saveCategory stored it.
        assertEquals(listOf("Grill"), PosViewModel().uiState.value.categories.map { it.name })

        // A copy of the only raw item priced 3.0 becomes branch b1's own price; the store price
        // stays 2.5.
        vm.saveBranchItem("b1", vm.uiState.value.rawItems[0].copy(price = 3.0), available = true)
        // Copying the state with branchId b1 and applying withBranchMenu shows b1's till without
        // changing the view model.
        val branchTill = vm.uiState.value.copy(branchId = "b1").withBranchMenu()
        assertEquals(listOf(3.0), branchTill.filteredMenuItems.map { it.price })
        assertEquals(listOf(2.5), vm.uiState.value.filteredMenuItems.map { it.price })
        vm.saveBranchItem("b1", vm.uiState.value.rawItems[0], available = false)
        // With available = false, b1's till has no items at all.
        assertTrue(vm.uiState.value.copy(branchId = "b1").withBranchMenu().allMenuItems.isEmpty())
    }

    @Test
    fun `a menu CSV of three items with a new category goes on the till`() {
        val vm = freshVm()
        val r = upload(vm, "name,category,price,veg\nHummus,Starters,1.000,yes\nFalafel,Starters,0.800,yes\nTea,Drinks,0.200,no\n")
        // Both new categories come back in the order they first appear; the two Starters rows
        // share one category.
        assertEquals(listOf("Starters", "Drinks"), r.newCategories.map { it.name })
        val till = vm.uiState.value
        assertEquals(listOf("Starters", "Drinks"), till.categories.map { it.name })
        assertEquals(listOf("Hummus", "Falafel", "Tea"), till.filteredMenuItems.map { it.name })
        // The first item points at the id generated for the first new category.
        assertEquals(till.categories[0].id, till.filteredMenuItems[0].categoryId)
    }

    @Test
    fun `the upload skips a bad price, keeps one item per name and imports nothing without a price column`() {
        val vm = freshVm()
        // Coffee's price "1.2.3" does not parse, so that row is skipped; "tea" matches "Tea"
        // regardless of case, so only one tea survives.
        upload(vm, "name,category,price\nTea,Drinks,0.200\nCoffee,Drinks,1.2.3\ntea,Drinks,0.300\n")
        upload(vm, "name,category,price\nTEA,Drinks,0.250\n")
        val items = vm.uiState.value.rawItems
        // The later "TEA" row replaces the existing item's name and price rather than adding a
        // second item.
        assertEquals(listOf("TEA" to 0.25), items.map { it.name to it.price })
        // Every row across the uploads named Drinks, so only one category exists.
        assertEquals(1, vm.uiState.value.categories.size)

        val r = upload(vm, "name,category\nCake,Sweets\n")
        // With no price column, no item comes back, the skipped count is 2, and the raw items are
        // left as they were.
        assertEquals(0 to 2, r.items.size to r.skipped)
        assertEquals(items, vm.uiState.value.rawItems)
    }
}
