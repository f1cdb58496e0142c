/*
 * Turns a token callback into a coroutine result: a missing token resumes with null; otherwise it
 * fetches the orders changed since the shared time and resumes with them.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.ServerBackup
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class OrderChangesTokenHandler(
    private val cont: CancellableContinuation<ServerBackup.OrderChanges?>,
    private val email: String,
    private val since: Ref.LongRef
) : (String?) -> Unit {
    override fun invoke(token: String?) {
        if (token == null) {
            // Skips resuming once the waiting coroutine is cancelled.
            if (cont.isActive) cont.resume(null)
        } else {
            // since.element is read when the token arrives, not when the handler is built.
            ServerBackup.fetchOrders(email, token, since.element) {
                if (cont.isActive) cont.resume(it)
            }
        }
    }
}
