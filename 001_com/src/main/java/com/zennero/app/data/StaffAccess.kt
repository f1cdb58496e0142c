package com.zennero.app.data

import com.zennero.app.model.NavTab

// Role → what a staff member can do.

object StaffAccess {

    const val BRANCH_MANAGER = "Branch Manager"

    // Role label → nav tabs. Branch Manager and unknown labels get every tab.
    fun tabsFor(roleLabel: String): List<NavTab> {
        // Checked before the StaffRole lookup, so this label always gets every tab, whatever
        // StaffRole defines for it.
        if (roleLabel == BRANCH_MANAGER) return NavTab.entries
        val role = StaffRole.entries.firstOrNull { it.label == roleLabel }
        // A label matching no StaffRole gets every tab rather than none.
        return role?.tabs ?: NavTab.entries
    }

    // Per-staff permission set: the member's explicit key list when present
    // and parseable, otherwise the role default.
    fun permsFor(roleLabel: String, member: StaffMember?): StaffPerms {
        val keys = member?.perms
        // If fromKeys returns null, the role default applies instead of an empty grant set.
        if (keys != null) StaffPerms.fromKeys(keys)?.let { return it }
        return permsFor(roleLabel)
    }

    // Per-staff tab set: only custom members use their own tab list.
    fun tabsFor(roleLabel: String, member: StaffMember?): List<NavTab> {
        // Non-custom members' stored tabs are ignored, so a role change takes effect for them.
        val keys = member?.takeIf { it.isCustom }?.tabs
        if (keys != null) {
            // Dashboard is always shown.
            return NavTab.entries.filter { it == NavTab.DASHBOARD || it.name in keys }
        }
        return tabsFor(roleLabel)
    }

    /**
     * Role-only defaults, matched on the label text rather than the enum.
     */
    fun permsFor(roleLabel: String): StaffPerms = when (roleLabel) {
        // Cashier: every grant on.
        StaffRole.CASHIER.label -> StaffPerms(
            quickPay = true, cashNoBill = true, openDrawer = true, discount = true,
            splitBill = true, holdOrder = true, seeSales = true,
        )
        // Waiter: only kitchen notes, adding to a sent order and moving tables are on.
        StaffRole.WAITER.label ->
            StaffPerms.fromKeys(setOf(Perm.QUICK_NOTES.key, Perm.EDIT_ORDERS.key, Perm.MOVE_TABLE.key))
        // Kitchen: no grants at all.
        StaffRole.KITCHEN.label -> StaffPerms.fromKeys(emptySet())
        // Any other label (Manager included): every grant on.
        else -> StaffPerms(
            quickPay = true, cashNoBill = true, openDrawer = true, discount = true,
            splitBill = true, holdOrder = true, seeSales = true,
        )
    }
}
