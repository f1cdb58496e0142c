/*
 * Renders the phone view of an open order inside an animated visibility scope, with a customer bar
 * stacked above the billing panel and both filling the screen. Every displayed value is read from
 * the shared PosUiState. Every action either calls into PosViewModel or sets one of the
 * MutableState flags the caller passes in, which control the quick customer picker, customer
 * dialog, cart view, table picker and transfer dialog. The class keeps no state of its own, and
 * reading uiState.value inside the composable makes the content recompose whenever a new state is
 * published. Several panel callbacks are passed as null when the matching permission in perms is
 * off.
 */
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
import com.zennero.app.ui.components.carHistoryOf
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
     * Content is an extension on AnimatedVisibilityScope, so it can only be called from within an
     * AnimatedVisibility content block, though the body uses nothing from that receiver.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The column fills the screen and paints the theme background, so nothing behind it shows
        // through while it animates.
        Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // The selected customer is found by matching its id in the loaded customer list; when
            // no entry matches, find returns null and the bar is given no customer.
            val customer = uiState.value.customers.find { it.id == uiState.value.selectedCustomerId }
            // Choosing a customer here does not select one directly; it only raises the quick
            // customer flag for the caller to open its picker, while clearing goes straight to
            // selectCustomer(null).
            CustomerBar(
                customer = customer,
                onSelectCustomer = { isQuickCustomerOpen.value = true },
                onDeselectCustomer = { viewModel.selectCustomer(null) }
            )

            // weight(1f) gives the panel all the height left under the customer bar. onPrintCheck
            // and onToggleWhatsapp are gated on the quickPay permission, and onDuePayment shares
            // the cashNoBill permission with onCashNoBill.
            RightBillingPanel(
                selectedTable = uiState.value.selectedTable,
                cartItems = uiState.value.activeCart,
                subtotal = uiState.value.subtotal,
                taxPercentage = uiState.value.taxPercentage,
                taxAmount = uiState.value.taxAmount,
                discountAmount = uiState.value.calculatedDiscount,
                grandTotal = uiState.value.grandTotal,
                onQuantityChange = { item, delta -> viewModel.updateCartQuantity(item, delta) },
                onRemoveItem = { item -> viewModel.removeFromCart(item) },
                onSendKot = {
                    if (uiState.value.activeCart.isNotEmpty()) {
                        // The kitchen order is created only when the active cart has at least one
                        // item.
                        viewModel.createActiveKotOrder()
                        // After the order call, showCart is cleared so the caller stops showing
                        // the cart.
                        showCart.value = false
                    } else {
                        // The message is picked by exact match on currentLanguage: "Bengali" and
                        // "Arabic" each get their own text, and any other value, including a
                        // different spelling, falls back to English.
                        val errMsg = if (uiState.value.currentLanguage == "Bengali") "অর্ডার করার জন্য কোনো আইটেম যোগ করা হয়নি!" 
                            else if (uiState.value.currentLanguage == "Arabic") "السلة فارغة! يرجى إضافة عناصر أولاً"
                            else "Active order is empty!"
                        // With an empty cart nothing is sent and showCart is left unchanged; the
                        // only effect is this snackbar.
                        viewModel.showSnackBar(errMsg)
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                onQuickCash = { viewModel.quickCashPayment() },
                onQuickCard = { viewModel.quickCardPayment() },
                onQuickOnline = { viewModel.quickOnlinePayment() },
                onCashNoBill = if (uiState.value.perms.cashNoBill) { { viewModel.quickCashPaymentNoBill() } } else null,
                onOpenDrawer = if (uiState.value.perms.openDrawer) { { viewModel.openCashDrawer() } } else null,
                onPrintCheck = if (uiState.value.perms.quickPay) { { viewModel.printCheckBill() } } else null,
                quickPayEnabled = uiState.value.perms.quickPay,
                currentLanguage = uiState.value.currentLanguage,
                onDiscount = { viewModel.openDiscountDialog() },
                onSplitBill = { viewModel.openSplitBillDialog() },
                onHold = { viewModel.holdCurrentOrder() },
                onPay = { viewModel.openPaymentDialog() },
                onItemNote = { item, note -> viewModel.updateCartItemNotes(item, note) },
                onItemPrice = { item, newPrice, isApproved -> viewModel.updateCartItemPrice(item, newPrice, isApproved) },
                onChangeTable = { showTableSelection.value = true },
                onTransferTable = { showTransferDialog.value = true },
                sentUnitsOf = { item -> viewModel.sentUnitsOf(item) },
                returnableUnitsOf = { item -> viewModel.returnableUnitsOf(item) },
                canUndoReturn = { item -> viewModel.canUndoReturn(item) },
                onReturnItem = { item, count -> viewModel.returnItem(item, count) },
                staffName = uiState.value.activeStaff.name,
                carDelivery = uiState.value.isCarDelivery,
                carNumber = uiState.value.carNumber,
                carMobile = uiState.value.carMobile,
                onCarDeliveryChange = { active, number, mobile -> viewModel.setCarDelivery(active, number, mobile) },
                // The bill panel's pay row scrolls sideways, so the quick payments fit a phone too.
                showQuickButtons = true,
                quickNotes = uiState.value.quickNotes,
                onQuickNotesChange = if (uiState.value.perms.editQuickNotes) viewModel::setQuickNotes else null,
                onDuePayment = if (uiState.value.perms.cashNoBill) { {
                    // Opens the customer dialog when the quick due payment isn't completed.
                    if (!viewModel.quickDuePayment()) isCustomerDialogOpen.value = true
                } } else null,
                whatsappBillEnabled = uiState.value.whatsappBillEnabled,
                onToggleWhatsapp = if (uiState.value.perms.quickPay) {
                    { viewModel.toggleWhatsappBill() }
                } else null,
                hiddenPayButtons = uiState.value.hiddenPayButtons,
                // No shortcut keys on the phone, so a focused field needs no tracking.
                onFieldFocusChange = {},
                carHistory = carHistoryOf(uiState.value.ordersList, uiState.value.customers),
            )
        }
    }
}
