/*
 * Sorts customer entries by ascending at value; a null at would sort first.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.CustomerEntry

internal class CustomerEntryAtComparator : Comparator<CustomerEntry> {
    override fun compare(a: CustomerEntry, b: CustomerEntry): Int = compareValues(a.at, b.at)
}
