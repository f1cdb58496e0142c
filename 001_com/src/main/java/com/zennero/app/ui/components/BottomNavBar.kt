/*
 * Shows the till's bottom tab bar with one item per allowed tab, in the order of that list. It
 * reports taps through onTabChange and never changes the active tab itself, so the caller must
 * pass the new tab back. A tab is marked selected only when it equals activeTab. If activeTab is
 * not in the list, no item is marked. Labels come from Localization for the current language, and
 * each icon comes from a fixed per-tab mapping.
 */
package com.zennero.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.MaroonBgSoft
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary

/** The tab bar at the foot of the till: only [allowedTabs]; Pending Orders carries the open-order count. */
@Composable
fun BottomNavBar(
    activeTab: NavTab,
    onTabChange: (NavTab) -> Unit,
    openOrders: Int,
    currentLang: String,
    allowedTabs: List<NavTab>,
) {
    NavigationBar(containerColor = CardSurface) {
        // Tabs missing from allowedTabs get no item at all, so they cannot be reached from this
        // bar.
        allowedTabs.forEach { tab ->
            NavigationBarItem(
                selected = tab == activeTab,
                onClick = { onTabChange(tab) },
                icon = {
                    BadgedBox(badge = {
                        if (tab == NavTab.ORDERS && openOrders > 0) {
                            // The red badge appears only on the Pending Orders tab and only while
                            // the count is above zero; any other tab gets an empty badge slot.
                            Badge(containerColor = Color(0xFFEF4444), contentColor = Color.White) { Text(openOrders.toString(), fontSize = 10.sp) }
                        }
                    }) { Icon(tabIcon(tab), contentDescription = null) }
                },
                label = { Text(Localization.getNavTabLabel(tab, currentLang), fontSize = 12.sp, maxLines = 1) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = PrimaryMaroon, selectedTextColor = PrimaryMaroon, indicatorColor = MaroonBgSoft,
                    unselectedIconColor = TextSecondary, unselectedTextColor = TextSecondary,
                ),
            )
        }
    }
}

/**
 * This when has no else branch, so adding a NavTab value will not compile until it gets an icon
 * here.
 */
private fun tabIcon(tab: NavTab): ImageVector = when (tab) {
    NavTab.DASHBOARD -> Icons.Filled.Dashboard
    NavTab.ORDERS -> Icons.Filled.ReceiptLong
    NavTab.REPORTS -> Icons.Filled.Assessment
    NavTab.INVENTORY -> Icons.Filled.Inventory
    NavTab.OFFERS -> Icons.Filled.LocalOffer
    NavTab.SETTINGS -> Icons.Filled.Settings
}
