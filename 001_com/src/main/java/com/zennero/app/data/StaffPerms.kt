/*
 * Converts between a flag-per-permission record and the set of Perm key strings, the same shape as
 * StaffMember.perms. keys() adds a key for each true flag, and fromKeys() sets each flag from
 * whether its key is in the set.
 */
package com.zennero.app.data

/**
 * The last six flags default to true only when constructed directly; fromKeys passes every flag
 * explicitly.
 */
data class StaffPerms(
    val quickPay: Boolean,
    val cashNoBill: Boolean,
    val openDrawer: Boolean,
    val discount: Boolean,
    val splitBill: Boolean,
    val holdOrder: Boolean,
    val seeSales: Boolean,
    val editQuickNotes: Boolean = true,
    val editOrders: Boolean = true,
    val returnItems: Boolean = true,
    val changePrice: Boolean = true,
    val moveTable: Boolean = true,
    val receiveCash: Boolean = true,
) {
    /**
     * Each key is added only when its flag is true, so a record with every flag false yields an
     * empty set.
     */
    fun keys(): Set<String> = buildSet {
        if (quickPay) add(Perm.TAKE_PAYMENT.key)      // tied to taking payment
        if (editOrders) add(Perm.EDIT_ORDERS.key)
        if (returnItems) add(Perm.RETURN_ITEMS.key)
        if (changePrice) add(Perm.CHANGE_PRICE.key)
        if (discount) add(Perm.DISCOUNT.key)
        if (splitBill) add(Perm.SPLIT_BILL.key)
        if (holdOrder) add(Perm.HOLD_ORDER.key)
        if (cashNoBill) add(Perm.CASH_NO_BILL.key)
        if (openDrawer) add(Perm.OPEN_DRAWER.key)
        if (moveTable) add(Perm.MOVE_TABLE.key)
        if (seeSales) add(Perm.SEE_SALES.key)
        if (editQuickNotes) add(Perm.QUICK_NOTES.key)
        if (receiveCash) add(Perm.RECEIVE_CASH.key)
    }
    companion object {
        /**
         * Any missing key makes its flag false, even for flags that default to true. An empty set
         * gives all false, and keys that no flag checks are ignored.
         */
        fun fromKeys(k: Set<String>) = StaffPerms(
            quickPay = Perm.TAKE_PAYMENT.key in k,
            cashNoBill = Perm.CASH_NO_BILL.key in k,
            openDrawer = Perm.OPEN_DRAWER.key in k,
            discount = Perm.DISCOUNT.key in k,
            splitBill = Perm.SPLIT_BILL.key in k,
            holdOrder = Perm.HOLD_ORDER.key in k,
            seeSales = Perm.SEE_SALES.key in k,
            editQuickNotes = Perm.QUICK_NOTES.key in k,
            editOrders = Perm.EDIT_ORDERS.key in k,
            returnItems = Perm.RETURN_ITEMS.key in k,
            changePrice = Perm.CHANGE_PRICE.key in k,
            moveTable = Perm.MOVE_TABLE.key in k,
            receiveCash = Perm.RECEIVE_CASH.key in k,
        )
    }
}
