/*
 * Suspends until one kick signal arrives on the channel, consuming it.
 */
package com.zennero.app.viewmodel

import kotlinx.coroutines.channels.Channel

// ينتظر إشارة التنبيه على القناة قبل متابعة مزامنة السجلات
internal suspend fun waitForRecordKick(kick: Channel<Unit>) {
    kick.receive()
}
