/*
 * Sorts punch events by ascending timeMs, earliest punch first, for use across the module.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.PunchEvent

internal class HrCheckOutTimeComparator : Comparator<PunchEvent> {
    override fun compare(a: PunchEvent, b: PunchEvent): Int = compareValues(a.timeMs, b.timeMs)
}
