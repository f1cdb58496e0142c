/*
 * Describes the Restaurant Profile form's saved fields and reads the Settings tab's device config
 * back into the UI state. SettingsKeys names the entries, and withSavedSettings copies each one
 * into PosUiState. Booleans, the tax number and comma-joined sets are parsed on the way in. A key
 * that is absent or fails to parse leaves the current value unchanged.
 */
package com.zennero.app.viewmodel

/**
 * What the Restaurant Profile form saves: the shop's identity printed on bills and its store
 * login. [taxPercent] is the text typed in the tax field.
 */
data class RestaurantProfile(
    val name: String,
    val nameAr: String,
    val branchName: String,
    val phone: String,
    val email: String,
    val password: String,
    val pin: String,
    val vatId: String,
    val taxPercent: String,
    val address: String,
    val footer: String,
)

/** Config keys of the Settings tab's device settings; a set is stored comma-joined. */
internal object SettingsKeys {
    /**
     * These strings are the stored key names, so renaming one stops it from matching values saved
     * under the old name.
     */
    const val NAME_AR = "restaurantNameAr"
    const val TAX_PERCENT = "taxPercentage"
    const val FOOTER = "receiptFooterNote"
    const val BOSS_WHATSAPP = "bossWhatsapp"
    const val AUTO_SEND_PDF = "autoSendPurchasePdf"
    const val MAIN_REPORT_MAIL = "mainReportMail"
    const val WHATSAPP_BILL = "whatsappBillEnabled"
    const val COUNTRY_CODE = "whatsappCountryCode"
    const val TABLES_ON_DASHBOARD = "tablesOnDashboard"
    const val TABLES_FULL_PAGE = "tablesFullPage"
    const val HIDDEN_PAY_BUTTONS = "hiddenPayButtons"
    const val PIN_OFF = "pinOff"
    const val PIN_FOR_DISCOUNT = "pinForDiscount"
    const val APPROVAL_TO_VOID = "managerApprovalForVoid"
    const val PRINT_BILL_ON_PAY = "printBillOnPay"
    const val KOT_ONLY_FOR_TABLES = "kotOnlyForTables"
    const val BELL_SOUND = "bellSound"
    const val PAYMENT_ENTRY = "paymentEntryEnabled"
}

/** This state with the Settings tab's values from the device config [c]; a missing key keeps the default. */
internal fun PosUiState.withSavedSettings(c: Map<String, String>): PosUiState {
    // toBooleanStrictOrNull accepts only "true" or "false", so a stored value such as "yes" or
    // "TRUE" keeps the default.
    fun flag(key: String, default: Boolean) = c[key]?.toBooleanStrictOrNull() ?: default
    // For example "Cash,,Card" gives {"Cash","Card"}, and a stored empty string gives an empty set
    // rather than the default, because the key is present.
    fun set(key: String, default: Set<String>) =
        c[key]?.let { raw -> raw.split(',').filter { it.isNotBlank() }.toSet() } ?: default
    // copy keeps every field not named here, so settings without a key are untouched.
    return copy(
        restaurantNameAr = c[SettingsKeys.NAME_AR] ?: restaurantNameAr,
        taxPercentage = c[SettingsKeys.TAX_PERCENT]?.toDoubleOrNull() ?: taxPercentage,
        receiptFooterNote = c[SettingsKeys.FOOTER] ?: receiptFooterNote,
        bossWhatsapp = c[SettingsKeys.BOSS_WHATSAPP] ?: bossWhatsapp,
        autoSendPurchasePdf = flag(SettingsKeys.AUTO_SEND_PDF, autoSendPurchasePdf),
        mainReportMail = c[SettingsKeys.MAIN_REPORT_MAIL] ?: mainReportMail,
        whatsappBillEnabled = flag(SettingsKeys.WHATSAPP_BILL, whatsappBillEnabled),
        whatsappCountryCode = c[SettingsKeys.COUNTRY_CODE] ?: whatsappCountryCode,
        tablesOnDashboard = flag(SettingsKeys.TABLES_ON_DASHBOARD, tablesOnDashboard),
        tablesFullPage = flag(SettingsKeys.TABLES_FULL_PAGE, tablesFullPage),
        hiddenPayButtons = set(SettingsKeys.HIDDEN_PAY_BUTTONS, hiddenPayButtons),
        pinOff = set(SettingsKeys.PIN_OFF, pinOff),
        pinForDiscount = flag(SettingsKeys.PIN_FOR_DISCOUNT, pinForDiscount),
        managerApprovalForVoid = flag(SettingsKeys.APPROVAL_TO_VOID, managerApprovalForVoid),
        printBillOnPay = flag(SettingsKeys.PRINT_BILL_ON_PAY, printBillOnPay),
        kotOnlyForTables = flag(SettingsKeys.KOT_ONLY_FOR_TABLES, kotOnlyForTables),
        bellSoundPath = c[SettingsKeys.BELL_SOUND]?.takeIf { it.isNotBlank() } ?: bellSoundPath,
        paymentEntryEnabled = flag(SettingsKeys.PAYMENT_ENTRY, paymentEntryEnabled),
    )
}
