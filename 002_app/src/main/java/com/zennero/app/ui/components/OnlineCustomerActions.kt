/*
 * Adds up to two copy buttons to a customer row. Each button is drawn only when its field has
 * non-whitespace text. Each one gets a label, two colours and a click handler. The handler puts
 * the phone number or address on the clipboard and then shows a confirmation snackbar through the
 * view model. The scope parameter passed to invoke is not read.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.zennero.app.viewmodel.PosViewModel

internal class OnlineCustomerActions(
    private val customer: OnlineCustomerRow,
    private val clipboard: androidx.compose.ui.platform.ClipboardManager,
    private val viewModel: PosViewModel
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        if (customer.phone.isNotBlank()) {
            // The handler is remembered with clipboard, customer and viewModel as keys, so the
            // same lambda is reused across recompositions until one of those three changes.
            Action("Copy phone", Color(0xFFF1F5F9), Color(0xFF0F172A), remember(clipboard, customer, viewModel) { { clipboard.setText(AnnotatedString(customer.phone)); viewModel.showSnackBar("Phone copied") } })
        }
        if (customer.address.isNotBlank()) {
            Action("Copy address", Color(0xFFF1F5F9), Color(0xFF0F172A), remember(clipboard, customer, viewModel) { { clipboard.setText(AnnotatedString(customer.address)); viewModel.showSnackBar("Address copied") } })
        }
    }
}
