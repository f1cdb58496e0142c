package com.zennero.app.ui.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import com.zennero.app.data.OnlineOrder
import com.zennero.app.viewmodel.PosViewModel

/**
 * One row of actions on an online order, laid out in a FlowRow.
 *
 *  - Share on WhatsApp  – shares the whole order
 *  - Share location     – shown when the order has a map link or an address
 *  - Share phone        – shown when the order has a phone number
 *  - Open map           – opens the order's map link
 *  - Copy phone         – copies the customer phone
 *  - Copy location      – copies the map link
 *  - Copy all           – the whole formatted order
 *  - Delete             – marks the order as the one being deleted
 */
internal class OnlineOrderActions(
    private val viewModel: PosViewModel,
    private val order: OnlineOrder,
    private val uriHandler: UriHandler,
    private val clipboard: ClipboardManager,
    private val deleting: MutableState<OnlineOrder?>
) {
    /**
     * Declared on FlowRowScope so each Action lands in the caller's FlowRow; Unit.run keeps the
     * body an expression returning Unit.
     */
    @Composable
    operator fun FlowRowScope.invoke() = Unit.run {
        // Keyed on viewModel and order, so the same lambda is reused across recompositions until
        // either one changes.
        val onShareAll = remember(viewModel, order) { { viewModel.shareOnlineOrder(order, "all") }; }
        Action("Share on WhatsApp", Color(0xFF16A34A), Color.White, onShareAll)

        // Sharing a location works from the address alone, unlike opening or copying, which both
        // need a map link.
        if (order.mapLink.isNotBlank() || order.address.isNotBlank()) {
            val onShareLocation = remember(viewModel, order) { { viewModel.shareOnlineOrder(order, "location") }; }
            Action("Share location", Color(0xFF2563EB), Color.White, onShareLocation)
        }

        if (order.phone.isNotBlank()) {
            val onSharePhone = remember(viewModel, order) { { viewModel.shareOnlineOrder(order, "phone") }; }
            Action("Share phone", Color(0xFF7C3AED), Color.White, onSharePhone)
        }

        if (order.mapLink.isNotBlank()) {
            // A failing openUri is swallowed so a bad link cannot crash the screen; the trailing
            // Unit discards the Result.
            val onOpenMap = remember(uriHandler, order) { { runCatching { uriHandler.openUri(order.mapLink) }; Unit }; }
            Action("Open map", Color(0xFFE0F2FE), Color(0xFF0369A1), onOpenMap)
        }

        if (order.phone.isNotBlank()) {
            val onCopyPhone = remember(clipboard, order, viewModel) {
                {
                    clipboard.setText(AnnotatedString(order.phone))
                    viewModel.showSnackBar("Phone copied")
                }
            }
            Action("Copy phone", Color(0xFFF1F5F9), Color(0xFF0F172A), onCopyPhone)
        }

        if (order.mapLink.isNotBlank()) {
            val onCopyLocation = remember(clipboard, order, viewModel) {
                {
                    clipboard.setText(AnnotatedString(order.mapLink))
                    viewModel.showSnackBar("Location copied")
                }
            }
            Action("Copy location", Color(0xFFF1F5F9), Color(0xFF0F172A), onCopyLocation)
        }

        val onCopyAll = remember(clipboard, viewModel, order) {
            {
                // The text is built when tapped, not during composition.
                clipboard.setText(AnnotatedString(viewModel.onlineOrderText(order)))
                viewModel.showSnackBar("Order details copied")
            }
        }
        Action("Copy all", Color(0xFFF1F5F9), Color(0xFF0F172A), onCopyAll)
        // Only records the order in the shared state; nothing is removed here.
        val onDelete = remember(order) { { deleting.value = order } }
        Action("Delete", Color(0xFFFEE2E2), Color(0xFFB91C1C), onDelete)
    }
}
