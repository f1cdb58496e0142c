package com.zennero.app.data

// Orders triples by their second component, largest first.
class OrdersPdfDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Passing b before a gives descending order; items must be Triples with comparable second
        // values.
        return compareValues((b as Triple<*, *, *>).second as Comparable<Any>, (a as Triple<*, *, *>).second as Comparable<Any>)
    }
}
