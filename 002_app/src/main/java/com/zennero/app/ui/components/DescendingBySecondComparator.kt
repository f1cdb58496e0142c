/*
 * Sorts pairs by their Int second value, largest first, with ties equal.
 */
package com.zennero.app.ui.components

import kotlin.comparisons.compareValues

class DescendingBySecondComparator<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int =
        compareValues(b.second, a.second)
}
