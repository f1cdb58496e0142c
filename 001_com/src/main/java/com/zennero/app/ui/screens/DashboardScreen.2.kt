package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.StaffRole
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.components.BillActionStrip
import com.zennero.app.ui.components.BottomNavBar
import com.zennero.app.ui.components.CallAlertBanner
import com.zennero.app.ui.components.CenterMenuPanel
import com.zennero.app.ui.components.CompactTablePanel
import com.zennero.app.ui.components.CustomerDialog
import com.zennero.app.ui.components.DiscountDialog
import com.zennero.app.ui.components.EmojiSupport
import com.zennero.app.ui.components.HoldOrderDialog
import com.zennero.app.ui.components.InvoicePreviewDialog
import com.zennero.app.ui.components.LeftTablePanel
import com.zennero.app.ui.components.LicenseBanner
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.LogoWatermark
import com.zennero.app.ui.components.MyAccountDialog
import com.zennero.app.ui.components.PaymentDialog
import com.zennero.app.ui.components.PaymentEntryDialog
import com.zennero.app.ui.components.PendingBillsDialog
import com.zennero.app.ui.components.PendingOrdersBanner
import com.zennero.app.ui.components.PlansDialog
import com.zennero.app.ui.components.QuickCustomerDialog
import com.zennero.app.ui.components.ReadyOrdersBanner
import com.zennero.app.ui.components.RightBillingPanel
import com.zennero.app.ui.components.SplitBillDialog
import com.zennero.app.ui.components.TableRequestsOverlay
import com.zennero.app.ui.components.TableSelectionDialog
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.TopHeaderBar
import com.zennero.app.ui.components.UpdateBanner
import com.zennero.app.ui.components.carHistoryOf
import com.zennero.app.viewmodel.PosViewModel

@Composable
private fun DashboardContent(viewModel: PosViewModel, modifier: Modifier = Modifier) {
    val uiState by viewModel.uiState.collectAsState()
    // Tables visible to this terminal, refreshed when the table list or the branch changes.
    val myTablesStable = remember(uiState.tables, uiState.branchId) { uiState.myTables }
    // Bill amount shown under each occupied table card.
    val tableAmounts = remember(
        uiState.tables, uiState.tableOrders, uiState.activeCart,
        uiState.ordersList, uiState.selectedTable, uiState.branchId
    ) {
        // Only occupied tables get an amount; other tables have no entry in the map. The keys
        // include cart, orders and selection, so the amounts follow edits to the active bill.
        myTablesStable.filter { it.status == TableStatus.OCCUPIED }
            .associate { it.id to uiState.tableBillAmount(it) }
    }
    val clock by viewModel.clock.collectAsState()

    val snackbarHostState = remember { SnackbarHostState() }
    var isCustomerDialogOpen by remember { mutableStateOf(false) }
    var isQuickCustomerOpen by remember { mutableStateOf(false) }
    // Set when the strip's customer button opens the dialog, so it opens on that customer's
    // profile. Every close path resets it to null, so opening with F3 later starts without a
    // profile.
    var customerProfileId by remember { mutableStateOf<String?>(null) }
    var isTableDialogOpen by remember { mutableStateOf(false) }
    var isTransferDialogOpen by remember { mutableStateOf(false) }
    /** "Bills order" dialog: parked bills, other open tables and open kitchen orders. */
    var isPendingBillsOpen by remember { mutableStateOf(false) }
    // Recomputed when orders, the order being edited or the branch change. It feeds both the
    // pending count on the strip and the pending-bills dialog.
    val openKitchenOrders = remember(uiState.ordersList, uiState.activeEditingOrderId, uiState.branchId) {
        uiState.openKitchenOrders
    }
    var isShortcutHelpOpen by remember { mutableStateOf(false) }
    // Table number keyed in digit by digit on the till (shown in TableEntryBadge).
    var tableEntry by remember { mutableStateOf("") }

    // These three flags are set by the children's focus callbacks. While any of them is true,
    // digits, Backspace and Enter belong to that text field.
    var searchFocused by remember { mutableStateOf(false) }
    var billFieldFocused by remember { mutableStateOf(false) }
    var customerFieldFocused by remember { mutableStateOf(false) }
    var swallowEnterUp by remember { mutableStateOf(false) }
    val rootFocus = remember { FocusRequester() }

    val searchFocus = remember { FocusRequester() }
    // While this is true, till shortcuts and digit entry are ignored, and focus returns to the
    // till only once it turns false. The transfer and pending-bills dialogs are not part of it.
    val anyDialogOpen = isCustomerDialogOpen || isQuickCustomerOpen || isTableDialogOpen || isShortcutHelpOpen ||
        uiState.isDiscountDialogOpen || uiState.isSplitBillDialogOpen || uiState.isHoldOrderDialogOpen || uiState.isPaymentDialogOpen ||
        uiState.isInvoicePreviewDialogOpen || uiState.pendingWhatsappBill != null || uiState.paymentEntry != null

    // Show snackbar messages
    LaunchedEffect(uiState.snackBarMessage) {
        // showSnackbar suspends until the bar is dismissed or times out; only then is the message
        // cleared in the view model. A new message restarts this effect, which cancels the bar
        // still showing. Clearing to null lets the same text fire again later.
        uiState.snackBarMessage?.let { msg ->
            // Strip any emoji before showing the localized message.
            snackbarHostState.showSnackbar(EmojiSupport.clean(Localization.get(msg, uiState.currentLanguage)))
            viewModel.dismissSnackBar()
        }
    }

    // The state above is declared before this return, so it survives locking and unlocking the
    // terminal. A half-typed table entry, for example, is still there after sign-in.
    if (!uiState.isAuthenticated) {
        AuthScreen(viewModel)
        return
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        // Header bar followed by the banners
        topBar = {
            Column {
                // The clock is passed as a lambda, so its state is read where the header invokes
                // it rather than here. Each tick then does not recompose this whole function.
                TopHeaderBar(
                    { clock },
                    uiState.activeStaff,
                    uiState.notificationsCount,
                    currentLanguage = uiState.currentLanguage,
                    invoiceName = uiState.invoiceName,
                    invoiceLogoPath = uiState.invoiceLogoPath,
                    onLanguage = { viewModel.setLanguage(it) },
                    onWarning = {
                        viewModel.showSnackBar("3 active kitchen orders in progress.")
                    },
                    onLock = { viewModel.lockTerminal() },
                    onAccount = { viewModel.openMyAccount(true) }
                ) {
                    VirtualTableBox(uiState, viewModel)
                }

                // License trial / expiry warning.
                LicenseBanner(uiState) { viewModel.openPlans() }
                // Pending KOTs, hidden from the kitchen.
                if (uiState.activeStaff.role != StaffRole.KITCHEN.label) {
                    PendingOrdersBanner(uiState, viewModel)
                }
                // Kitchen-ready tickets waiting to be carried to a table.
                ReadyOrdersBanner(uiState, viewModel)
                // Call-waiter alerts.
                CallAlertBanner(uiState, viewModel)
                // Plans & pricing (opens from the banner).
                PlansDialog(viewModel, uiState)
                UpdateBanner(uiState, viewModel)
            }
        },
        // Bottom navigation
        bottomBar = {
            // The kitchen screen has no bottom navigation.
            if (uiState.activeStaff.role != StaffRole.KITCHEN.label) {
                // The badge counts every order whose isOpen() is true.
                BottomNavBar(
                    activeTab = uiState.activeTab,
                    onTabChange = { viewModel.switchTab(it) },
                    // Badge: number of open orders.
                    openOrders = uiState.ordersList.count { it.isOpen() },
                    currentLang = uiState.currentLanguage,
                    // Only show the tabs this staff member can access.
                    allowedTabs = uiState.allowedTabs
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background)
        ) {
            // Tabs the signed-in staff member isn't allowed to see redirect to Dashboard.
            val shownTab = if (uiState.allowedTabs.contains(uiState.activeTab)) uiState.activeTab else NavTab.DASHBOARD
            // The kitchen role gets its own full-screen display instead of the till.
            if (uiState.activeStaff.role == StaffRole.KITCHEN.label) {
                // The kitchen role always gets this screen, whatever tab is active or allowed.
                KitchenScreen(viewModel)
            } else {
                // shownTab falls back to DASHBOARD when the active tab is not allowed, so a stale
                // activeTab never shows a forbidden screen.
                when (shownTab) {
                    NavTab.DASHBOARD -> {
                        val screen = LocalScreenInfo.current
                        val narrow = screen.isNarrow()
                        // Give the keyboard focus back to the till once every dialog is closed.
                        LaunchedEffect(anyDialogOpen) {
                            // requestFocus throws if the requester is not attached to a node, for
                            // example when the full-page table map replaces the Row. runCatching
                            // absorbs that. The search field keeps its focus when it already has
                            // it.
                            if (!anyDialogOpen && !searchFocused) runCatching { rootFocus.requestFocus() }
                        }
                        // Full-page table map, shown while no table is selected.
                        var tablesFull by remember(uiState.tablesFullPage) {
                            // Re-created whenever the full-page setting changes. It starts on the
                            // map only when the setting is on and no table is selected yet.
                            mutableStateOf(uiState.tablesFullPage && uiState.selectedTable == null)
                        }
                        var prevTableId by remember { mutableStateOf(uiState.selectedTable?.id) }
                        // Only a change to a different, non-null table closes the full-page map.
                        // Deselecting (null) does not reopen it. Because prevTableId starts at the
                        // current id, the first run of the effect leaves the map as it is.
                        LaunchedEffect(uiState.selectedTable?.id) {
                            val selectedTableId = uiState.selectedTable?.id
                            // Picking a table leaves the full-page table map.
                            if (selectedTableId != null && selectedTableId != prevTableId) tablesFull = false
                            prevTableId = selectedTableId
                        }
                        // While the full-page map is shown, the three-panel Row and its key
                        // handlers are not composed, so rootFocus is unattached.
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
                            // Keyboard shortcuts of the till, also used by the menu search field.
                            fun handleShortcutKey(event: KeyEvent): Boolean {
                                // Only key-down events are handled, and nothing is handled while a
                                // dialog is open. Returning false lets the event continue to other
                                // handlers.
                                if (anyDialogOpen || event.type != KeyEventType.KeyDown) return false
                                return when (event.key) {
                                    Key.F1 -> { isShortcutHelpOpen = true; true }
                                    Key.F2 -> { searchFocus.requestFocus(); true }
                                    Key.F3 -> { isCustomerDialogOpen = true; true }
                                    // Escape is consumed only when it has a pending table number
                                    // to clear; otherwise it passes on, for example to close
                                    // something else.
                                    Key.Escape -> if (tableEntry.isNotEmpty()) { tableEntry = ""; true } else false
                                    Key.Enter, Key.NumPadEnter -> {
                                        // Enter with no pending number, or with a text field
                                        // focused, passes through so the field or focused button
                                        // gets it.
                                        if (tableEntry.isEmpty() || searchFocused || billFieldFocused || customerFieldFocused) {
                                            false
                                        } else {
                                            // The entry must equal a table id exactly, so "07"
                                            // does not match "7". An unknown number selects
                                            // nothing, yet the entry is still cleared and Enter is
                                            // still consumed.
                                            uiState.myTables.firstOrNull { it.id == tableEntry }
                                                ?.let { viewModel.selectTable(it) }
                                            tableEntry = ""
                                            // The Enter key-down is consumed here, but its key-up
                                            // would still reach whichever button holds focus. This
                                            // flag lets the Row's preview handler eat exactly that
                                            // one release.
                                            swallowEnterUp = true
                                            true
                                        }
                                    }
                                    else -> false
                                }
                            }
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
                                            // Only one Enter release is swallowed; clearing the
                                            // flag lets later Enter presses behave normally.
                                            swallowEnterUp = false
                                            return@onPreviewKeyEvent true
                                        }
                                        // While a dialog or any text field has focus, digits and
                                        // Backspace pass through so typing into the field works.
                                        // Key-ups are ignored as well, so each digit is added
                                        // once.
                                        if (anyDialogOpen || event.type != KeyEventType.KeyDown ||
                                            searchFocused || billFieldFocused || customerFieldFocused
                                        ) return@onPreviewKeyEvent false
                                        // Digits typed outside a text field build up a table number.
                                        val typed = event.utf16CodePoint.toChar()
                                        // Char.isDigit accepts any Unicode decimal digit, not only
                                        // 0–9, and keys with no character give code point 0, which
                                        // is not a digit. Digits are taken in the preview pass, so
                                        // they never reach the focused button; the entry is later
                                        // matched as typed against table ids.
                                        when {
                                            typed.isDigit() -> { tableEntry += typed; true }
                                            // Backspace is consumed only while a table number is
                                            // being typed, so it still reaches other handlers when
                                            // the entry is empty.
                                            event.key == Key.Backspace && tableEntry.isNotEmpty() -> {
                                                tableEntry = tableEntry.dropLast(1)
                                                true
                                            }
                                            else -> false
                                        }
                                    }
                                    .onKeyEvent { handleShortcutKey(it) }
                                    .focusRequester(rootFocus)
                                    .focusable()
                            ) {
                                // The compact panel has a fixed width: 128dp below 900dp screen
                                // width, 150dp otherwise. Narrow layouts then split the rest 0.58
                                // / 0.42 between menu and bill. On very narrow screens no table
                                // panel is shown at all.
                                if (uiState.tablesOnDashboard && narrow && !screen.isVeryNarrow()) {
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
                                    // Weights share the Row's width among weighted children. Wide
                                    // with tables gives 0.25 / 0.45 / 0.3, which is 25% / 45% /
                                    // 30%. Without the table panel only 0.45 and 0.3 remain, so
                                    // the menu and bill split it 60% / 40%.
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
                                        // Hidden only when all four of "customer", "nextbill",
                                        // "pending" and "clearbill" are in the hidden set. The
                                        // pending count adds parked bills, other open tables and
                                        // open kitchen orders, e.g. 2 + 3 + 1 shows 6.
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
                                    val carHistory = remember(uiState.ordersList, uiState.customers) {
                                        carHistoryOf(uiState.ordersList, uiState.customers)
                                    }
                                    // Actions the staff member lacks permission for are passed as
                                    // null. Due payment falls back to opening the customer dialog
                                    // when quickDuePayment returns false.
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
                                        showQuickButtons = !screen.isVeryNarrow(),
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
                    }
                    NavTab.ORDERS -> OrdersScreenView(viewModel, uiState.currentLanguage)
                    NavTab.REPORTS -> ReportsScreenView(
                        uiState.currentLanguage,
                        uiState.reportOrders,
                        uiState.invoiceName,
                        uiState.branchName,
                        uiState.branches,
                        uiState.isBranchDevice || uiState.activeMember != null,
                        viewModel
                    )
                    NavTab.INVENTORY -> InventoryScreenView(viewModel, uiState.currentLanguage)
                    NavTab.OFFERS -> OffersScreenView(viewModel)
                    NavTab.SETTINGS -> SettingsScreenView(viewModel)
                }
            }
            // Branch/brand logo watermark over every screen.
            LogoWatermark(uiState.invoiceLogoPath)
            // Incoming table requests (QR self-ordering): a popup over every screen.
            TableRequestsOverlay(
                viewModel, uiState.tableRequests, uiState.currencySymbol,
                Modifier.align(Alignment.TopEnd)
                )
            // Table number being keyed in on the dashboard.
            if (tableEntry.isNotEmpty() && shownTab == NavTab.DASHBOARD) {
                // The typed number is kept when switching tabs but is only shown on the dashboard.
                TableEntryBadge(tableEntry, Modifier.align(Alignment.TopCenter).padding(top = 16.dp))
            }
        }
    }

    // Dialogs
    if (isShortcutHelpOpen) {
        ShortcutHelpDialog(onDismiss = { isShortcutHelpOpen = false })
    }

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

    if (isTransferDialogOpen) {
        // The source table is read at composition time. Only AVAILABLE tables are offered as
        // targets. With no table selected, picking one just closes the dialog without a transfer.
        val from = uiState.selectedTable
        TableSelectionDialog(
            tables = uiState.myTables.filter { it.status == TableStatus.AVAILABLE },
            selectedTableId = null,
            currentLanguage = uiState.currentLanguage,
            onSelect = { to -> from?.let { viewModel.transferTable(it, to) }; isTransferDialogOpen = false },
            onDismiss = { isTransferDialogOpen = false }
        )
    }

    // Discarding a parked bill keeps the dialog open to handle more. Resuming or opening a table
    // or order closes it.
    if (isPendingBillsOpen) {
        PendingBillsDialog(
            pendingBills = uiState.parkedBills,
            otherOpenTables = uiState.otherOpenTables,
            onResume = { viewModel.resumeParkedBill(it.id); isPendingBillsOpen = false },
            onDiscard = { viewModel.discardParkedBill(it.id) },
            onOpenTable = { viewModel.selectTable(it); isPendingBillsOpen = false },
            onDismiss = { isPendingBillsOpen = false },
            openKitchenOrders = openKitchenOrders,
            onOpenOrder = { viewModel.openPendingOrder(it); isPendingBillsOpen = false }
        )
    }

    // "More details" closes this dialog before opening the full customer dialog, so the two are
    // never open together.
    if (isQuickCustomerOpen) {
        QuickCustomerDialog(
            viewModel = viewModel,
            customers = uiState.customers,
            selectedCustomerId = uiState.selectedCustomerId,
            onMoreDetails = { isQuickCustomerOpen = false; isCustomerDialogOpen = true },
            onDismiss = { isQuickCustomerOpen = false }
        )
    }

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
            total = uiState.grandTotal,
            initialToCard = req.startWithCard,
            initialPrint = req.printBill,
            onDismiss = { viewModel.closePaymentEntry() },
            onConfirm = { cash, card -> viewModel.confirmPaymentEntry(cash, card) }
        )
    }

    // Member account dialog.
    MyAccountDialog(viewModel)

    if (uiState.isHoldOrderDialogOpen) {
        HoldOrderDialog(
            heldOrders = uiState.heldOrders,
            onDismiss = { viewModel.closeHoldOrderDialog() },
            onResume = { viewModel.resumeHeldOrder(it) }
        )
    }

    // Payment, discount, split and hold dialogs are driven by view-model flags, so they are closed
    // through the view model rather than by local state.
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
        // The typed number is keyed on the bill, so each new bill starts with an empty field. Send
        // needs at least 6 digits in the raw text: "+1 (555) 12" has six. When WhatsApp cannot be
        // opened, the dialog stays open and a snackbar explains why.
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

    // On confirm, printing runs first, then the message is shown, and only then does the preview
    // close.
    if (uiState.isInvoicePreviewDialogOpen) {
        InvoicePreviewDialog(
            invoiceName = uiState.invoiceName,
            invoiceNameAr = uiState.invoiceNameAr,
            invoiceBranchLine = uiState.invoiceBranchLine,
            invoicePhone = uiState.invoicePhone,
            vatId = uiState.vatId,
            selectedTable = uiState.selectedTable,
            cartItems = uiState.activeCart,
            subtotal = uiState.subtotal,
            taxPercentage = uiState.taxPercentage,
            taxAmount = uiState.taxAmount,
            discountAmount = uiState.calculatedDiscount,
            grandTotal = uiState.grandTotal,
            onDismiss = { viewModel.closeInvoicePreview() },
            onConfirmPrint = {
                viewModel.printKotAndCashierCopy()
                viewModel.showSnackBar("🖨️ Thermal invoice printed successfully!")
                viewModel.closeInvoicePreview()
            }
        )
    }
}
