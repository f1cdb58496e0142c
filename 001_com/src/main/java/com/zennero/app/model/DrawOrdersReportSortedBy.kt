/*
 * Sorts OrderRecord items by createdAt in ascending order, and any other argument type fails the
 * cast.
 */
package com.zennero.app.model

class DrawOrdersReportSortedBy<T>  : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((( a as OrderRecord).createdAt.run { this as Comparable<*> }), ((b as OrderRecord).createdAt.run { this as Comparable<*> }))
}
