package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.viewmodel.PosViewModel

/** One card of the Settings tab: the tab it stands under and what it draws. */
class SettingsSection(val tab: SettingsCategoryTab, val content: @Composable ColumnScope.(PosViewModel) -> Unit)

/**
 * Every card of the Settings tab, in order. A tab shows when it has a card; another
 * section joins with one line here.
 */
internal val settingsSections: List<SettingsSection> = listOf(
    SettingsSection(SettingsCategoryTab.RESTAURANT) { RestaurantProfileSection(it) },
    SettingsSection(SettingsCategoryTab.BILL_SCREEN) { BillScreenSection(it) },
    SettingsSection(SettingsCategoryTab.BILL_SCREEN) { WhatsAppSection(it) },
    SettingsSection(SettingsCategoryTab.USERS) { UserManagementSection(it) },
    SettingsSection(SettingsCategoryTab.PRINTERS) { MultiPrinterSetupSection(it) },
    SettingsSection(SettingsCategoryTab.INVOICE_DESIGN) { InvoiceDesignSection(it) },
    SettingsSection(SettingsCategoryTab.BRANCHES) { BranchesSection(it) },
    SettingsSection(SettingsCategoryTab.SECURITY) { SecuritySection(it) },
    SettingsSection(SettingsCategoryTab.SECURITY) { LookAndLanguageSection(it) },
    SettingsSection(SettingsCategoryTab.SECURITY) { BellSoundSection(it) },
    SettingsSection(SettingsCategoryTab.SECURITY) { AutoStartSection() },
    SettingsSection(SettingsCategoryTab.SECURITY) { BackupRestoreSection(it) },
    SettingsSection(SettingsCategoryTab.CASH_DRAWER) { CashDrawerSection(it) },
    SettingsSection(SettingsCategoryTab.PURCHASE_ORDER) { PurchaseOrderSection(it) },
    SettingsSection(SettingsCategoryTab.STORE_EXPENSES) { StoreExpensesSection(it) },
    SettingsSection(SettingsCategoryTab.DRIVERS) { DriverManagementSection(it) },
    SettingsSection(SettingsCategoryTab.SUBSCRIPTION) { SubscriptionSection(it) },
    SettingsSection(SettingsCategoryTab.CAMERAS) { IpCamerasSection(it) },
    SettingsSection(SettingsCategoryTab.CAMERAS) { TelegramMailSection(it) },
    SettingsSection(SettingsCategoryTab.CAMERAS) { SendLogSection() },
    SettingsSection(SettingsCategoryTab.USERS) { AttendanceTerminalsSection(it) },
    SettingsSection(SettingsCategoryTab.SECURITY) { ServerBackupSection(it) },
    SettingsSection(SettingsCategoryTab.DELETE_DATA) { DeleteDataSection(it) },
    SettingsSection(SettingsCategoryTab.TABLES) { TableManagementSection(it) },
)

/**
 * The Settings tab: the list of setting tabs and the cards of the chosen one. [isMobile] puts the
 * tabs in a row above the cards; [showPrintersOnly] shows the printer cards alone.
 */
@Composable
fun SettingsScreenView(viewModel: PosViewModel, isMobile: Boolean = false, showPrintersOnly: Boolean = false) {
    val lang = LocalAppLanguage.current
    val tabs = if (showPrintersOnly) {
        listOf(SettingsCategoryTab.PRINTERS)
    } else {
        SettingsCategoryTab.entries.filter { t -> settingsSections.any { it.tab == t } }
    }
    var chosen by remember { mutableStateOf(tabs.firstOrNull()) }
    val shown = chosen?.takeIf { it in tabs } ?: tabs.firstOrNull()
    val cards: @Composable () -> Unit = {
        // Each tab opens at its top.
        key(shown) { Column(
            Modifier.fillMaxSize().touchVerticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            settingsSections.filter { it.tab == shown }.forEach { section -> SettingsCard { section.content(this, viewModel) } }
        } }
    }
    if (showPrintersOnly) {
        cards()
    } else if (isMobile) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                tabs.forEach { t -> SettingsTabButton(t, t == shown, lang, Modifier) { chosen = t } }
            }
            cards()
        }
    } else {
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier.width(250.dp).fillMaxHeight().background(CardSurface)
                    .touchVerticalScroll(rememberScrollState()).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(Localization.get("Settings Menu", lang), fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(8.dp))
                tabs.forEach { t -> SettingsTabButton(t, t == shown, lang, Modifier.fillMaxWidth()) { chosen = t } }
            }
            cards()
        }
    }
}

@Composable
private fun SettingsTabButton(tab: SettingsCategoryTab, selected: Boolean, lang: String, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier.clip(RoundedCornerShape(10.dp)).background(if (selected) PrimaryMaroon else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val fg = if (selected) Color.White else TextPrimary
        Icon(tab.icon, contentDescription = null, tint = fg, modifier = Modifier.size(20.dp))
        Text(Localization.get(tab.label, lang), color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The white rounded card each settings section sits in. */
@Composable
internal fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CardSurface)
            .border(1.dp, BorderLight, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** A section's heading line. */
@Composable
internal fun SectionTitle(title: String) {
    Text(Localization.get(title, LocalAppLanguage.current), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
}
