/*
 * Checks kotPrinterWants and phoneWaiterWants. Given one printer and the full printer list, each
 * decides whether that printer takes a kitchen line by category and sub-category, or takes a phone
 * order by waiter name.
 */
package com.zennero.app.model

import kotlin.test.Test
import kotlin.test.assertEquals

/** Which printers a kitchen line and a phone order reach. */
class KotRoutingTest {
    /**
     * Builds a LAN printer on loopback with the given categories and phone waiters.
     */
    private fun printer(id: String, cats: List<String>, waiters: List<String> = emptyList()) =
        PrinterConfig(id, id, "LAN", "127.0.0.1", "Kitchen", assignedCategories = cats, phoneWaiters = waiters)

    @Test
    fun `a kot line goes to the printer of its category, a claimed sub-category only to its own`() {
        val bar = printer("bar", listOf("Drinks"))
        // The key is built from a padded " Hot ", yet still matches a plain Hot line below.
        val hot = printer("hot", listOf(subCategoryKey("Drinks", " Hot ")))
        val kitchen = printer("kitchen", listOf("Food"))
        val all = listOf(bar, hot, kitchen)
        fun wanted(category: String?, sub: String) = all.filter { kotPrinterWants(it, all, category, sub) }.map { it.id }
        // Drinks/Hot is claimed by hot, so bar does not print it as well.
        assertEquals(listOf("hot"), wanted("Drinks", "Hot"))
        // An unclaimed sub-category, or none at all, falls back to the category's printer.
        assertEquals(listOf("bar"), wanted("Drinks", "Cold"))
        assertEquals(listOf("bar"), wanted("Drinks", ""))
        // A sub-category claim only holds within its own category.
        assertEquals(listOf("kitchen"), wanted("Food", "Hot"))
        assertEquals(emptyList(), wanted("Desserts", ""))
        // A line whose category no printer has, or a null category, reaches no printer.
        assertEquals(emptyList(), wanted(null, "Hot"))
    }

    @Test
    fun `a phone order goes to the printers of its waiter, else to those without a waiter list`() {
        val ann = printer("ann", emptyList(), listOf("Ann"))
        val open = printer("open", emptyList())
        val all = listOf(ann, open)
        fun wanted(waiter: String) = all.filter { phoneWaiterWants(it, all, waiter) }.map { it.id }
        // Waiter names match regardless of case and surrounding spaces.
        assertEquals(listOf("ann"), wanted(" ann "))
        assertEquals(listOf("open"), wanted("Bob"))
        // An unknown or blank waiter goes to printers that have no waiter list.
        assertEquals(listOf("open"), wanted(""))
        // With no open printer in the list, the order for Bob still reaches ann.
        assertEquals(listOf("ann"), listOf(ann).filter { phoneWaiterWants(it, listOf(ann), "Bob") }.map { it.id })
    }
}
