/*
 * Runs forever as one loop, sharing cloudOrderIds, catalogEditedAt, catalogDirty and _uiState with
 * the rest of the view model. Each tick flushes queued sends, merges fetched orders, and
 * reconciles local open orders against the hub's list. On every third successful fetch it also
 * compares catalog signatures and timestamps to choose between pulling and pushing. Any exception
 * ends the tick early, and the loop carries on after the one-second delay.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.LanSync
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

import org.json.JSONObject

/**
 * Polls the LAN hub once a second: hands hub orders to [handleOrders], drops local open orders the
 * hub has lost, and syncs the catalog in either direction every third round.
 */
internal suspend fun PosViewModel.runLanSync(
    handleOrders: (List<OrderRecord>, Boolean) -> Unit,
    applyCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit,
) {
    // Hash of the last applied categories and menu items; starting at 0, almost any first
    // signature will differ from it.
    var lastMenu = 0
    var round = 0                                                   // fetch catalog every third round
    // Orders missing from the hub for several polls in a row are treated as deleted there and dropped
    // locally.
    val lanMissCount = HashMap<String, Int>()
    while (true) {
        try {
            // Deliver anything queued while the link was down.
            LanSync.flush()
            val orders = LanSync.fetchOrders()
            if (!orders.isNullOrEmpty()) handleOrders(orders, false)
            // A null fetch skips both reconciliation and the catalog step, but an empty list still
            // reconciles, so every eligible open order counts as missing.
            if (orders != null) {
                val hubIds = orders.mapTo(HashSet()) { it.id }
                val now = System.currentTimeMillis()
                // Orders already handed to the LAN or cloud channel are expected to be absent from the
                // hub, so they are not counted as missing.
                val sent = LanSync.pendingIds()
                // Copied under the same lock other writers use, so the filter below reads a stable
                // snapshot.
                val cloud = synchronized(cloudOrderIds) { cloudOrderIds.toSet() }
                val missing = _uiState.value.ordersList.filter {
                    it.isOpen &&
                        it.id !in hubIds &&
                        it.id !in sent &&
                        it.id !in cloud &&
                        (it.createdAt <= 0L || now - it.createdAt > 120_000L)
                }
                val missingIds = missing.map { it.id }.toSet()
                // Dropping ids that reappeared resets their counters, so the misses must come one
                // right after another.
                lanMissCount.keys.retainAll(missingIds)
                // Counting only; orders are saved only when purged.
                for (id in missingIds) lanMissCount[id] = (lanMissCount[id] ?: 0) + 1
                val gone = lanMissCount.filterValues { it >= 6 }.keys
                if (gone.isNotEmpty()) {
                    // Missing for 6 consecutive polls: drop them.
                    gone.forEach { lanMissCount.remove(it) }
                    _uiState.update { s -> s.copy(ordersList = s.ordersList.filterNot { it.id in gone }) }
                    LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
                }
            }
            // round++ is reached only when orders is non-null, so the catalog is fetched on the
            // first successful poll (round 0), then on the fourth, and so on.
            if (orders != null && round++ % 3 == 0) {
                val catJson = LanSync.fetchCatalog()
                if (catJson != null) {
                    val obj = JSONObject(catJson)
                    // Tables are left out of the signature, so a change that touches only tables
                    // does not trigger an apply.
                    val sig = (obj.optJSONArray("categories")?.toString().orEmpty() +
                        obj.optJSONArray("menuItems")?.toString().orEmpty()).hashCode()
                    val hubAt = obj.optLong("at", 0L)
                    // An unstamped catalog (at of 0) never takes the push branch. The local copy
                    // is pushed only when it is dirty or the signature changed.
                    if (hubAt > 0 && hubAt < catalogEditedAt) {
                        // Hub catalog is older than the local edit: push the local copy to the hub instead.
                        if (catalogDirty || sig != lastMenu) LanSync.sendCatalog(lanCatalogJson(_uiState.value).toString(), false)
                    } else if (sig != lastMenu) {
                        val (cats, items, tables) = LocalPosStorage.catalogFromJson(obj)
                        // An empty catalog is never applied and lastMenu stays as it was, so it is
                        // parsed again on the next catalog round.
                        if (cats.isNotEmpty() || items.isNotEmpty()) {
                            lastMenu = sig
                            // When hubAt equals catalogEditedAt, the dirty flag and timestamp are
                            // left as they are.
                            if (hubAt > catalogEditedAt) {
                                // Hub copy is newer: adopt its timestamp as the base for the next push.
                                catalogDirty = false
                                catalogEditedAt = hubAt
                                LocalStore.updateConfig(mapOf("catalogEditedAt" to hubAt.toString()))
                            }
                            applyCatalog(cats, items, tables)
                        }
                    }
                    // Runs after every successful catalog fetch, whichever branch was taken.
                    LanSync.flushCatalog()
                }
            }
        } catch (e: Exception) { /* ignored; the next tick retries */ }
        delay(1000)                                                 // poll once a second
    }
}
