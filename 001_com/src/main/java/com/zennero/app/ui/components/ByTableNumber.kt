/*
 * Sorts restaurant tables in ascending order by their number field.
 */
package com.zennero.app.ui.components

import com.zennero.app.model.RestaurantTable

class ByTableNumber : Comparator<RestaurantTable> {
    override fun compare(a: RestaurantTable, b: RestaurantTable): Int =
        compareValues(a.number, b.number)
}
