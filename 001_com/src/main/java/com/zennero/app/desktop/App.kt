package com.zennero.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.StaffRole
import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.ui.components.BottomNavBar
import com.zennero.app.ui.components.CallAlertBanner
import com.zennero.app.ui.components.EmojiSupport
import com.zennero.app.ui.components.LicenseBanner
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.LogoWatermark
import com.zennero.app.ui.components.MyAccountDialog
import com.zennero.app.ui.components.ManagerPinDialog
import com.zennero.app.ui.components.PendingOrdersBanner
import com.zennero.app.ui.components.PlansDialog
import com.zennero.app.ui.components.ProvideScreenInfo
import com.zennero.app.ui.components.ReadyOrdersBanner
import com.zennero.app.ui.components.TableRequestsOverlay
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.TopHeaderBar
import com.zennero.app.ui.components.VirtualTableBox
import com.zennero.app.ui.screens.AuthScreen
import com.zennero.app.ui.screens.DashboardScreen
import com.zennero.app.ui.screens.InventoryScreenView
import com.zennero.app.ui.screens.OrdersScreenView
import com.zennero.app.ui.screens.ReportsScreenView
import com.zennero.app.ui.screens.KitchenScreen
import com.zennero.app.ui.screens.MobileOrderScreen
import com.zennero.app.ui.theme.AppBackground
import com.zennero.app.ui.theme.AppLook
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * The program's window content: the theme (AppLook accent and dark mode), the language and its
 * direction, sign-in until the till opens, then the shell: header, licence banner, the tab of
 * `activeTab` among the tabs the account may open, the bottom bar and the snackbar. A tab whose
 * screen is not built yet shows a placeholder. [desktop] adds the touch keypad (F7);
 * [simulatePhone] is the narrow phone-sized window, laid out by the same shell for now.
 */
@Composable
fun App(viewModel: PosViewModel, desktop: Boolean, simulatePhone: Boolean) {
    val uiState by viewModel.uiState.collectAsState()
    val language = uiState.currentLanguage
    val colors = if (AppLook.dark) {
        darkColorScheme(primary = PrimaryMaroon, onPrimary = Color.White, background = AppBackground, surface = CardSurface, onSurface = TextPrimary)
    } else {
        lightColorScheme(primary = PrimaryMaroon, background = AppBackground, surface = CardSurface, onSurface = TextPrimary)
    }
    if (desktop) {
        // The saved choice wins; without one, a touch screen turns the keypad on.
        LaunchedEffect(Unit) {
            val saved = LocalStore.getConfig("touchKeyboard")
            PlatformHooks.touchKeyboardOn.value = if (saved.isNullOrBlank()) touchKeyboardCheck() else saved == "1"
        }
    }
    MaterialTheme(colorScheme = colors) {
        // The phone layout has its own language, snackbar, sign-in and account dialog; a blocked
        // licence locks it behind the shell's blocked screen, as on the desktop.
        if (simulatePhone && !(uiState.isAuthenticated && uiState.isLicenseBlocked())) return@MaterialTheme MobileOrderScreen(viewModel)
        CompositionLocalProvider(
            LocalAppLanguage provides language,
            LocalLayoutDirection provides if (language == "Arabic") LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) {
            ProvideScreenInfo {
                val snackbarHostState = remember { SnackbarHostState() }
                LaunchedEffect(uiState.snackBarMessage) {
                    uiState.snackBarMessage?.let { msg ->
                        snackbarHostState.showSnackbar(EmojiSupport.clean(Localization.get(msg, language)))
                        viewModel.dismissSnackBar()
                    }
                }
                Box(Modifier.fillMaxSize().background(AppBackground)) {
                    if (!uiState.isAuthenticated) AuthScreen(viewModel) else Shell(viewModel, uiState)
                    SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
                    if (desktop && PlatformHooks.touchKeyboardOn.value) TouchKeypad(Modifier.align(Alignment.BottomEnd))
                }
                MyAccountDialog(viewModel)
                ManagerPinDialog(viewModel)
            }
        }
    }
}

@Composable
private fun Shell(viewModel: PosViewModel, uiState: PosUiState) {
    val clock by viewModel.clock.collectAsState()
    val kitchen = uiState.activeStaff.role == StaffRole.KITCHEN.label
    val blocked = uiState.isLicenseBlocked()
    Scaffold(
        topBar = {
            Column {
                TopHeaderBar(
                    { clock },
                    uiState.activeStaff,
                    uiState.notificationsCount,
                    currentLanguage = uiState.currentLanguage,
                    invoiceName = uiState.invoiceName,
                    invoiceLogoPath = uiState.invoiceLogoPath,
                    onLanguage = { viewModel.setLanguage(it) },
                    onWarning = { viewModel.showSnackBar("${uiState.ordersList.count { it.isOpen }} active kitchen orders in progress.") },
                    onLock = { viewModel.lockTerminal() },
                    onAccount = { viewModel.openMyAccount(true) },
                ) { if (!kitchen && !blocked) VirtualTableBox(uiState, viewModel) }
                LicenseBanner(uiState) { viewModel.openPlans() }
                if (!kitchen) PendingOrdersBanner(uiState, viewModel)
                ReadyOrdersBanner(uiState, viewModel)
                com.zennero.app.ui.components.UpdateBanner(uiState, viewModel)
                CallAlertBanner(uiState, viewModel)
                PlansDialog(viewModel, uiState)
            }
        },
        bottomBar = {
            if (!kitchen && !blocked) {
                BottomNavBar(
                    activeTab = uiState.activeTab,
                    onTabChange = { viewModel.switchTab(it) },
                    openOrders = uiState.ordersList.count { it.isOpen },
                    currentLang = uiState.currentLanguage,
                    allowedTabs = uiState.allowedTabs,
                )
            }
        },
    ) { padding ->
        // Table requests stand beside the tab, not over it: no button or field stays hidden under them.
        Row(Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // A tab the account may not open falls back to the dashboard.
                val shownTab = if (uiState.activeTab in uiState.allowedTabs) uiState.activeTab else NavTab.DASHBOARD
                when {
                    blocked -> LicenseBlocked(uiState.currentLanguage) { viewModel.openPlans() }
                    kitchen -> KitchenScreen(viewModel)
                    shownTab == NavTab.DASHBOARD -> DashboardScreen(viewModel)
                    shownTab == NavTab.INVENTORY -> InventoryScreenView(viewModel, uiState.currentLanguage)
                    shownTab == NavTab.SETTINGS -> com.zennero.app.ui.screens.SettingsScreenView(viewModel)
                    shownTab == NavTab.OFFERS -> com.zennero.app.ui.screens.OffersScreenView(viewModel)
                    shownTab == NavTab.ORDERS -> OrdersScreenView(viewModel, uiState.currentLanguage)
                    shownTab == NavTab.REPORTS -> ReportsScreenView(uiState.currentLanguage, uiState.reportOrders, uiState.invoiceName, uiState.branchName, uiState.branches, uiState.isBranchDevice || uiState.activeMember != null, viewModel)
                    else -> Placeholder(Localization.getNavTabLabel(shownTab, uiState.currentLanguage), uiState.currentLanguage)
                }
                LogoWatermark(uiState.invoiceLogoPath)
            }
            TableRequestsOverlay(viewModel, uiState.tableRequests, uiState.currencySymbol)
        }
    }
}

/** A screen still to come: its name on a plain panel. */
@Composable
private fun Placeholder(title: String, lang: String) {
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Filled.Construction, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(56.dp))
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        Text(Localization.get("This screen is not available yet.", lang), color = TextSecondary)
    }
}

/** Shown instead of every tab while the licence blocks the till. */
@Composable
private fun LicenseBlocked(lang: String, onShowPlans: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Icon(Icons.Filled.Block, contentDescription = null, tint = Color(0xFFB91C1C), modifier = Modifier.size(64.dp))
        Text(Localization.get("Licence expired", lang), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        Text(
            Localization.get("The till is locked until the store has an active plan.", lang),
            color = TextSecondary, textAlign = TextAlign.Center,
        )
        Button(onClick = onShowPlans) { Text(Localization.get("See plans", lang)) }
    }
}
