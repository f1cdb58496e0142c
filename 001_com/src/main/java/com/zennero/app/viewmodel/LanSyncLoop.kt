package com.zennero.app.viewmodel

import com.zennero.app.data.LanSync
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Syncs orders and the menu with the master over the LAN every 2 seconds. */
private suspend fun lanSyncLoop(
    handleOrders: (List<OrderRecord>, Boolean) -> Unit,
    applyCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit
) {
    var menuSig = 0
    var tick = 0
    while (true) {
        // An exception anywhere, including malformed JSON, ends only this cycle; the loop resumes
        // after the delay.
        try {
            // 1) Push our pending data to the master.
            LanSync.flush()
            // 2) Pull the master's orders.
            val orders = LanSync.fetchOrders()
            if (orders != null && orders.isNotEmpty()) handleOrders(orders, false)
            // 3) Pull the master's menu (every 3 cycles); apply it only when
            //    its categories/items changed and it is not empty.
            if (orders != null && tick++ % 3 == 0) {
                LanSync.fetchCatalog()?.let { text ->
                    val o = JSONObject(text)
                    // The signature covers categories and menuItems only, so a change to tables
                    // alone is not applied.
                    val sig = (o.optJSONArray("categories")?.toString().orEmpty() +
                        o.optJSONArray("menuItems")?.toString().orEmpty()).hashCode()
                    if (sig != menuSig) {
                        val (cats, items, tables) = LocalPosStorage.catalogFromJson(o)
                        if (cats.isNotEmpty() || items.isNotEmpty()) {
                            // Set only after a non-empty apply, so an empty catalog is checked
                            // again next time.
                            menuSig = sig
                            applyCatalog(cats, items, tables)
                        }
                    }
                }
            }
        } catch (e: Exception) {}
        delay(2_000)
    }
}
