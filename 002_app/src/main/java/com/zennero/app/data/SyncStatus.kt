/*
 * One process-wide StateFlow starting at zero, and collectors receive each new count.
 */
package com.zennero.app.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-process count of changes still waiting to be synced.
 */
object SyncStatus {
    val pending = MutableStateFlow(0)
}
