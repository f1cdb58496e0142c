package com.zennero.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.zennero.app.ui.components.CustomerBar
import com.zennero.app.ui.components.RightBillingPanel
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Holds the AnimatedVisibilityScope composable content lambda body.
 */
class MobileOrderVisibleContent(
    private val viewModel: PosViewModel,
    private val uiState: State<PosUiState>,
    private val isQuickCustomerOpen: MutableState<Boolean>,
    private val isCustomerDialogOpen: MutableState<Boolean>,
    private val showCart: MutableState<Boolean>,
    private val showTableSelection: MutableState<Boolean>,
    private val showTransferDialog: MutableState<Boolean>,
) {
    /**
     * Declared on AnimatedVisibilityScope so it can serve as the content of an AnimatedVisibility
     * block. Reading uiState.value inside it makes the content recompose whenever the state
     * changes.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // This yields null when no customer is selected or the selected id is not in the list.
            // The bar then shows no customer.
            val customer = uiState.value.customers.find { it.id == uiState.value.selectedCustomerId }
            // Selecting a customer opens the quick customer picker rather than the full customer
            // dialog. Deselecting clears the selection through the view model.
            CustomerBar(
                customer = customer,
                onSelectCustomer = { isQuickCustomerOpen.value = true },
                onDeselectCustomer = { viewModel.selectCustomer(null) }
            )

            // Optional actions are passed as null when the matching staff permission is off. Print
            // bill and the WhatsApp toggle depend on quickPay, and quick due depends on
            // cashNoBill. The weight(1f) modifier makes the panel take all the height left below
            // the customer bar.
            RightBillingPanel(
                selectedTable = uiState.value.selectedTable,
                activeCart = uiState.value.activeCart,
                subtotal = uiState.value.subtotal,
                taxPercentage = uiState.value.taxPercentage,
                taxAmount = uiState.value.taxAmount,
                discountAmount = uiState.value.calculatedDiscount,
                total = uiState.value.grandTotal,
                onUpdateQty = { item, delta -> viewModel.updateCartQuantity(item, delta) },
                onRemoveItem = { item -> viewModel.removeFromCart(item) },
                onOrderKOT = {
                    if (uiState.value.activeCart.isNotEmpty()) {
                        // The KOT order is only created from a non-empty cart. The cart view is
                        // closed afterwards, so an empty cart leaves it open and shows a message
                        // instead.
                        viewModel.createActiveKotOrder()
                        showCart.value = false
                    } else {
                        // The language is matched as an exact string, and any value other than the
                        // two listed falls back to the English message.
                        val errMsg = if (uiState.value.currentLanguage == "Bengali") "অর্ডার করার জন্য কোনো আইটেম যোগ করা হয়নি!" 
                            else if (uiState.value.currentLanguage == "Arabic") "السلة فارغة! يرجى إضافة عناصر أولاً"
                            else "Active order is empty!"
                        viewModel.showSnackBar(errMsg)
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                onPayCash = { viewModel.quickCashPayment() },
                onPayCard = { viewModel.quickCardPayment() },
                onPayOnline = { viewModel.quickOnlinePayment() },
                onPayCashNoBill = if (uiState.value.perms.cashNoBill) { { viewModel.quickCashPaymentNoBill() } } else null,
                onOpenDrawer = if (uiState.value.perms.openDrawer) { { viewModel.openCashDrawer() } } else null,
                onPrintBill = if (uiState.value.perms.quickPay) { { viewModel.printCheckBill() } } else null,
                canQuickPay = uiState.value.perms.quickPay,
                language = uiState.value.currentLanguage,
                onOpenDiscount = { viewModel.openDiscountDialog() },
                onOpenSplitBill = { viewModel.openSplitBillDialog() },
                onHoldOrder = { viewModel.holdCurrentOrder() },
                onOpenPayment = { viewModel.openPaymentDialog() },
                onSetItemNote = { item, note -> viewModel.updateCartItemNotes(item, note) },
                onUpdateItemPrice = { item, newPrice, isApproved -> viewModel.updateCartItemPrice(item, newPrice, isApproved) },
                onTransferTable = { showTableSelection.value = true },
                onTransferCheck = { showTransferDialog.value = true },
                sentUnits = { item -> viewModel.sentUnitsOf(item) },
                returnable = { item -> viewModel.returnableUnitsOf(item) },
                canUndo = { item -> viewModel.canUndoReturn(item) },
                onReturnItem = { item, count -> viewModel.returnItem(item, count) },
                staffName = uiState.value.activeStaff.name,
                isCarDelivery = uiState.value.isCarDelivery,
                carNumber = uiState.value.carNumber,
                carMobile = uiState.value.carMobile,
                onSetCarDelivery = { active, number, mobile -> viewModel.setCarDelivery(active, number, mobile) },
                showLockTableButton = false,
                showCustomerButton = true,
                canDiscount = uiState.value.perms.discount,
                canSplitBill = uiState.value.perms.splitBill,
                canHoldOrder = uiState.value.perms.holdOrder,
                quickNotes = uiState.value.quickNotes,
                onEditQuickNotes = if (uiState.value.perms.editQuickNotes) viewModel::setQuickNotes else null,
                quickDue = if (uiState.value.perms.cashNoBill) { {
                    // Opens the customer dialog when the quick due payment isn't completed.
                    if (!viewModel.quickDuePayment()) isCustomerDialogOpen.value = true
                } } else null,
                whatsappEnabled = uiState.value.whatsappBillEnabled,
                onToggleWhatsapp = if (uiState.value.perms.quickPay) {
                    { viewModel.toggleWhatsappBill() }
                } else null,
                hiddenPayButtons = uiState.value.hiddenPayButtons
            )
        }
    }
}
