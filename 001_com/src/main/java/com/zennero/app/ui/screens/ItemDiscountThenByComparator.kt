package com.zennero.app.ui.screens

import com.zennero.app.data.ItemDiscount

import java.util.Comparator

import kotlin.comparisons.compareValues

// Uses the wrapped comparator first and orders ties by item name
class ItemDiscountThenByComparator<T>(private val thisThenBy: Comparator<ItemDiscount>) : Comparator<ItemDiscount> {
	override fun compare(a: ItemDiscount, b: ItemDiscount): Int {
		val previousCompare = thisThenBy.compare(a, b)
		// Names only break ties, so any nonzero result from the wrapped comparator always wins.
		return if (previousCompare != 0) previousCompare else compareValues(a.itemName, b.itemName)
	}
}
