package com.zennero.app.viewmodel

import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.ServerBackup
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

/** Fetches the order change set since [since], once a backup token is available. */
internal suspend fun fetchOrderChanges(
    email: String,
    since: Ref.LongRef
): ServerBackup.OrderChanges? = suspendCancellableCoroutine { cont ->
    FirebaseManager.backupToken(OrderChangesTokenHandler(cont, email, since))
}
