/*
 * Sorts Triple elements in descending order of their second component by swapping the arguments to
 * compareValues, so null seconds sort last.
 */
package com.zennero.app.model

import kotlin.Triple

class DrawOrdersReportCompareByDescending<T>  : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues(
            ((b as Triple<*,*,*>).second.run { this as Comparable<*>? }),
            ((a as Triple<*,*,*>).second.run { this as Comparable<*>? })
        )
}
