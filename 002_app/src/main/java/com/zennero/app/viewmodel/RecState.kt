/*
 * Process-wide singleton shared by callers: appliedRecs keeps strings in insertion order, volatile
 * fields hold background job and channel handles, and expenses starts from saved config.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.LocalStore
import com.zennero.app.data.StoreExpense
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

internal object RecState {
    val appliedRecs = LinkedHashSet<String>()

    @Volatile var recordSyncJob: Job? = null
    @Volatile var recordKick: Channel<Unit>? = null
    @Volatile var orderDeliveryJob: Job? = null

    /**
     * Seeded from config only once, when this object first initializes.
     */
    val expenses = MutableStateFlow(StoreExpense.decodeList(LocalStore.loadConfig()["storeExpensesV2"]))
    // Stable per-install identity, created on first use and persisted in
    // local config.
    val deviceId: String by lazy {
        val existing = LocalStore.loadConfig()["deviceId"]
        if (existing.isNullOrBlank()) {
            // A new ID is "d" plus the UUID's first eight hex characters, saved before being
            // returned.
            val fresh = "d" + UUID.randomUUID().toString().take(8)
            LocalStore.updateConfig(mapOf("deviceId" to fresh)); fresh
        } else existing
    }
}
