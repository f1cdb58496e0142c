/*
 * Sorts cash handovers newest first by swapping the arguments to compareValues on at.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.CashHandover

/** أحدث تسليم أولاً حسب وقت التسليم. */
internal class CashHandoverByAtDescending : Comparator<CashHandover> {
    override fun compare(a: CashHandover, b: CashHandover): Int = compareValues(b.at, a.at)
}
