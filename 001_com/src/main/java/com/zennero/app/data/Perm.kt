/*
 * Each constant pairs the string key stored in a level's permission list with a display label and
 * a hint. The key, not the enum name, is what gets stored, so changing a key changes which stored
 * entries match.
 */
package com.zennero.app.data

/**
 * A single permission that can be granted to a permission level.
 * The level lists Perm keys.
 */
enum class Perm(val key: String, val label: String, val hint: String) {
    TAKE_PAYMENT("takePayment", "Take payment", "Cash / card / online from the bill"),
    EDIT_ORDERS("editOrders", "Edit sent orders", "Open a KOT order again and add more items"),
    RETURN_ITEMS("returnItems", "Return / cancel items", "Take back items the kitchen already has"),
    CHANGE_PRICE("changePrice", "Change item price", "Edit the price on the bill or in the menu"),
    /**
     * An empty hint means the permission has no extra explanation text.
     */
    DISCOUNT("discount", "Give discount", ""),
    SPLIT_BILL("splitBill", "Split bill", ""),
    HOLD_ORDER("holdOrder", "Hold order", ""),
    CASH_NO_BILL("cashNoBill", "Cash without bill & credit (due)", ""),
    OPEN_DRAWER("openDrawer", "Open cash drawer", ""),
    MOVE_TABLE("moveTable", "Move order to another table", ""),
    SEE_SALES("seeSales", "See sales figures", "Today's sales on the home screen"),
    QUICK_NOTES("quickNotes", "Change quick kitchen notes", ""),
    RECEIVE_CASH("receiveCash", "Receive cash from staff", "Record cash handed over (Reports > Staff Accounts)");

    /**
     * all is rebuilt from entries on every read and holds all 13 keys; they are distinct, so none
     * collapse in the set.
     */
    companion object {
        /** Keys of every permission. */
        val all: Set<String> get() = entries.map { it.key }.toSet()
    }
}
