package com.zennero.app.viewmodel

import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.ServerBackup
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.RestaurantTable
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Polls the server catalog every 5 seconds; when its version changes, the
 * new categories and items are pushed to [applyCatalog]. Tables are not
 * taken from the server (an empty list is passed).
 */
internal suspend fun pollCatalog(
    email: String,
    applyCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit
) {
    var catVersion = 0L
    while (true) {
        // If the token or fetch callback never answers, null comes back after 30 seconds and
        // polling goes on.
        val state = withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<ServerBackup.CatalogState?> { cont ->
                FirebaseManager.backupToken { token ->
                    if (token == null) {
                        // Resumes only while the wait is still pending, for example not after the
                        // timeout cancelled it.
                        if (cont.isActive) cont.resume(null)
                    } else {
                        ServerBackup.fetchCatalog(email, token, catVersion) {
                            if (cont.isActive) cont.resume(it)
                        }
                    }
                }
            }
        }
        val catalog = state?.catalog
        // A null state or missing catalog keeps the current menu. catVersion starts at 0, so the
        // first version other than 0 is applied.
        if (state != null && catalog != null && state.version != catVersion) {
            catVersion = state.version
            val (cats, items) = LocalPosStorage.catalogFromJson(catalog)
            applyCatalog(cats, items, emptyList())
        }
        delay(5_000)
    }
}
