package com.zennero.app.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zennero.app.data.FoundCamera

// Replaces the entry with the same IP, or appends a new one.
fun foundCameraUpsertTask(found: SnapshotStateList<FoundCamera>, c: FoundCamera) {
    // An entry with the same IP is updated in place, keeping list order.
    val i = found.indexOfFirst { it.ip == c.ip }
    if (i >= 0) found[i] = c else found.add(c)
}
