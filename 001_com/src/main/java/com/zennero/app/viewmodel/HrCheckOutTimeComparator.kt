package com.zennero.app.viewmodel

import com.zennero.app.data.PunchEvent

private class HrCheckOutTimeComparator : Comparator<PunchEvent> {
    override fun compare(a: PunchEvent, b: PunchEvent): Int = compareValues(a.timeMs, b.timeMs)
}
