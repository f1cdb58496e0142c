/*
 * Orders cash handovers newest first.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.CashHandover
import java.util.Comparator

private class CashHandoverByAtDesc : Comparator<CashHandover> {
    /**
     * The swapped arguments put larger at values before smaller ones.
     */
    override fun compare(a: CashHandover, b: CashHandover) = compareValues(b.at, a.at)
}
