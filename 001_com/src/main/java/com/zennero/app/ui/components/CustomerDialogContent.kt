/*
 * Forwards the dialog's inputs to CustomersPanel, which enters single mode only when
 * singleCustomerId is non-null.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.Composable
import com.zennero.app.data.Customer
import com.zennero.app.model.OrderRecord
import com.zennero.app.viewmodel.PosViewModel

@Composable
/**
 * Zawartość dialogu klienta: cały panel lub jeden wybrany klient (tryb singleCustomerId).
 */
internal fun CustomerDialogContent(
    viewModel: PosViewModel,
    customers: List<Customer>,
    orders: List<OrderRecord>,
    singleCustomerId: String?,
    selectedId: String?,
    onSelect: (Customer) -> Unit,
    onDismiss: () -> Unit
) {
    // A non-null singleCustomerId wins over selectedId, so "c1" and "c2" give "c1". When both are
    // null, the panel gets no selected id.
    val id = singleCustomerId ?: selectedId
    CustomersPanel(
        viewModel = viewModel,
        customers = customers,
        orders = orders,
        selectedId = id,
        singleMode = singleCustomerId != null,
        onSelect = onSelect,
        onDismiss = onDismiss
    )
}
