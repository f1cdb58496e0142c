/*
 * Adds a tie-breaker to the previous comparator: when it reports equal, Triple elements sort in
 * descending order of their third component, with nulls last.
 */
package com.zennero.app.model

import kotlin.Triple

class DrawOrdersReportThenByDescending<T> (
    private val previous: Comparator<Any?>) : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(((b as Triple<*,*,*>).third.run { this as Comparable<*>? }), ((a as Triple<*,*,*>).third.run { this as Comparable<*>? }))
    }
}
