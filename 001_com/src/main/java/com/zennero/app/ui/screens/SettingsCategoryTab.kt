/*
 * Pairs each settings category with a display label and a Material icon, so a screen can build its
 * category list from this one enum; declaration order sets each entry's ordinal and the order that
 * entries returns.
 */
package com.zennero.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Money
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Labels are all distinct but icons are not, so tell categories apart by the entry itself or its
 * label, never by its icon.
 */
enum class SettingsCategoryTab(val label: String, val icon: ImageVector) {
    RESTAURANT("Restaurant Profile", Icons.Default.Store),
    TABLES("Table Management", Icons.Default.Restaurant),
    BILL_SCREEN("Bill Screen & Buttons", Icons.Default.Tune),
    PRINTERS("Multi-Printer Setup", Icons.Default.Print),
    CASH_DRAWER("Cash Drawer", Icons.Default.Money),
    PURCHASE_ORDER("Stock Purchase Order", Icons.Default.ShoppingCart),
    STORE_EXPENSES("Store Expenses", Icons.Default.Inventory2),
    /**
     * The only icon here taken from the auto-mirrored set, which flips horizontally in
     * right-to-left layouts.
     */
    INVOICE_DESIGN("Invoice Design", Icons.AutoMirrored.Filled.ReceiptLong),
    /**
     * Shares the Store icon with RESTAURANT.
     */
    BRANCHES("Branches", Icons.Default.Store),
    CUSTOMERS("Customers & Contacts", Icons.Default.Contacts),
    USERS("User Management", Icons.Default.Person),
    DRIVERS("Driver Management", Icons.Default.LocalShipping),
    SECURITY("Security & System", Icons.Default.Security),
    CAMERAS("IP Cameras", Icons.Default.PhotoCamera),
    SUBSCRIPTION("Subscription & Plans", Icons.Default.CardMembership),
    /**
     * Declared last, so it has the highest ordinal.
     */
    DELETE_DATA("Delete Data", Icons.Default.DeleteOutline)
}
