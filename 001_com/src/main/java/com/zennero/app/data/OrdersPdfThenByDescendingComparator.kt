package com.zennero.app.data

// Falls back to the third component, largest first, when the previous comparator ties.
class OrdersPdfThenByDescendingComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Third values are compared only on a tie, again b before a, so nulls sort last.
        return if (previousCompare != 0) previousCompare else compareValues((b as Triple<*, *, *>).third as Comparable<Any>, (a as Triple<*, *, *>).third as Comparable<Any>)
    }
}
