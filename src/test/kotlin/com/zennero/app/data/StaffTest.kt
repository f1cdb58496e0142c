/*
 * Checks StaffAccess, which gives permissions and nav tabs by role unless a member carries their
 * own sets. It also checks StaffAccounts.build, which works out what each staff member took in and
 * how much cash they still hold once handovers and drawer takes are counted against it.
 */
package com.zennero.app.data

import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderRecord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StaffTest {
    /**
     * The name doubles as the member's id. The PIN is 1234 and the branch is b1. Null perms or
     * tabs mean the role's defaults apply.
     */
    private fun member(name: String, role: StaffRole = StaffRole.CASHIER, perms: Set<String>? = null, tabs: Set<String>? = null) =
        StaffMember(name, name, "", role, "1234", "b1", perms = perms, tabs = tabs)

    @Test
    fun `permissions follow the role unless the member has their own`() {
        // Cashiers and managers get every permission.
        assertEquals(Perm.all, StaffAccess.permsFor(StaffRole.CASHIER.label).keys())
        assertEquals(Perm.all, StaffAccess.permsFor(StaffRole.MANAGER.label).keys())
        val waiter = StaffAccess.permsFor(StaffRole.WAITER.label)
        assertFalse(waiter.quickPay || waiter.discount || waiter.openDrawer || waiter.seeSales)
        assertTrue(waiter.moveTable && waiter.editOrders)
        // Kitchen staff get no permissions at all.
        assertEquals(emptySet(), StaffAccess.permsFor(StaffRole.KITCHEN.label).keys())
        val custom = member("Sara", StaffRole.WAITER, perms = setOf(Perm.DISCOUNT.key))
        // A member's own set replaces the role's set outright: this waiter keeps DISCOUNT only and
        // loses moveTable and editOrders.
        assertEquals(setOf(Perm.DISCOUNT.key), StaffAccess.permsFor(StaffRole.WAITER.label, custom).keys())

        assertEquals(NavTab.entries, StaffAccess.tabsFor(StaffAccess.BRANCH_MANAGER))
        // A kitchen member with no tabs of their own sees only the dashboard.
        assertEquals(listOf(NavTab.DASHBOARD), StaffAccess.tabsFor(StaffRole.KITCHEN.label, member("K")))
        val tabs = StaffAccess.tabsFor(StaffRole.KITCHEN.label, custom.copy(tabs = setOf(NavTab.REPORTS.name)))
        // The member's tabs come after DASHBOARD, which is always kept first.
        assertEquals(listOf(NavTab.DASHBOARD, NavTab.REPORTS), tabs)
    }

    @Test
    fun `handovers and drawer takes settle the cash staff hold`() {
        // Each order is served and paid by the same person in branch b1.
        fun paid(id: String, who: String, total: String, mode: String, at: Long) =
            OrderRecord(id, "POS", "", emptyList(), total, mode, true, "", "", createdAt = at, branchId = "b1",
                servedBy = who, paidBy = who, paidAt = at)
        // Ali takes 10 in cash and 5 by card; Sara takes 4 in cash.
        val orders = listOf(paid("1", "Ali", "10", "Cash", 100), paid("2", "Sara", "4", "Cash", 150), paid("3", "Ali", "5", "Card", 160))
        // Ali hands 3.0 of his cash to Boss at time 200.
        val handover = CashHandover("h1", "Ali", "b1", "Souq", 3.0, 200, "Boss")
        // The range is 0 to 1000 and Main is the fallback branch name. The drawer take of 8.0 is
        // made in b1 at time 300.
        val accounts = StaffAccounts.build(
            orders, orders, listOf(handover), 0, 1000, "Main", listOf(member("Ali"), member("Sara")),
            listOf(DrawerTake("b1", 300, 8.0)),
        )
        // The take draws Ali's 7 down first, then 1 of Sara's 4.
        assertEquals(listOf("Sara" to 3.0, "Ali" to 0.0), accounts.map { it.staff to it.cashToHandOver })
        // Ali comes second in the result.
        val ali = accounts[1]
        // received 15 is 10 cash plus 5 card. handedInPeriod 10 is the 3 handed over plus the 7
        // drawn by the take.
        assertEquals(listOf(15.0, 10.0, 5.0, 10.0), listOf(ali.received, ali.cash, ali.card, ali.handedInPeriod))
        // Sara's 1 is the remainder of the 8.0 take.
        assertEquals(1.0, accounts[0].handedInPeriod)
    }
}
