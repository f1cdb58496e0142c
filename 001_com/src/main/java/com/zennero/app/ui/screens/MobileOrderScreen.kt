/*
 * Renders the phone point-of-sale screen. It takes the language and layout direction from the view
 * model's state, then shows either the sign-in screen or a scaffold with a top bar, banners, a tab
 * body and a bottom bar. On the dashboard tab it shows the menu, a slim cart strip on screens at
 * least 600dp wide, and a full-screen cart overlay that slides up. The flags for the cart,
 * printers, table pickers and customer pickers are created in MobileOrderContent and passed as
 * MutableState objects to MobileOrderTopAppBarContent and MobileOrderVisibleContent, so all of
 * them read and write the same flags. The discount, split-bill, payment, hold and invoice-preview
 * dialogs are shown from flags in the view model's state and closed through view-model calls.
 */
package com.zennero.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.StaffRole
import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.components.BottomNavBar
import com.zennero.app.ui.components.CallAlertBanner
import com.zennero.app.ui.components.CenterMenuPanel
import com.zennero.app.ui.components.CustomerDialog
import com.zennero.app.ui.components.DiscountDialog
import com.zennero.app.ui.components.HoldOrderDialog
import com.zennero.app.ui.components.InvoicePreviewDialog
import com.zennero.app.ui.components.LicenseBanner
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.LogoWatermark
import com.zennero.app.ui.components.MyAccountDialog
import com.zennero.app.ui.components.ManagerPinDialog
import com.zennero.app.ui.components.PaymentDialog
import com.zennero.app.ui.components.PaymentEntryDialog
import com.zennero.app.ui.components.PendingOrdersBanner
import com.zennero.app.ui.components.PlansDialog
import com.zennero.app.ui.components.ProvideScreenInfo
import com.zennero.app.ui.components.QuickCustomerDialog
import com.zennero.app.ui.components.ReadyOrdersBanner
import com.zennero.app.ui.components.SplitBillDialog
import com.zennero.app.ui.components.TableRequestsOverlay
import com.zennero.app.ui.components.TableSelectionDialog
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.UpdateBanner
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.PrimaryMaroonDark
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.util.Locale

/** Phone layout — full tabs + bottom bar. */
@Composable
fun MobileOrderScreen(viewModel: PosViewModel, modifier: Modifier = Modifier) {
    // Maps the state flow down to the language alone and drops repeated values, so this outer
    // wrapper recomposes only when the language changes, not on every state update. The flow is
    // built inside remember so it is not rebuilt on each recomposition. The initial value is read
    // from the current state so the first frame already uses the right language.
    val language by remember {
        viewModel.uiState.map { it.currentLanguage }.distinctUntilChanged()
    }.collectAsState(initial = viewModel.uiState.value.currentLanguage)
    // The direction check is an exact string comparison: only "Arabic" gives right-to-left. Any
    // other value, even "arabic" in lower case, gives left-to-right. Every composable below,
    // including the AutoMirrored icons, reads this direction.
    CompositionLocalProvider(
        LocalAppLanguage provides language,
        LocalLayoutDirection provides if (language == "Arabic") LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        // The content runs inside ProvideScreenInfo, and the dashboard below reads
        // LocalScreenInfo.current.widthDp to decide whether to show the slim cart strip.
        ProvideScreenInfo { MobileOrderContent(viewModel, modifier) }
    }
}

/**
 * TopAppBar is an experimental Material 3 API, so this opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MobileOrderContent(viewModel: PosViewModel, modifier: Modifier = Modifier) {
    // The State object is kept as well as the delegated value so it can be handed to
    // MobileOrderTopAppBarContent and MobileOrderVisibleContent, which then read the latest state
    // themselves instead of a snapshot taken here.
    val uiStateRef = viewModel.uiState.collectAsState()
    val uiState by uiStateRef
    // Remembered so that queued and showing messages survive recomposition. The same host is used
    // both by the sign-in box and by the scaffold.
    val snackbarHostState = remember { SnackbarHostState() }

    // Mobile cart sheet visibility
    val cartState = remember { mutableStateOf(false) }
    // showCart delegates to the same MutableState object that is passed to the helpers. A write
    // here, in the strip, in the top bar or in the cart content changes one shared flag.
    var showCart by cartState

    // Table selection / transfer dialogs, printers screen and the customer pickers
    val tableSelectionState = remember { mutableStateOf(false) }
    // Each flag below is a pair: the remembered holder is passed to helpers, and the delegated var
    // is used locally. Both refer to one value, so a dialog opened from a helper is drawn by the
    // blocks at the end of this function.
    var showTableSelection by tableSelectionState
    val transferDialogState = remember { mutableStateOf(false) }
    var showTransferDialog by transferDialogState
    val printersState = remember { mutableStateOf(false) }
    var showPrinters by printersState
    val customerDialogState = remember { mutableStateOf(false) }
    // The quick picker and the full customer dialog have separate flags. The quick picker's "Full
    // Details" action clears one flag and sets the other, so only one is open at a time.
    var isCustomerDialogOpen by customerDialogState
    val quickCustomerState = remember { mutableStateOf(false) }
    var isQuickCustomerOpen by quickCustomerState

    // The effect is keyed on the message text. For a non-null message it localizes the text and
    // shows it. showSnackbar suspends until the snackbar is dismissed or times out, and only then
    // is dismissSnackBar called, which clears the message so the same text can be posted again
    // later. If a new message arrives while one is showing, the effect restarts and the cancelled
    // run never reaches dismissSnackBar. A null message does nothing.
    LaunchedEffect(uiState.snackBarMessage) {
        uiState.snackBarMessage?.let {
            val localizedMsg = Localization.get(it, uiState.currentLanguage)
            snackbarHostState.showSnackbar(localizedMsg)
            viewModel.dismissSnackBar()
        }
    }

    // Returning here before the cart and editing effects means those effects exist only while the
    // user is signed in. Signing out removes them, and signing back in starts them fresh.
    if (!uiState.isAuthenticated) {
        // The sign-in screen carries its own host, so a refused sign-in shows its message there.
        Box(modifier.fillMaxSize()) {
            AuthScreen(viewModel = viewModel)
            // This host sits over the sign-in screen at the bottom centre. It shares
            // snackbarHostState with the effect above, so messages raised during sign-in still
            // appear.
            SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
        }
        return
    }

    // The key is a Boolean, so the effect reruns only when the cart switches between empty and
    // non-empty, and once on first composition. For example, when the last item is removed or a
    // payment empties the cart, the overlay closes. Adding a second item to a non-empty cart does
    // not rerun it.
    LaunchedEffect(uiState.activeCart.isEmpty()) {
        if (uiState.activeCart.isEmpty()) showCart = false
    }

    // Tabs this user may see. The bottom bar shows only these; if the current tab isn't allowed,
    // fall back to Dashboard so the body can't render it either.
    val allowedTabs = uiState.allowedTabs
    // The effect runs when the edited order id changes, and on first composition. If an order is
    // being edited and its items are in the cart, the cart opens unless addItemOnly is set.
    // addItemOnly is always reset afterwards, so it affects only one load; it is also cleared when
    // the id returns to null.
    LaunchedEffect(uiState.activeEditingOrderId) {
        if (uiState.activeEditingOrderId != null && uiState.activeCart.isNotEmpty()) {
            // addItemOnly keeps the menu open; otherwise jump straight to the cart.
            showCart = !viewModel.addItemOnly
        }
        viewModel.addItemOnly = false
    }
    // This is the tab the body and bottom bar actually use. For example, if activeTab is REPORTS
    // but REPORTS is not in allowedTabs, DASHBOARD is shown while uiState.activeTab stays REPORTS.
    val tab = if (allowedTabs.contains(uiState.activeTab)) uiState.activeTab else NavTab.DASHBOARD


    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Column {
                            // The restaurant name is passed through Localization.get like the
                            // fixed labels, so it can have a translated form.
                            Text(
                                text = Localization.get(uiState.invoiceName, uiState.currentLanguage),
                                fontWeight = FontWeight.Bold,
                                fontSize = 20.sp,
                                color = Color.White
                            )
                            // The staff line is left out when the name is empty, so the title
                            // shrinks to the restaurant name alone.
                            if (uiState.activeStaff.name.isNotEmpty()) {
                                Text(
                                    text = uiState.activeStaff.name,
                                    fontSize = 11.sp,
                                    color = Color.White.copy(alpha = 0.8f)
                                )
                            }
                        }
                    },
                    actions = {
                        // Printers toggle.
                        if (!PlatformHooks.isDesktop) {
                            // Toggles the local printers flag. While it is set, the body shows
                            // only the printers part of settings, and both the bottom bar and the
                            // view-cart button are hidden. On desktop this button and the
                            // switch-staff button are not composed.
                            TextButton(
                                onClick = { showPrinters = !showPrinters },
                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Print,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.White
                                )
                                Spacer(Modifier.width(3.dp))
                                Text(
                                    text = Localization.get("Printers", uiState.currentLanguage),
                                    fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.White
                                )
                            }
                        }
                        // Switch staff.
                        if (!PlatformHooks.isDesktop) {
                            // Switching staff goes through lockTerminal on the view model. No
                            // local flag is changed here.
                            TextButton(onClick = { viewModel.lockTerminal() }) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.Logout,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.White
                                )
                                Spacer(Modifier.width(3.dp))
                                Text(
                                    text = Localization.get("Switch staff", uiState.currentLanguage),
                                    fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.White
                                )
                            }
                        }
                        MobileOrderTopAppBarContent(viewModel, allowedTabs, cartState, printersState, uiStateRef)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = PrimaryMaroonDark)
                )
                // License banner; its action opens the plans.
                LicenseBanner(uiState = uiState, onShowPlans = { viewModel.openPlans() })
                // Pending orders banner — not shown to kitchen staff.
                if (uiState.activeStaff.role != StaffRole.KITCHEN.label) {
                    // The role is compared with the KITCHEN label as a string, the same test the
                    // body uses to show the kitchen screen.
                    PendingOrdersBanner(state = uiState, viewModel = viewModel)
                }
                ReadyOrdersBanner(state = uiState, viewModel = viewModel)
                // Call-waiter alerts.
                CallAlertBanner(uiState = uiState, viewModel = viewModel)
                // PlansDialog is composed every time the top bar is, and it takes only the view
                // model and state, so whether it is visible is decided inside it. The license
                // banner opens it through openPlans.
                PlansDialog(viewModel = viewModel, uiState = uiState)
                UpdateBanner(state = uiState, viewModel = viewModel)
            }
        },
        bottomBar = {
            Column {
                // View-cart button — dashboard only, while the cart and printers are closed.
                if (tab == NavTab.DASHBOARD && !showCart && !showPrinters && uiState.activeCart.isNotEmpty()) {
                    // This button shows only on the dashboard, with the overlay and printers
                    // closed and at least one item in the cart. The count is the sum of
                    // quantities, not of lines: two coffees and three breads read "5 items".
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                    ) {
                        Button(
                            onClick = { showCart = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Icon(Icons.Default.ShoppingCart, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "${uiState.activeCart.sumOf { it.quantity }} items",
                                fontWeight = FontWeight.Bold,
                                fontSize = 16.sp
                            )
                        }
                    }
                }

                // Bottom navigation — hidden while the cart overlay or the printers screen is open.
                if (!showCart && !showPrinters && allowedTabs.size > 1) {
                    // With only one allowed tab there is nothing to switch to, so the bar is left
                    // out. openOrders counts the orders in ordersList whose isOpen is true.
                    BottomNavBar(
                        activeTab = tab,
                        onTabChange = { viewModel.switchTab(it) },
                        openOrders = uiState.ordersList.count { it.isOpen },
                        currentLang = uiState.currentLanguage,
                        allowedTabs = allowedTabs
                    )
                }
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
            // Kitchen staff see only the kitchen screen — no tabs, no POS.
            if (uiState.activeStaff.role == StaffRole.KITCHEN.label) {
                // The kitchen check comes first, so kitchen staff get KitchenScreen even if the
                // printers flag is set or the active tab is something else.
                KitchenScreen(viewModel = viewModel)
            } else if (showPrinters) {
                // Printers has no bottom-nav tab; show it when the top-bar button is toggled.
                SettingsScreenView(viewModel = viewModel, isMobile = true, showPrintersOnly = true)
            } else
            when (tab) {
                // The dashboard draws the menu column first and the cart overlay after it in the
                // same Box, so the overlay covers the menu when it is visible.
                NavTab.DASHBOARD -> {
                    Column(modifier = Modifier.fillMaxSize()) {
                        if (!showCart) {
                        }

                        // Wide screens: a slim cart strip above the menu.
                        val sw = LocalScreenInfo.current.widthDp
                        // The strip needs a width of at least 600dp, a non-empty cart and a closed
                        // overlay. For example, 720dp with two items and the overlay closed shows
                        // the strip; 411dp never does.
                        val showSideCart = sw >= 600 && tab == NavTab.DASHBOARD && uiState.activeCart.isNotEmpty() && !showCart
                        // weight(1f) lets this column take the remaining height, and
                        // CenterMenuPanel's own weight fills whatever the strip leaves.
                        Column(Modifier.weight(1f).fillMaxWidth()) {
                            if (showSideCart) {
                                // The strip's footer opens the same overlay as the view-cart
                                // button by setting the shared showCart flag.
                                TopOrderStrip(uiState, viewModel) { showCart = true }
                            }
                            // Category, filter and search changes go straight to the view model,
                            // and filteredMenuItems comes back in the state. A tapped item is
                            // added to the cart, and this can make the view-cart button and the
                            // strip appear.
                            CenterMenuPanel(
                                categories = uiState.categories,
                                selectedCategoryId = uiState.selectedCategoryId,
                                menuItems = uiState.filteredMenuItems,
                                searchQuery = uiState.searchQuery,
                                activeFilter = uiState.selectedFilter,
                                onCategorySelect = { viewModel.selectCategory(it) },
                                onFilterSelect = { viewModel.selectFilter(it) },
                                onSearchUpdate = { viewModel.setSearchQuery(it) },
                                onItemClick = { viewModel.addToCart(it) },
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                                currentLanguage = uiState.currentLanguage,
                                itemImages = uiState.itemImages,
                                activeItemDiscounts = uiState.activeItemDiscounts
                            )
                        }
                    }

                    // Cart overlay — slides up from the bottom
                    AnimatedVisibility(
                        visible = showCart,
                        modifier = Modifier.fillMaxSize(),
                        enter = slideInVertically(initialOffsetY = { it }),
                        exit = slideOutVertically(targetOffsetY = { it })
                    ) {
                        // The overlay slides by its own full height in both directions, so it
                        // starts and ends just below the visible area.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(CardSurface)
                        ) {
                            // Mobile cart header
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                color = PrimaryMaroon,
                                shadowElevation = 3.dp
                            ) {
                                // The header row adds top padding for the status bar inset on top
                                // of its own 4dp padding.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .windowInsetsPadding(
                                            WindowInsets.statusBars.only(
                                                WindowInsetsSides.Top
                                            )
                                        )
                                        .padding(horizontal = 4.dp, vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The AutoMirrored icon flips itself when the layout direction
                                    // is RTL, which the provider sets exactly when the language is
                                    // "Arabic".
                                    IconButton(
                                        onClick = { showCart = false },
                                        modifier = Modifier.size(36.dp)
                                    ) {
                                        // The same localized "Back to menu" text serves as this
                                        // icon's content description and as the header title next
                                        // to it.
                                        Icon(
                                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                                            contentDescription = Localization.get(
                                                "Back to menu",
                                                uiState.currentLanguage
                                            ),
                                            tint = Color.White,
                                            modifier = Modifier.size(28.dp)
                                        )
                                    }
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = Localization.get(
                                                "Back to menu",
                                                uiState.currentLanguage
                                            ),
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 16.sp,
                                            color = Color.White
                                        )
                                        // This count uses the same quantity sum as the view-cart
                                        // button, so both show the same number.
                                        val itemCount =
                                            uiState.activeCart.sumOf { it.quantity }
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(
                                                text = "$itemCount items",
                                                fontSize = 11.sp,
                                                color = Color.White.copy(alpha = 0.8f)
                                            )
                                            // The badge appears only while an existing order is
                                            // being edited, and it shows that order's id.
                                            if (uiState.activeEditingOrderId != null) {
                                                Spacer(Modifier.width(6.dp))
                                                Surface(shape = RoundedCornerShape(4.dp), color = Color.White.copy(0.2f)) {
                                                    Text("EDITING  -  ${uiState.activeEditingOrderId}",
                                                        color = Color.White, fontWeight = FontWeight.Bold, fontSize = 9.sp,
                                                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp))
                                                }
                                            }
                                        }
                                    }
                                    // This receipt icon only decorates the header and has no click
                                    // action.
                                    Icon(
                                        Icons.Default.ReceiptLong,
                                        contentDescription = "Cart",
                                        tint = Color.White,
                                        modifier = Modifier.size(18.dp)
                                    )
                                    Spacer(Modifier.width(4.dp))
                                }
                            }

                            // Cart content: the customer, then the till's bill panel (KOT and payment).
                            val cartContent = MobileOrderVisibleContent(
                                viewModel, uiStateRef, quickCustomerState, customerDialogState,
                                cartState, tableSelectionState, transferDialogState,
                            )
                            // The cart content object is rebuilt on each recomposition from the
                            // shared state holders. Content() is called on it through with. It can
                            // open the customer and table dialogs and close the cart, because it
                            // holds the same MutableState objects this function reads.
                            with(cartContent) { Content() }
                        }
                    }
                }

                NavTab.ORDERS -> {
                    // The orders, inventory, offers and settings tabs each get the view model and
                    // read what they need from it.
                    OrdersScreenView(viewModel, uiState.currentLanguage)
                }

                NavTab.REPORTS -> {
                    // The branch filter appears on a branch device or when activeMember is set.
                    // The reports use reportOrders, not the live ordersList.
                    ReportsScreenView(
                        lang = uiState.currentLanguage,
                        orders = uiState.reportOrders,
                        invoiceName = uiState.invoiceName,
                        invoiceBranch = uiState.branchName,
                        branches = uiState.branches,
                        showBranchFilter = uiState.isBranchDevice || uiState.activeMember != null,
                        viewModel = viewModel
                    )
                }

                NavTab.INVENTORY -> {
                    InventoryScreenView(viewModel, uiState.currentLanguage)
                }

                NavTab.OFFERS -> {
                    OffersScreenView(viewModel)
                }

                NavTab.SETTINGS -> {
                    SettingsScreenView(viewModel = viewModel, isMobile = true)
                }
            }
            // Logo watermark over the whole POS area.
            LogoWatermark(logoPath = uiState.invoiceLogoPath)
            // Table requests overlay, pinned to the top centre.
            TableRequestsOverlay(viewModel, uiState.tableRequests, uiState.currencySymbol, modifier = Modifier.align(Alignment.TopCenter))
        }
    }

    // Quick customer picker — "Full Details" opens the full CustomerDialog.
    if (isQuickCustomerOpen) {
        // Choosing "Full Details" clears the quick flag and sets the full-dialog flag, so the next
        // recomposition swaps one dialog for the other.
        QuickCustomerDialog(
            viewModel = viewModel,
            customers = uiState.customers,
            selectedCustomerId = uiState.selectedCustomerId,
            onMoreDetails = { isQuickCustomerOpen = false; isCustomerDialogOpen = true },
            onDismiss = { isQuickCustomerOpen = false }
        )
    }

    // Full customer dialog
    if (isCustomerDialogOpen) {
        // Selecting a customer passes its id to the view model and then closes the dialog.
        // Dismissing only closes it.
        CustomerDialog(
            viewModel = viewModel,
            customers = uiState.customers,
            ordersList = uiState.ordersList,
            selectedCustomerId = uiState.selectedCustomerId,
            onSelect = {
                viewModel.selectCustomer(it.id)
                isCustomerDialogOpen = false
            },
            onDismiss = { isCustomerDialogOpen = false }
        )
    }

    // Transfer Table dialog
    if (showTransferDialog) {
        // The source table is read while composing, and only tables whose status is AVAILABLE are
        // offered as targets. If no table is selected, choosing a target just closes the dialog
        // without a transfer.
        val fromTable = uiState.selectedTable
        val availableTables = uiState.myTables.filter { it.status == TableStatus.AVAILABLE }
        TableSelectionDialog(
            tables = availableTables,
            selectedTableId = null,
            currentLanguage = uiState.currentLanguage,
            onSelect = { toTable ->
                if (fromTable != null) viewModel.transferTable(fromTable, toTable)
                showTransferDialog = false
            },
            onDismiss = { showTransferDialog = false }
        )
    }

    // Table Selection Dialog
    if (showTableSelection) {
        // This picker lists all of the user's tables and marks the selected one. Choosing a table
        // selects it and closes the picker.
        TableSelectionDialog(
            tables = uiState.myTables,
            selectedTableId = uiState.selectedTable?.id,
            currentLanguage = uiState.currentLanguage,
            onSelect = { viewModel.selectTable(it); showTableSelection = false },
            onDismiss = { showTableSelection = false }
        )
    }

    // Discount Dialog
    if (uiState.isDiscountDialogOpen) {
        // Unlike the dialogs above, this one and those below are shown from flags in the view
        // model's state, and their dismiss actions go back through the view model.
        DiscountDialog(
            subtotal = uiState.subtotal,
            onDismiss = { viewModel.closeDiscountDialog() },
            onApply = { amount, percentage -> viewModel.applyDiscount(amount, percentage) }
        )
    }

    // Split Bill Dialog
    if (uiState.isSplitBillDialogOpen) {
        // The split dialog receives only the grand total, and its only callback is dismiss.
        SplitBillDialog(
            grandTotal = uiState.grandTotal,
            onDismiss = { viewModel.closeSplitBillDialog() }
        )
    }

    // Payment Entry Dialog
    uiState.paymentEntry?.let { entry ->
        PaymentEntryDialog(
            grandTotal = uiState.grandTotal,
            startWithCard = entry.startWithCard,
            printBill = entry.printBill,
            onDismiss = { viewModel.closePaymentEntry() },
            onConfirm = { cashGiven, cardGiven -> viewModel.confirmPaymentEntry(cashGiven, cardGiven) }
        )
    }

    // My Account quick-access menu
    MyAccountDialog(viewModel = viewModel)
    // MyAccountDialog and ManagerPinDialog are composed on every pass and take only the view
    // model, so each decides inside itself whether it is visible.
    ManagerPinDialog(viewModel)

    // Hold / Resume Order dialog
    if (uiState.isHoldOrderDialogOpen) {
        // Resuming a held order goes through resumeHeldOrder. This block does not close the dialog
        // itself.
        HoldOrderDialog(
            heldOrders = uiState.heldOrders,
            onDismiss = { viewModel.closeHoldOrderDialog() },
            onResume = { viewModel.resumeHeldOrder(it) }
        )
    }

    // Payment Dialog
    if (uiState.isPaymentDialogOpen) {
        // After completePayment, the overlay is also closed here, because showCart is a local flag
        // the view model cannot reach.
        PaymentDialog(
            grandTotal = uiState.grandTotal,
            onDismiss = { viewModel.closePaymentDialog() },
            onCheckout = { paymentMode, cashReceived ->
                viewModel.completePayment(paymentMode, cashReceived)
                showCart = false
            }
        )
    }

    // Invoice Preview Dialog
    if (uiState.isInvoicePreviewDialogOpen) {
        // The order number for the preview comes from previewOrderNo on the view model, and the
        // totals come from the state.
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
                showCart = false
            }
        )
    }
}

/** Slim cart strip — item lines (height capped), item count and grand total; the footer opens the cart. */
@Composable
private fun TopOrderStrip(
    uiState: PosUiState,
    viewModel: PosViewModel,
    onOpenCart: () -> Unit
) {
    // lang is read once and used for the content descriptions of the plus and minus buttons.
    val lang = uiState.currentLanguage
    val lineH = 40.dp
    // The list height is min(40dp × lines, 168dp). For example, 3 lines give 120dp; 5 lines would
    // need 200dp, so the list is capped at 168dp and scrolls, with the fifth line partly visible.
    val maxLinesH = 168.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(CardSurface)
            .border(1.dp, BorderLight, RoundedCornerShape(12.dp))
            .animateContentSize()
    ) {
        // The height is set explicitly from the line count because this list sits inside a Column,
        // and animateContentSize on the card animates the change when lines are added or removed.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .height(minOf(lineH * uiState.activeCart.size, maxLinesH))
        ) {
            // Keying rows by uid keeps each row tied to its cart line when other lines are added
            // or removed.
            items(uiState.activeCart, key = { it.uid }) { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(lineH)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = item.menuItem.name,
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                    // The minus and plus buttons pass -1 and +1 to updateCartQuantity. What
                    // happens when the quantity reaches zero is decided there.
                    IconButton(onClick = { viewModel.updateCartQuantity(item, -1) }, modifier = Modifier.size(28.dp)) {
                        Icon(
                            Icons.Default.Remove,
                            contentDescription = Localization.get("Decrease", lang),
                            modifier = Modifier.size(16.dp)
                        )
                    }
                    Text(text = "${item.quantity}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    IconButton(onClick = { viewModel.updateCartQuantity(item, 1) }, modifier = Modifier.size(28.dp)) {
                        Icon(
                            Icons.Default.Add,
                            contentDescription = Localization.get("Increase", lang),
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
            }
        }
        // The whole footer row is clickable and calls onOpenCart, which the dashboard uses to open
        // the cart overlay.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(PrimaryMaroon.copy(alpha = 0.08f))
                .clickable { onOpenCart() }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.ShoppingCart, null, Modifier.size(16.dp), tint = PrimaryMaroon)
            Spacer(Modifier.width(6.dp))
            // The footer count sums quantities like the other counts on this screen, so 2 + 3
            // gives "5 items".
            val count = uiState.activeCart.sumOf { it.quantity }
            Text(
                text = "$count items",
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // Locale.ENGLISH keeps a dot as the decimal separator and Latin digits even when the
            // app is in Arabic, and %.3f always prints three decimals: a total of 12.5 reads as
            // the currency symbol followed by "12.500".
            Text(
                text = "${uiState.currencySymbol} ${String.format(Locale.ENGLISH, "%.3f", uiState.grandTotal)}",
                color = PrimaryMaroon,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}
