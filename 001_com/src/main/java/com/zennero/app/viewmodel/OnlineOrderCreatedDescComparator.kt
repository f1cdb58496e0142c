/*
 * Sorts online orders newest first by swapping the arguments to compareValues on createdAt.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.OnlineOrder

internal class OnlineOrderCreatedDescComparator : Comparator<OnlineOrder> {
    override fun compare(a: OnlineOrder, b: OnlineOrder): Int = compareValues(b.createdAt, a.createdAt)
}
