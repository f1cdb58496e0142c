/*
 * Binds one table to a selection callback, so invoking it reports that table.
 */
package com.zennero.app.ui.components

import com.zennero.app.model.RestaurantTable

internal class SelectTableAction(
    private val onSelect: (RestaurantTable) -> Unit,
    private val table: RestaurantTable,
) : () -> Unit {
    override fun invoke() {
        onSelect(table)
    }
}
