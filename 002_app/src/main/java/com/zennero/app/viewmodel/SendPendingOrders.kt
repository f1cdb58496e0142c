/*
 * Sends unconfirmed orders to the server in batches of 100 and marks a batch confirmed only when
 * its send callback reports success. When doCompare is set, it reads the view model's current UI
 * state, asks the server which recent order ids it lacks, and resends those full records the same
 * way.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.PendingOrders
import com.zennero.app.data.ServerBackup
import com.zennero.app.model.OrderRecord

internal fun sendPendingOrders(pending: List<OrderRecord>, doCompare: Boolean, vm: PosViewModel, email: String, token: String, device: String) {
    // إرسال الطلبات غير المؤكَّدة على دفعات من 100، ويُؤكَّد كل دفعة محفوظة.
    pending.chunked(100).forEach { part ->
        ServerBackup.sendOrdersNow(email, token, device, part) { ok ->
            if (ok) PendingOrders.confirmed(part)
        }
    }
    // المطابقة مع السيرفر: إعادة إرسال الطلبات الحديثة التي لا يملكها السيرفر.
    if (doCompare) {
        val s = vm._uiState.value
        // طلبات آخر 72 ساعة (طلبات الفرع فقط على أجهزة الفروع)، تُرسَل أرقامها فقط للمقارنة
        val cutoff = System.currentTimeMillis() - 72 * 60 * 60 * 1000
        val recentLocal = s.ordersList
            .filter { it.createdAt >= cutoff && (!s.isBranchDevice || it.branchId == s.branchId) }
            .take(1500)
        // Only ids go to the server; the reply lists the ids it does not hold.
        val missing = ServerBackup.missingOrders(email, token, recentLocal.map { it.id })
        if (!missing.isNullOrEmpty()) {
            // Map لجلب الكائنات الكاملة (لإعادة إرسالها للسيرفر) بدل مجرد الـids
            // تُرسَل على دفعات من 100
            val recentById = recentLocal.associateBy { it.id }
            // Ids not found in recentById are dropped, so only orders from the filtered list are
            // resent.
            missing.mapNotNull { recentById[it] }
                .chunked(100).forEach { part ->
                    ServerBackup.sendOrdersNow(email, token, device, part) { ok ->
                        if (ok) PendingOrders.confirmed(part)
                    }
                }
        }
    }
}
