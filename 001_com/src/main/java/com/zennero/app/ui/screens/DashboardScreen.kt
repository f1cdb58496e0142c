/*
 * Builds the point-of-sale dashboard: a table map, a menu grid and a bill panel, plus the dialogs
 * they open, all drawn from the view model's PosUiState and a set of local MutableState flags.
 * DashboardScreen provides the language and layout direction, then hands off to DashboardContent.
 * DashboardContent keeps the dialog, focus and table-entry flags as MutableState holders so the
 * keyboard code can both read and write them. Every key reaching the panel row, or the menu
 * search, goes through swallowTypedAfterHandled to handleShortcut, which reads the newest state
 * through those holders and calls the view model. A table number typed digit by digit is opened by
 * openTableFromEntry. Whenever no dialog is open, a LaunchedEffect hands the keyboard focus back
 * to the till.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.components.BillActionStrip
import com.zennero.app.ui.components.CenterMenuPanel
import com.zennero.app.ui.components.CompactTablePanel
import com.zennero.app.ui.components.CustomerDialog
import com.zennero.app.ui.components.DiscountDialog
import com.zennero.app.ui.components.HoldOrderDialog
import com.zennero.app.ui.components.InvoicePreviewDialog
import com.zennero.app.ui.components.LeftTablePanel
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.PaymentDialog
import com.zennero.app.ui.components.PaymentEntryDialog
import com.zennero.app.ui.components.ProvideScreenInfo
import com.zennero.app.ui.components.PendingBillsDialog
import com.zennero.app.ui.components.QuickCustomerDialog
import com.zennero.app.ui.components.RightBillingPanel
import com.zennero.app.ui.components.SplitBillDialog
import com.zennero.app.ui.components.TableSelectionDialog
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.carHistoryOf
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Function keys that the dashboard handles as shortcuts.
private val shortcutFunctionKeys = setOf(
    Key.F1,
    Key.F2,
    Key.F3,
    Key.F4,
    Key.F5,
    Key.F6,
    Key.F8,
    Key.F9,
    Key.F10,
    Key.F11,
    Key.F12
)

/**
 * Entry point for the dashboard tab. It computes the language once per state emission, provides it
 * and the matching layout direction, and wraps the content in ProvideScreenInfo so that
 * LocalScreenInfo resolves inside DashboardContent.
 */
@Composable
fun DashboardScreen(viewModel: PosViewModel, modifier: Modifier = Modifier) {
    // Only the current language is observed, so other state changes don't recompose here.
    val languageFlow = remember {
        // The flow is created once, since remember has no keys. distinctUntilChanged drops
        // emissions where only other fields changed, so a cart or table update never reaches this
        // scope.
        viewModel.uiState.map { it.currentLanguage }.distinctUntilChanged()
    }
    // The initial value is taken from the current state, so the first frame already uses the real
    // language instead of waiting for the first emission.
    val language by languageFlow.collectAsState(viewModel.uiState.value.currentLanguage)
    
    // Right-to-left only when the language string equals "Arabic" exactly. "Bengali" and every
    // other value stay left-to-right.
    CompositionLocalProvider(
        LocalAppLanguage provides language,
        LocalLayoutDirection provides if (language == "Arabic") LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        ProvideScreenInfo {
            // DashboardContent reads LocalScreenInfo, so it has to stay inside ProvideScreenInfo.
            DashboardContent(viewModel, modifier)
        }
    }
}

/**
 * The Dashboard tab: the till (tables, menu, bill) with its keyboard shortcuts and dialogs. The
 * app shell around it (header, banners, bottom bar, other tabs) is desktop/App.
 */
@Composable
private fun DashboardContent(viewModel: PosViewModel, modifier: Modifier = Modifier) {
    // Kept as a State too: the key handler reads the latest value when a key arrives.
    val uiStateHolder = viewModel.uiState.collectAsState()
    // A delegate over the same State as uiStateHolder, used for reads during composition.
    // handleShortcut receives the holder itself so that it reads the value current when the key
    // arrives.
    val uiState by uiStateHolder
    // Tables visible to this terminal, refreshed when the table list or the branch changes.
    val myTablesStable = remember(uiState.tables, uiState.branchId) { uiState.myTables }
    // Bill amount shown under each occupied table card.
    val tableAmounts = remember(
        uiState.tables, uiState.tableOrders, uiState.activeCart,
        uiState.ordersList, uiState.selectedTable, uiState.branchId
    ) {
        // Only OCCUPIED tables get an entry, keyed by table id. Available tables have no key in
        // the map, so panels find no amount for them.
        myTablesStable.filter { it.status == TableStatus.OCCUPIED }
            .associate { it.id to uiState.tableBillAmount(it) }
    }

    // The holders the key handler writes are kept as MutableState; the rest of this function
    // reads them through the delegates.
    val customerDialogHolder = remember { mutableStateOf(false) }
    // The holder goes to handleShortcut so that F10 can open the customer dialog when
    // quickDuePayment returns false. The delegate serves the composable code.
    var isCustomerDialogOpen by customerDialogHolder
    var isQuickCustomerOpen by remember { mutableStateOf(false) }
    // Set when the strip's customer button opens the dialog, so it opens on that customer's
    // profile. Every close path resets it to null, so opening with F10 later starts without a
    // profile.
    var customerProfileId by remember { mutableStateOf<String?>(null) }
    var isTableDialogOpen by remember { mutableStateOf(false) }
    var isTransferDialogOpen by remember { mutableStateOf(false) }
    /** "Bills order" dialog: parked bills, other open tables and open kitchen orders. */
    var isPendingBillsOpen by remember { mutableStateOf(false) }
    // Feeds both the strip's pending count and the Bills order dialog, so the two always show the
    // same list.
    val openKitchenOrders = remember(uiState.ordersList, uiState.activeEditingOrderId, uiState.branchId) {
        uiState.openKitchenOrders
    }
    val shortcutHelpHolder = remember { mutableStateOf(false) }
    var isShortcutHelpOpen by shortcutHelpHolder
    // Table number keyed in digit by digit on the till (shown in TableEntryBadge).
    val tableEntryHolder = remember { mutableStateOf("") }
    // Read-only here. Only handleShortcut and openTableFromEntry change it, through the holder. An
    // empty string means no entry is in progress and hides the badge.
    val tableEntry by tableEntryHolder

    val searchFocusedHolder = remember { mutableStateOf(false) }
    var searchFocused by searchFocusedHolder
    val billFieldHolder = remember { mutableStateOf(false) }
    var billFieldFocused by billFieldHolder
    val customerFieldHolder = remember { mutableStateOf(false) }
    var customerFieldFocused by customerFieldHolder
    // Set by handleShortcut after Enter opens a table. Cleared by the Row's preview handler when
    // the matching Enter key-up arrives.
    val swallowEnterUpHolder = remember { mutableStateOf(false) }
    var swallowEnterUp by swallowEnterUpHolder
    // Used only by swallowTypedAfterHandled. It is true between a handled key-down in the search
    // field and the typed-character event that follows it.
    val swallowTypedHolder = remember { mutableStateOf(false) }
    // Counts the times the till lost the keyboard, so the effect below takes it back.
    val tillFocusLost = remember { mutableStateOf(0) }
    val rootFocus = remember { FocusRequester() }

    val searchFocus = remember { FocusRequester() }
    // Passed to handleShortcut, which returns false for every key while this is true. It is also a
    // key of the focus effect below, so closing the last counted dialog re-runs that effect.
    val anyDialogOpen = isCustomerDialogOpen || isQuickCustomerOpen || isTableDialogOpen || isShortcutHelpOpen ||
        uiState.isDiscountDialogOpen || uiState.isSplitBillDialogOpen || uiState.isHoldOrderDialogOpen || uiState.isPaymentDialogOpen ||
        uiState.isInvoicePreviewDialogOpen || uiState.pendingWhatsappBill != null || uiState.paymentEntry != null

    // The till's keyboard shortcuts (handleShortcut), also used by the menu search field.
    fun handleShortcutKey(event: KeyEvent): Boolean = handleShortcut(
        anyDialogOpen, viewModel, uiStateHolder, billFieldHolder, customerFieldHolder, tableEntryHolder,
        customerDialogHolder, shortcutHelpHolder, searchFocusedHolder, swallowEnterUpHolder, searchFocus, event,
    )

    // Holds either the full-page table map or the three-panel row, with the table-number badge
    // drawn on top of both.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        val screen = LocalScreenInfo.current
        val narrow = screen.isNarrow
        // Give the keyboard focus back to the till once every dialog is closed.
        LaunchedEffect(anyDialogOpen, tillFocusLost.value) {
            // The focus is not moved while the search field has it, so typing in the search is not
            // interrupted. runCatching covers the case where rootFocus is attached to nothing, for
            // example while the full-page map replaces the Row, because requestFocus throws then.
            if (!anyDialogOpen && !searchFocused) runCatching { rootFocus.requestFocus() }
        }
        // Full-page table map, shown while no table is selected.
        var tablesFull by remember(uiState.tablesFullPage) {
            // Re-created when the full-page setting changes. Example: with the setting on and no
            // table selected it starts true; with a table already selected it starts false.
            mutableStateOf(uiState.tablesFullPage && uiState.selectedTable == null)
        }
        // Remembers the last selection seen, so the effect only leaves the map when the id changes
        // to a different non-null table. Clearing the selection does not reopen the map.
        var prevTableId by remember { mutableStateOf(uiState.selectedTable?.id) }
        LaunchedEffect(uiState.selectedTable?.id) {
            val selectedTableId = uiState.selectedTable?.id
            // Picking a table leaves the full-page table map.
            if (selectedTableId != null && selectedTableId != prevTableId) tablesFull = false
            // Updated after the comparison, so the next change is measured against this selection.
            prevTableId = selectedTableId
        }
        // The map's own table pick also sets tablesFull to false directly, without waiting for the
        // effect.
        if (tablesFull) {
            LeftTablePanel(
                allTables = myTablesStable,
                selectedTable = uiState.selectedTable,
                onTableSelect = {
                    viewModel.selectTable(it)
                    tablesFull = false
                },
                modifier = Modifier.fillMaxSize(),
                currentLanguage = uiState.currentLanguage,
                onShowShortcuts = { isShortcutHelpOpen = true },
                fullPage = true,
                tableAmounts = tableAmounts,
                onFullPageToggle = { tablesFull = false }
            )
        }
        if (!tablesFull) {
            // Three responsive panels: tables, menu and bill.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .onPreviewKeyEvent { event ->
                        // The Enter release after a handled Enter is swallowed so it
                        // can't trigger the focused button.
                        if (swallowEnterUp && event.type == KeyEventType.KeyUp &&
                            (event.key == Key.Enter || event.key == Key.NumPadEnter)
                        ) {
                            swallowEnterUp = false
                            // Returning true consumes only this key-up. The flag goes back to
                            // false, so later Enter releases pass through.
                            return@onPreviewKeyEvent true
                        }
                        // Seen before any focused field, so function keys work there too;
                        // handleShortcut leaves the other keys to a focused field.
                        swallowTypedAfterHandled(swallowTypedHolder, searchFocused, event) { handleShortcutKey(event) }
                    }
                    // A clicked button that then goes away (Return 1, Undo return, a line's bin)
                    // takes the keyboard with it; the effect above gives it back to the till.
                    .onFocusChanged { if (!it.hasFocus) tillFocusLost.value++ }
                    .focusRequester(rootFocus)
                    .focusable()
            ) {
                // Compact strip for narrow screens that are not very narrow, at 128 dp below 900
                // dp of width and 150 dp otherwise. Its fixed width is taken first, and the menu
                // and bill weights of 0.58 and 0.42 share what is left.
                if (uiState.tablesOnDashboard && narrow && !screen.isVeryNarrow) {
                    CompactTablePanel(
                        allTables = myTablesStable,
                        selectedTable = uiState.selectedTable,
                        onTableSelect = { viewModel.selectTable(it) },
                        modifier = Modifier
                            .width(if (screen.widthDp < 900) 128.dp else 150.dp)
                            .fillMaxHeight(),
                        currentLanguage = uiState.currentLanguage,
                        onShowShortcuts = { isShortcutHelpOpen = true },
                        tableAmounts = tableAmounts
                    )
                }
                // Left column: table map, hidden when tables-on-dashboard is disabled in Settings.
                if (uiState.tablesOnDashboard && !narrow) {
                    // The wide layout splits the row by weight: 0.25 for tables, 0.45 for the menu
                    // and 0.3 for the bill, summing to 1. Its toggle switches to the full-page
                    // map.
                    LeftTablePanel(
                        allTables = myTablesStable,
                        selectedTable = uiState.selectedTable,
                        onTableSelect = { table -> viewModel.selectTable(table) },
                        modifier = Modifier.weight(0.25f).fillMaxHeight(),
                        currentLanguage = uiState.currentLanguage,
                        onShowShortcuts = { isShortcutHelpOpen = true },
                        tableAmounts = tableAmounts,
                        onFullPageToggle = { tablesFull = true }
                    )
                }

                // Center Grid
                CenterMenuPanel(
                    categories = uiState.categories,
                    selectedCategoryId = uiState.selectedCategoryId,
                    menuItems = uiState.filteredMenuItems,
                    searchQuery = uiState.searchQuery,
                    activeFilter = uiState.selectedFilter,
                    onCategorySelect = { viewModel.selectCategory(it) },
                    onFilterSelect = { viewModel.selectFilter(it) },
                    onSearchUpdate = { viewModel.setSearchQuery(it) },
                    onItemClick = { item -> viewModel.addToCart(item) },
                    modifier = Modifier.weight(if (narrow) 0.58f else 0.45f).fillMaxHeight(),
                    currentLanguage = uiState.currentLanguage,
                    itemImages = uiState.itemImages,
                    searchFocusRequester = searchFocus,
                    onSearchFocusChange = { searchFocused = it },
                    onSearchKey = { handleShortcutKey(it) },
                    activeItemDiscounts = uiState.activeItemDiscounts,
                    onShowTables = if (uiState.tablesFullPage) { { tablesFull = true } } else null
                )

                // Right column: Order Billing details
                Column(modifier = Modifier.weight(if (narrow) 0.42f else 0.3f).fillMaxHeight()) {
                    // The strip is left out when all four of its buttons are hidden.
                    if (!uiState.hiddenPayButtons.containsAll(setOf("customer", "nextbill", "pending", "clearbill"))) {
                        // pendingCount adds parked bills, other open tables and open kitchen
                        // orders. Example: 2 + 1 + 3 = 6. Opening from the customer button records
                        // the selected customer so the dialog starts on that profile.
                        BillActionStrip(
                            customer = uiState.customers.firstOrNull { it.id == uiState.selectedCustomerId },
                            onCustomerClick = {
                                customerProfileId = uiState.selectedCustomerId
                                isCustomerDialogOpen = true
                            },
                            onClearCustomer = { viewModel.selectCustomer(null) },
                            onNextBill = { viewModel.nextBill() },
                            onPendingBills = { isPendingBillsOpen = true },
                            pendingCount = uiState.parkedBills.size + uiState.otherOpenTables.size +
                                openKitchenOrders.size,
                            onClearBill = { viewModel.clearActiveCart() },
                            currentLanguage = uiState.currentLanguage,
                            customers = uiState.customers,
                            onSelectCustomer = { viewModel.selectCustomer(it) },
                            onAddCustomer = { n, p -> viewModel.addCustomer(n, p) },
                            onCustomerFocusChange = { customerFieldFocused = it },
                            hiddenPayButtons = uiState.hiddenPayButtons
                        )
                    }
                    // Recomputed only when the orders or customers change, not on every cart edit.
                    val carHistory = remember(uiState.ordersList, uiState.customers) {
                        carHistoryOf(uiState.ordersList, uiState.customers)
                    }
                    // Actions the staff member has no permission for are passed as null.
                    // onChangeTable opens the table dialog only when there is no side table panel
                    // (narrow, or tables hidden). onDuePayment opens the customer dialog when
                    // quickDuePayment returns false, the same rule F10 follows.
                    RightBillingPanel(
                        selectedTable = uiState.selectedTable,
                        cartItems = uiState.activeCart,
                        subtotal = uiState.subtotal,
                        taxPercentage = uiState.taxPercentage,
                        taxAmount = uiState.taxAmount,
                        discountAmount = uiState.calculatedDiscount,
                        grandTotal = uiState.grandTotal,
                        onQuantityChange = { item, delta -> viewModel.updateCartQuantity(item, delta) },
                        onRemoveItem = { viewModel.removeFromCart(it) },
                        onSendKot = { viewModel.createActiveKotOrder() },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        onQuickCash = { viewModel.quickCashPayment() },
                        onQuickCard = { viewModel.quickCardPayment() },
                        onQuickOnline = { viewModel.quickOnlinePayment() },
                        onCashNoBill = if (uiState.perms.cashNoBill) { { viewModel.quickCashPaymentNoBill() } } else null,
                        onOpenDrawer = if (uiState.perms.openDrawer) { { viewModel.openCashDrawer() } } else null,
                        onPrintCheck = if (uiState.perms.quickPay) { { viewModel.printCheckBill() } } else null,
                        quickPayEnabled = uiState.perms.quickPay,
                        currentLanguage = uiState.currentLanguage,
                        onDiscount = { viewModel.openDiscountDialog() },
                        onSplitBill = { viewModel.openSplitBillDialog() },
                        onHold = { viewModel.holdCurrentOrder() },
                        onPay = { viewModel.openPaymentDialog() },
                        onItemNote = { item, note -> viewModel.updateCartItemNotes(item, note) },
                        onItemPrice = { item, price, toMenu -> viewModel.updateCartItemPrice(item, price, toMenu) },
                        onChangeTable = {
                            if (narrow || !uiState.tablesOnDashboard) isTableDialogOpen = true
                        },
                        onTransferTable = { isTransferDialogOpen = true },
                        sentUnitsOf = { viewModel.sentUnitsOf(it) },
                        returnableUnitsOf = { viewModel.returnableUnitsOf(it) },
                        canUndoReturn = { viewModel.canUndoReturn(it) },
                        onReturnItem = { item, n -> viewModel.returnItem(item, n) },
                        staffName = uiState.activeStaff.name,
                        carDelivery = uiState.isCarDelivery,
                        carNumber = uiState.carNumber,
                        carMobile = uiState.carMobile,
                        onCarDeliveryChange = { active, car, mobile -> viewModel.setCarDelivery(active, car, mobile) },
                        showQuickButtons = !screen.isVeryNarrow,
                        quickNotes = uiState.quickNotes,
                        onQuickNotesChange = if (uiState.perms.editQuickNotes) { { viewModel.setQuickNotes(it) } } else null,
                        onDuePayment = if (uiState.perms.cashNoBill) {
                            { if (!viewModel.quickDuePayment()) isCustomerDialogOpen = true }
                        } else null,
                        whatsappBillEnabled = uiState.whatsappBillEnabled,
                        onToggleWhatsapp = if (uiState.perms.quickPay) { { viewModel.toggleWhatsappBill() } } else null,
                        hiddenPayButtons = uiState.hiddenPayButtons,
                        onFieldFocusChange = { billFieldFocused = it },
                        carHistory = carHistory
                    )
                }
            }
        }
        // Table number being keyed in on the dashboard.
        if (tableEntry.isNotEmpty()) {
            // Drawn last in the Box, so it sits on top of whichever layout is showing, 16 dp from
            // the top centre.
            TableEntryBadge(tableEntry, Modifier.align(Alignment.TopCenter).padding(top = 16.dp))
        }
    }

    // Dialogs
    if (isShortcutHelpOpen) {
        // Opened by F12 or by the panels' shortcuts button.
        ShortcutHelpDialog(onDismiss = { isShortcutHelpOpen = false })
    }

    // Picking a table selects it and closes the dialog in one step. Dismissing leaves the current
    // table unchanged.
    if (isTableDialogOpen) {
        TableSelectionDialog(
            tables = myTablesStable,
            selectedTableId = uiState.selectedTable?.id,
            currentLanguage = uiState.currentLanguage,
            onSelect = {
                viewModel.selectTable(it)
                isTableDialogOpen = false
            },
            onDismiss = { isTableDialogOpen = false }
        )
    }

    // Only AVAILABLE tables are offered as a target. The source table is captured at composition;
    // if it is null, picking a table just closes the dialog without a transfer.
    if (isTransferDialogOpen) {
        val from = uiState.selectedTable
        TableSelectionDialog(
            tables = uiState.myTables.filter { it.status == TableStatus.AVAILABLE },
            selectedTableId = null,
            currentLanguage = uiState.currentLanguage,
            onSelect = { to -> from?.let { viewModel.transferTable(it, to) }; isTransferDialogOpen = false },
            onDismiss = { isTransferDialogOpen = false }
        )
    }

    // Opening a parked bill, a table or an order closes the dialog. Discarding a parked bill keeps
    // it open, so several can be discarded in a row.
    if (isPendingBillsOpen) {
        PendingBillsDialog(
            parked = uiState.parkedBills,
            tables = uiState.otherOpenTables,
            onOpenParked = { viewModel.resumeParkedBill(it.id); isPendingBillsOpen = false },
            onDiscardParked = { viewModel.discardParkedBill(it.id) },
            onOpenTable = { viewModel.selectTable(it); isPendingBillsOpen = false },
            onDismiss = { isPendingBillsOpen = false },
            orders = openKitchenOrders,
            onOpenOrder = { viewModel.openPendingOrder(it); isPendingBillsOpen = false }
        )
    }

    // More details swaps this dialog for the full customer dialog in one click handler.
    if (isQuickCustomerOpen) {
        QuickCustomerDialog(
            viewModel = viewModel,
            customers = uiState.customers,
            selectedCustomerId = uiState.selectedCustomerId,
            onMoreDetails = { isQuickCustomerOpen = false; isCustomerDialogOpen = true },
            onDismiss = { isQuickCustomerOpen = false }
        )
    }

    // Both close paths reset customerProfileId to null, which keeps the F10 case from reopening on
    // an old profile.
    if (isCustomerDialogOpen) {
        CustomerDialog(
            viewModel = viewModel,
            customers = uiState.customers,
            ordersList = uiState.ordersList,
            selectedCustomerId = uiState.selectedCustomerId,
            onSelect = {
                viewModel.selectCustomer(it.id)
                isCustomerDialogOpen = false
                customerProfileId = null
            },
            onDismiss = { isCustomerDialogOpen = false; customerProfileId = null },
            profileCustomerId = customerProfileId
        )
    }

    // This and the dialogs below are opened and closed through view-model flags, not local state,
    // so the view model decides when they show.
    if (uiState.isDiscountDialogOpen) {
        DiscountDialog(
            subtotal = uiState.subtotal,
            onDismiss = { viewModel.closeDiscountDialog() },
            onApply = { flat, perc -> viewModel.applyDiscount(flat, perc) }
        )
    }

    if (uiState.isSplitBillDialogOpen) {
        SplitBillDialog(
            grandTotal = uiState.grandTotal,
            onDismiss = { viewModel.closeSplitBillDialog() }
        )
    }

    // Payment popup: gather how the customer is paying (cash + card split) before finalizing.
    uiState.paymentEntry?.let { req ->
        PaymentEntryDialog(
            grandTotal = uiState.grandTotal,
            startWithCard = req.startWithCard,
            printBill = req.printBill,
            onDismiss = { viewModel.closePaymentEntry() },
            onConfirm = { cash, card -> viewModel.confirmPaymentEntry(cash, card) }
        )
    }

    // Resuming is left entirely to the view model; this composable does not close the dialog
    // itself.
    if (uiState.isHoldOrderDialogOpen) {
        HoldOrderDialog(
            heldOrders = uiState.heldOrders,
            onDismiss = { viewModel.closeHoldOrderDialog() },
            onResume = { viewModel.resumeHeldOrder(it) }
        )
    }

    // completePayment receives the method and the tendered amount chosen in the dialog.
    if (uiState.isPaymentDialogOpen) {
        PaymentDialog(
            grandTotal = uiState.grandTotal,
            onDismiss = { viewModel.closePaymentDialog() },
            onCheckout = { method, tendered -> viewModel.completePayment(method, tendered) }
        )
    }

    // WhatsApp send-to: the number is normalised with the branch country code and the
    // bill is opened in WhatsApp.
    uiState.pendingWhatsappBill?.let { bill ->
        var phone by remember(bill) { mutableStateOf("") }
        // The typed number is remembered per bill, so a new pending bill starts with an empty
        // field. Send needs at least six digit characters. Example: "12 34-56" has six and enables
        // it. If WhatsApp cannot be opened, a snackbar is shown and the dialog stays open.
        AlertDialog(
            onDismissRequest = { viewModel.dismissWhatsappBill() },
            confirmButton = {
                Button(
                    onClick = {
                        val digits = WhatsApp.normalizePhone(phone, uiState.whatsappCountryCode)
                        if (WhatsApp.open(digits, bill)) viewModel.dismissWhatsappBill()
                        else viewModel.showSnackBar("Could not open WhatsApp on this device.")
                    },
                    enabled = phone.count { it.isDigit() } >= 6
                ) { Text("Send") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissWhatsappBill() }) { Text("Cancel") }
            },
            title = { Text("Send receipt via WhatsApp") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the same country code that normalizePhone receives on Send.
                    Text(
                        "Enter the customer's WhatsApp number. Country code +${uiState.whatsappCountryCode} is added automatically.",
                        fontSize = 12.sp
                    )
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("WhatsApp number") },
                        singleLine = true
                    )
                }
            }
        )
    }

    // Print runs first, then the snackbar, then the preview closes, all in one click.
    if (uiState.isInvoicePreviewDialogOpen) {
        InvoicePreviewDialog(
            restaurantName = uiState.invoiceName,
            arabicName = uiState.invoiceNameAr,
            branchName = uiState.invoiceBranchLine,
            contactPhone = uiState.invoicePhone,
            vatId = uiState.vatId,
            orderId = viewModel.previewOrderNo,
            selectedTable = uiState.selectedTable,
            activeCart = uiState.activeCart,
            subtotal = uiState.subtotal,
            taxPercentage = uiState.taxPercentage,
            taxAmount = uiState.taxAmount,
            discountAmount = uiState.calculatedDiscount,
            grandTotal = uiState.grandTotal,
            onDismiss = { viewModel.closeInvoicePreview() },
            onPrintReceipt = {
                viewModel.printKotAndCashierCopy()
                viewModel.showSnackBar("🖨️ Thermal invoice printed successfully!")
                viewModel.closeInvoicePreview()
            }
        )
    }
}

// Badge that draws a table entry, with its localized table label and an open hint.
@Composable
private fun TableEntryBadge(entry: String, modifier: Modifier = Modifier) {
    // Reads the language from the composition local instead of the state, so it matches the
    // provider set in DashboardScreen.
    val lang = LocalAppLanguage.current
    Row(
        modifier = modifier
            .shadow(elevation = 8.dp, shape = RoundedCornerShape(28.dp))
            .background(PrimaryMaroon, RoundedCornerShape(28.dp))
            .padding(horizontal = 22.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // "Arabic" and "Bengali" have their own label; every other language shows "Table".
        Text(
            if (lang == "Arabic") "طاولة"
            else if (lang == "Bengali") "টেবিল"
            else "Table",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The number sits between the label and the hint, and is larger than both.
        Spacer(Modifier.width(10.dp))
        Text(entry, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(14.dp))
        Text(
            if (lang == "Arabic") "↵ Enter للفتح"
            else if (lang == "Bengali") "↵ Enter চাপুন"
            else "↵ Enter to open",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp
        )
    }
}


/**
 * Shows the shortcut reference in three groups. tr picks the text by exact language name. Some
 * rows use Localization.get, so their wording follows that lookup instead. The list is scrollable
 * through touchVerticalScroll.
 */
@Composable
private fun ShortcutHelpDialog(onDismiss: () -> Unit) {
    val lang = LocalAppLanguage.current
    // LocalAppLanguage holds the language name; any other than "Arabic" or "Bengali" falls back to
    // the English text.
    fun tr(en: String, ar: String, bn: String) = when (lang) { "Arabic" -> ar; "Bengali" -> bn; else -> en }

    // Each group pairs a title with rows, and each row pairs the key label with its description.
    // Rows are shown in list order.
    val groups = listOf(
        tr("Tables", "الطاولات", "টেবিল") to listOf(
            "0–9  ↵" to tr("Type the table number, then Enter (01 ↵ = table 1, 122 ↵ = table 122)", "اكتب رقم الطاولة ثم Enter", "টেবিল নম্বর লিখে Enter (01 ↵ = টেবিল 1)"),
            "Backspace" to tr("Fix the typed number", "تصحيح الرقم", "ভুল নম্বর মুছুন"),
            "Esc" to tr("Cancel", "إلغاء", "বাতিল"),
        ),
        tr("Items", "الأصناف", "আইটেম") to listOf(
            "A–Z" to tr("Type a name to search items", "اكتب الاسم للبحث", "নামের প্রথম অক্ষর লিখলেই আইটেম লিস্ট"),
            "↑ ↓" to tr("Move between the found items", "التنقل بين النتائج", "আইটেম বাছাই করুন"),
            "← →" to tr("Previous / next category", "الفئة السابقة / التالية", "আগের / পরের ক্যাটাগরি"),
            "↵ Enter" to tr("Add the highlighted item to the bill", "إضافة الصنف المحدد", "হাইলাইট করা আইটেম বিলে যোগ"),
            "+  /  −" to tr("Quantity of the last item", "كمية آخر صنف", "শেষ আইটেমের পরিমাণ বাড়ান / কমান"),
            "Numpad +" to tr("Add one more of the last item", "إضافة واحد من آخر صنف", "শেষ আইটেম আরও ১টি"),
            "Numpad −" to tr("Clear the whole bill", "مسح الفاتورة كلها", "পুরো বিল ক্লিয়ার"),
            "Delete" to tr("Remove the last item", "حذف آخر صنف", "শেষ আইটেম মুছুন"),
            "Esc" to tr("Clear the search", "مسح البحث", "সার্চ মুছুন"),
        ),
        tr("Bill & payment", "الفاتورة والدفع", "বিল ও পেমেন্ট") to listOf(
            "F1" to Localization.get("Print KOT", lang),
            "F2" to tr("Cash + print the bill", "نقداً مع طباعة الفاتورة", "ক্যাশ + বিল প্রিন্ট"),
            "F3" to tr("Cash, no bill (sale saved, no paper used)", "نقداً بدون فاتورة (يُحفظ البيع)", "ক্যাশ, বিল ছাড়া (সেল সেভ হবে, কাগজ লাগবে না)"),
            "F4" to Localization.get("Card Pay", lang),
            "F5" to Localization.get("Online Pay", lang),
            "F6" to tr("Open the cash drawer (also opens by itself on every cash sale)", "فتح درج النقد (يُفتح تلقائياً مع كل دفع نقدي)", "ক্যাশ ড্রয়ার খুলুন (প্রতি ক্যাশ পেমেন্টে আপনা থেকেও খুলবে)"),
            "F11" to tr("Print the bill for the customer to check (UNPAID, nothing is counted)", "طباعة الفاتورة للعميل (غير مدفوعة، لا تُحسب)", "কাস্টমারকে দেখানোর বিল প্রিন্ট (পেইড না, হিসাবে যাবে না)"),
            "F8" to tr("Hold order", "تعليق الطلب", "অর্ডার হোল্ড"),
            "F9" to tr("Discount", "خصم", "ডিসকাউন্ট"),
            "F10" to tr("Credit (Due): the bill goes on the customer's account", "آجل: تُسجل الفاتورة على حساب العميل", "বাকি: বিলটা কাস্টমারের খাতায় যাবে"),
            "F7" to tr("On-screen keyboard on / off (touch-screen PC)", "لوحة المفاتيح على الشاشة تشغيل / إيقاف", "স্ক্রিন কিবোর্ড অন / অফ (টাচ স্ক্রিন পিসি)"),
            "F12" to tr("This shortcut list", "قائمة الاختصارات", "এই শর্টকাট লিস্ট"),
        ),
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) {
            // Same language rule as tr: exact "Bengali" or "Arabic", otherwise English.
            Text(if (lang == "Bengali") "বন্ধ করুন" else if (lang == "Arabic") "إغلاق" else "Close") } },
        title = { Text(tr("Keyboard Shortcuts", "اختصارات لوحة المفاتيح", "কিবোর্ড শর্টকাট"),
            fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(modifier = Modifier.touchVerticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each group title is drawn above its rows, with 6 dp of extra top padding to
                // separate the groups.
                for ((title, rows) in groups) {
                    Text(title, color = PrimaryMaroon, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                    for ((keys, what) in rows) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A fixed 96 dp key column keeps the descriptions aligned across all
                            // rows.
                            Box(modifier = Modifier.width(96.dp).padding(end = 10.dp)) {
                                Text(keys,
                                    modifier = Modifier
                                        .background(SurfaceSoft, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                    color = Color(0xFF1E293B),
                                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            Text(what, color = Color(0xFF334155), fontSize = 13.sp)
                        }
                    }
                }
            }
        },
        containerColor = Color.White
    )
}


private fun readLanguage(language: State<String>) = language.value

/**
 * Returns the value at call time. handleShortcut and openTableFromEntry read state through this,
 * so a key always sees the newest PosUiState.
 */
internal fun readUiState(uiState: State<PosUiState>) = uiState.value

private fun readClock(clock: State<String>) = clock.value

private fun readIsCustomerDialogOpen(isCustomerDialogOpen: MutableState<Boolean>) = isCustomerDialogOpen.value

private fun writeIsCustomerDialogOpen(isCustomerDialogOpen: MutableState<Boolean>, value: Boolean) {
    isCustomerDialogOpen.value = value
}

private fun readIsQuickCustomerOpen(isQuickCustomerOpen: MutableState<Boolean>) = isQuickCustomerOpen.value

private fun writeIsQuickCustomerOpen(isQuickCustomerOpen: MutableState<Boolean>, value: Boolean) {
    isQuickCustomerOpen.value = value
}

private fun readCustomerProfileId(customerProfileId: MutableState<String?>) = customerProfileId.value

private fun writeCustomerProfileId(customerProfileId: MutableState<String?>, value: String?) {
    customerProfileId.value = value
}

private fun readIsTableDialogOpen(isTableDialogOpen: MutableState<Boolean>) = isTableDialogOpen.value

private fun writeIsTableDialogOpen(isTableDialogOpen: MutableState<Boolean>, value: Boolean) {
    isTableDialogOpen.value = value
}

private fun readIsTransferDialogOpen(isTransferDialogOpen: MutableState<Boolean>) = isTransferDialogOpen.value

private fun writeIsTransferDialogOpen(isTransferDialogOpen: MutableState<Boolean>, value: Boolean) {
    isTransferDialogOpen.value = value
}

private fun readIsPendingBillsOpen(isPendingBillsOpen: MutableState<Boolean>) = isPendingBillsOpen.value

private fun writeIsPendingBillsOpen(isPendingBillsOpen: MutableState<Boolean>, value: Boolean) {
    isPendingBillsOpen.value = value
}

private fun readIsShortcutHelpOpen(isShortcutHelpOpen: MutableState<Boolean>) = isShortcutHelpOpen.value

private fun writeIsShortcutHelpOpen(isShortcutHelpOpen: MutableState<Boolean>, value: Boolean) {
    isShortcutHelpOpen.value = value
}

/**
 * Read by handleShortcut before every decision on the entry, so each step sees the digits written
 * by the previous key.
 */
internal fun readTableEntry(tableEntry: MutableState<String>) = tableEntry.value

private fun writeTableEntry(tableEntry: MutableState<String>, value: String) {
    tableEntry.value = value
}

internal fun readSearchFocused(searchFocused: MutableState<Boolean>) = searchFocused.value

private fun writeSearchFocused(searchFocused: MutableState<Boolean>, value: Boolean) {
    searchFocused.value = value
}

private fun readBillFieldFocused(billFieldFocused: MutableState<Boolean>) = billFieldFocused.value

private fun writeBillFieldFocused(billFieldFocused: MutableState<Boolean>, value: Boolean) {
    billFieldFocused.value = value
}

private fun readCustomerFieldFocused(customerFieldFocused: MutableState<Boolean>) = customerFieldFocused.value

private fun writeCustomerFieldFocused(customerFieldFocused: MutableState<Boolean>, value: Boolean) {
    customerFieldFocused.value = value
}

internal fun readSwallowEnterUp(swallowEnterUp: MutableState<Boolean>) = swallowEnterUp.value

internal fun writeSwallowEnterUp(swallowEnterUp: MutableState<Boolean>, value: Boolean) {
    swallowEnterUp.value = value
}

/**
 * Runs the till's [handle] on a key event and swallows the typed character that follows a key-down
 * it handled while the search had the focus: only the key-down is consumed, and its character would
 * still reach the search, e.g. the digits of a table number or numpad + and -. A letter typed
 * elsewhere moves the focus to the search, and its character still goes there.
 */
internal fun swallowTypedAfterHandled(swallowTyped: MutableState<Boolean>, searchFocused: Boolean, event: KeyEvent, handle: () -> Boolean): Boolean {
    // The typed-character event comes with type Unknown. It is consumed if the flag is set and the
    // flag is cleared either way. Example: the search is focused, key-down "5" is handled as table
    // entry and sets the flag, so the following character event is consumed and "5" never reaches
    // the search.
    if (event.type == KeyEventType.Unknown) return swallowTyped.value.also { swallowTyped.value = false }
    // Only a key-down sets or clears the flag, and only when the search has focus and handle()
    // consumed the key. Key-ups leave the flag as it is.
    return handle().also { if (event.type == KeyEventType.KeyDown) swallowTyped.value = it && searchFocused }
}

/**
 * Turns the typed digits into a table and selects it, or shows a "not found" snackbar.
 */
internal fun openTableFromEntry(
    viewModel: PosViewModel,
    tableEntry: MutableState<String>,
    uiState: State<PosUiState>
) {
    // Leading zeros drop out, so "01" gives 1. With at most six digits from handleShortcut, the
    // number fits in an Int.
    val number = readTableEntry(tableEntry).toIntOrNull()
    // The entry is cleared before matching, so the badge disappears whether or not a table is
    // found.
    writeTableEntry(tableEntry, "")
    if (number == null) return
    // Match by configured table number, else by the digits in the table name (e.g. "Table 32" → 32)
    val match = readUiState(uiState).myTables.firstOrNull { it.number == number }
        ?: readUiState(uiState).myTables.firstOrNull {
            // A name with no digits becomes "" and converts to null, so it never matches. Example:
            // "Table 32" becomes "32", which matches entry 32. The first match in myTables wins.
            it.name.filter { c -> c.isDigit() }.toIntOrNull() == number
        }
    if (match != null) viewModel.selectTable(match)
    else viewModel.showSnackBar("Table $number not found")
}


// Dashboard keyboard handling: function-key shortcuts, numpad cart edits, category stepping,
// table-number entry and type-to-search. Returns true when the key event is consumed.
// While the bill or customer field has focus, only keys in shortcutFunctionKeys are handled.
internal fun handleShortcut(
    anyDialogOpen: Boolean,
    viewModel: PosViewModel,
    uiState: State<PosUiState>,
    billFieldFocused: MutableState<Boolean>,
    customerFieldFocused: MutableState<Boolean>,
    tableEntry: MutableState<String>,
    isCustomerDialogOpen: MutableState<Boolean>,
    isShortcutHelpOpen: MutableState<Boolean>,
    searchFocused: MutableState<Boolean>,
    swallowEnterUp: MutableState<Boolean>,
    searchFocus: FocusRequester,
    event: KeyEvent
): Boolean {
    // Key-ups and typed-character events are never shortcuts. The Enter key-up and typed
    // characters are handled by the callers.
    if (event.type != KeyEventType.KeyDown) return false
    val state = readUiState(uiState)
    // Nothing is handled on other tabs or while a counted dialog is open, so those keys reach the
    // dialog.
    if (state.activeTab != NavTab.DASHBOARD || anyDialogOpen) return false
    // In the bill or customer field, only the F-keys in shortcutFunctionKeys fall through. Any
    // other key cancels a table entry in progress and goes to the field.
    if (readBillFieldFocused(billFieldFocused) || readCustomerFieldFocused(customerFieldFocused)) {
        if (event.key !in shortcutFunctionKeys) {
            writeTableEntry(tableEntry, "")
            return false
        }
    }

    // Each F-key branch returns true even when its button is hidden, so a hidden action's key is
    // still consumed and does nothing. Keys not listed here fall through to the checks below.
    when (event.key) {
        Key.F1 -> { if ("kot" !in state.hiddenPayButtons) viewModel.createActiveKotOrder(); return true }
        Key.F2 -> { if ("cash" !in state.hiddenPayButtons) viewModel.quickCashPayment(); return true }
        Key.F3 -> { if ("cashnobill" !in state.hiddenPayButtons) viewModel.quickCashPaymentNoBill(); return true }
        Key.F4 -> { if ("card" !in state.hiddenPayButtons) viewModel.quickCardPayment(); return true }
        Key.F5 -> { if ("online" !in state.hiddenPayButtons) viewModel.quickOnlinePayment(); return true }
        Key.F6 -> { if ("drawer" !in state.hiddenPayButtons) viewModel.openCashDrawer(); return true }
        Key.F8 -> { viewModel.holdCurrentOrder(); return true }
        Key.F9 -> { viewModel.openDiscountDialog(); return true }
        Key.F11 -> { if ("bill" !in state.hiddenPayButtons) viewModel.printCheckBill(); return true }
        // With "due" not hidden, a false result from quickDuePayment opens the customer dialog,
        // which tells the cashier to pick the customer the credit goes to.
        Key.F10 -> { if ("due" !in state.hiddenPayButtons && !viewModel.quickDuePayment()) writeIsCustomerDialogOpen(isCustomerDialogOpen, true); return true }
        Key.F12 -> { writeIsShortcutHelpOpen(isShortcutHelpOpen, true); return true }
        // Adds one more of the last cart line. An empty cart leaves it unchanged, but the key is
        // still consumed.
        Key.NumPadAdd -> { state.activeCart.lastOrNull()?.let { viewModel.updateCartQuantity(it, 1) }; return true }
        // Clears the whole bill with no confirmation step in this code.
        Key.NumPadSubtract -> { viewModel.clearActiveCart(); return true }
        Key.DirectionLeft, Key.DirectionRight -> {
            // When the search field holds text, the arrows are left to the field for caret
            // movement. Otherwise they step categories, +1 for right and -1 for left.
            if (readSearchFocused(searchFocused) && state.searchQuery.isNotEmpty()) return false
            viewModel.stepCategory(if (event.key == Key.DirectionRight) 1 else -1)
            return true
        }
    }
    // Placed after the F-key branches, so Ctrl+F2 still pays. A digit or letter with a modifier
    // goes on as a normal key.
    if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) return false
    // Enter, Backspace and Esc only act on the entry while one is in progress. Otherwise they fall
    // through to the search and cart handling below.
    if (readTableEntry(tableEntry).isNotEmpty()) {
        when (event.key) {
            Key.Enter, Key.NumPadEnter -> {
                openTableFromEntry(viewModel, tableEntry, uiState)
                // Set after the table opens, so the Row's preview handler eats the coming Enter
                // key-up.
                writeSwallowEnterUp(swallowEnterUp, true)
                return true
            }
            Key.Backspace -> {
                // Removes the last digit. Example: "12" becomes "1", and "1" becomes "", which
                // hides the badge.
                writeTableEntry(tableEntry, readTableEntry(tableEntry).dropLast(1))
                return true
            }
            Key.Escape -> {
                // Esc cancels the entry without opening anything.
                writeTableEntry(tableEntry, "")
                return true
            }
        }
    }
    // The key's code point as a Char, used for the digit, letter and +/- checks below.
    val ch = event.utf16CodePoint.toChar()
    // A digit starts or continues the entry unless the search is focused and already has text.
    // Example: with "a" in the focused search, "2" goes to the search; with an empty search, "2"
    // starts a table entry.
    if (ch in '0'..'9' && (
            readTableEntry(tableEntry).isNotEmpty() ||
            !readSearchFocused(searchFocused) ||
            state.searchQuery.isEmpty()
        )
    ) {
        // At most six digits are kept. A seventh is consumed but dropped.
        if (readTableEntry(tableEntry).length < 6) writeTableEntry(tableEntry, readTableEntry(tableEntry) + ch)
        return true
    }
    // From here on, a focused search field keeps its keys: letters, +, - and Delete.
    if (readSearchFocused(searchFocused)) return false
    val lastItem = state.activeCart.lastOrNull()
    return when {
        // The letter is appended to the query and the focus moves to the search, so typing
        // anywhere on the till starts a search.
        ch.isLetter() -> {
            viewModel.setSearchQuery(state.searchQuery + ch)
            runCatching { searchFocus.requestFocus() }
            true
        }
        // Steps the last cart line up by one, or does nothing on an empty cart. The key is
        // consumed in both cases.
        ch == '+' || event.key == Key.NumPadAdd -> {
            lastItem?.let { viewModel.updateCartQuantity(it, 1) }
            true
        }
        // Steps the last cart line down by one. What happens at quantity 1 is decided by
        // updateCartQuantity.
        ch == '-' || event.key == Key.NumPadSubtract -> {
            lastItem?.let { viewModel.updateCartQuantity(it, -1) }
            true
        }
        // Removes the last cart line. The key is consumed even when the cart is empty.
        event.key == Key.Delete -> {
            lastItem?.let { viewModel.removeFromCart(it) }
            true
        }
        // Esc clears a non-empty query. With an empty query it returns false and passes on.
        event.key == Key.Escape && state.searchQuery.isNotEmpty() -> {
            viewModel.setSearchQuery("")
            true
        }
        else -> false
    }
}

