/*
 * Wraps a snapshot in SnapshotContextElementImpl, exposing it as a coroutine context element.
 */
package androidx.compose.runtime.snapshots

import androidx.compose.runtime.ExperimentalComposeApi
import androidx.compose.runtime.SnapshotContextElementImpl

@ExperimentalComposeApi
fun Snapshot.asContextElement(): SnapshotContextElement = SnapshotContextElementImpl(this)
