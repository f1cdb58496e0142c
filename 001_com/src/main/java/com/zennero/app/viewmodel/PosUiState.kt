package com.zennero.app.viewmodel

import com.zennero.app.data.Branch
import com.zennero.app.data.BranchLogos
import com.zennero.app.data.BranchMenu
import com.zennero.app.data.CallRecord
import com.zennero.app.data.CashHandover
import com.zennero.app.data.Customer
import com.zennero.app.data.DeliveryJob
import com.zennero.app.data.DeliveryMan
import com.zennero.app.data.ItemDiscount
import com.zennero.app.data.ItemOverride
import com.zennero.app.data.Offer
import com.zennero.app.data.PayRequest
import com.zennero.app.data.PaymentMethod
import com.zennero.app.data.PlanPackage
import com.zennero.app.data.PunchEvent
import com.zennero.app.data.StaffAccess
import com.zennero.app.data.StaffAccounts
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffPerms
import com.zennero.app.data.TableRequest
import com.zennero.app.data.UpdateInfo
import com.zennero.app.model.AuthMode
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.Category
import com.zennero.app.model.FoodFilter
import com.zennero.app.model.HeldOrder
import com.zennero.app.model.InvoiceDesign
import com.zennero.app.model.InvoiceDesigns
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderItem
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.ParkedBill
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PurchaseItem
import com.zennero.app.model.QuickNotes
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.StaffProfile
import com.zennero.app.model.TableStatus

/**
 * Everything below the constructor is computed on each read, not stored. A copy() therefore never
 * carries stale totals or permissions, but each read redoes the filtering.
 */
data class PosUiState(
    val tables: List<RestaurantTable> = emptyList(),
    val categories: List<Category> = emptyList(),
    val rawCategories: List<Category> = emptyList(),
    val rawItems: List<MenuItem> = emptyList(),
    val selectedCategoryId: String? = null, // null means "All Categories"
    val selectedFilter: FoodFilter = FoodFilter.ALL,
    val searchQuery: String = "",
    val allMenuItems: List<MenuItem> = emptyList(),
    val itemOverrides: Map<String, Map<String, ItemOverride>> = emptyMap(), // branchId -> (itemId -> override)
    val branchMenus: Map<String, BranchMenu> = emptyMap(), // branchId -> menu
    val filteredMenuItems: List<MenuItem> = emptyList(),
    val printersList: List<PrinterConfig> = emptyList(),
    val selectedTable: RestaurantTable? = null,
    val tableOrders: Map<String, List<OrderItem>> = emptyMap(),
    val activeCart: List<OrderItem> = emptyList(),
    val taxPercentage: Double = 0.0,
    val serviceCharge: Double = 0.0,
    val discountAmount: Double = 0.0,
    val discountPercentage: Double = 0.0,
    val currencySymbol: String = "OMR",
    val activeTab: NavTab = NavTab.DASHBOARD,
    val currentTime: String = "",
    val activeStaff: StaffProfile = StaffProfile("Store Admin", "Owner", "Main Branch", "All Day"),
    val heldOrders: List<HeldOrder> = emptyList(),
    val notificationsCount: Int = 0,
    val isDiscountDialogOpen: Boolean = false,
    val isSplitBillDialogOpen: Boolean = false,
    val isHoldOrderDialogOpen: Boolean = false,
    val isPaymentDialogOpen: Boolean = false,
    val isInvoicePreviewDialogOpen: Boolean = false,
    val currentLanguage: String = "English",
    val snackBarMessage: String? = null,
    val totalCashCollected: Double = 0.0,
    val billDateOverride: Long? = null,
    val totalCashWithdrawn: Double = 0.0,
    val totalCashIn: Double = 0.0,
    val cashWithdrawalLogs: List<CashWithdrawalRecord> = emptyList(),
    val activeEditingOrderId: String? = null,
    val parkedBills: List<ParkedBill> = emptyList(),
    val tableOrderIds: Map<String, String> = emptyMap(),
    val ordersList: List<OrderRecord> = emptyList(),
    val restaurantName: String = "RPOS Store",
    val restaurantNameAr: String = "",
    val staffMembers: List<StaffMember> = emptyList(),
    val lastLoginId: String = "",
    val branches: List<Branch> = emptyList(),
    val branchId: String = "",
    val branchLoginId: String = "",
    val itemImages: Map<String, String> = emptyMap(),
    val bossWhatsapp: String = "",
    val mainReportMail: String = "",
    val autoSendPurchasePdf: Boolean = true,
    val paymentEntryEnabled: Boolean = false,
    val paymentEntry: PaymentEntryRequest? = null,
    val isCarDelivery: Boolean = false,
    val carNumber: String = "",
    val carMobile: String = "",
    val customers: List<Customer> = emptyList(),
    val offers: List<Offer> = emptyList(),
    val itemDiscounts: List<ItemDiscount> = emptyList(),
    val pendingFocusToken: Int = 0,
    /** Order Ready alerts waiting to be played & acknowledged. */
    val readyAlerts: List<String> = emptyList(),
    val callAlerts: List<String> = emptyList(),
    val deliveryMen: List<DeliveryMan> = emptyList(),
    val deliveryJobs: List<DeliveryJob> = emptyList(),
    val handovers: List<CashHandover> = emptyList(),
    /** My Account popup (PIN + lock-on-start settings). */
    val myAccountOpen: Boolean = false,
    /** Require the security PIN when the app starts. */
    val pinOnStart: Boolean = true,
    /** Optional customer selected on the billing page. */
    val selectedCustomerId: String? = null,
    /** Auto-send the receipt to the customer's WhatsApp. */
    val whatsappBillEnabled: Boolean = false,
    val tablesOnDashboard: Boolean = true,
    val tablesFullPage: Boolean = false,
    val hiddenPayButtons: Set<String> = emptySet(),
    /** Header buttons for which no PIN is required (absent ⇒ PIN required). */
    val pinOff: Set<String> = emptySet(),
    /** Security: a manager's PIN before a custom discount. */
    val pinForDiscount: Boolean = false,
    /** Security: nothing comes off an order after its KOT without a manager's PIN. */
    val managerApprovalForVoid: Boolean = false,
    /** The "Manager / Owner PIN" prompt: what it asks for; null while closed. */
    val managerPinPrompt: String? = null,
    val printBillOnPay: Boolean = true,
    val kotOnlyForTables: Boolean = true,
    val whatsappCountryCode: String = "968",
    /** Pending WhatsApp bill link; UI consumes it once. */
    val pendingWhatsappBill: String? = null,
    /** Branch identity used on KOT and invoice layouts. */
    val branchName: String = "Main Branch",
    val contactPhone: String = "",
    val vatId: String = "",
    val fullAddress: String = "",
    val crNumber: String = "",
    val receiptFooterNote: String = "Thank you for dining with us! Visit again.",
    val invoiceDesigns: List<InvoiceDesign> = emptyList(),
    val invoiceDesignId: String = InvoiceDesigns.CLASSIC.id,
    val quickNotes: List<String> = QuickNotes.defaults,
    val purchaseItems: List<PurchaseItem> = emptyList(),
    val isAuthenticated: Boolean = false,
    val authMode: AuthMode = AuthMode.LOGIN_PIN,
    val savedEmail: String = "",
    val savedPassword: String = "",
    val savedPin: String = "",
    val pinInput: String = "",
    val authErrorMessage: String? = null,
    val logoImagePath: String? = null,
    /** License state: whether it was checked, active flag and expiry time (0 = no expiry). */
    val licenseChecked: Boolean = false,
    val licenseActive: Boolean = true,
    val licenseExpiresAt: Long = 0L,
    val licensePlan: String = "",
    val supportPhone: String = "",
    val planPackages: List<PlanPackage> = emptyList(),
    val paymentMethods: List<PaymentMethod> = emptyList(),
    val showPlans: Boolean = false,
    val latestPayRequest: PayRequest? = null,
    val payRequestBusy: Boolean = false,
    val payRequestMessage: String? = null,
    /** Server backup status for the Backup & Restore dialog. */
    val lastServerBackupAt: Long = 0L,
    val serverBackupBusy: Boolean = false,
    val serverBackupMessage: String? = null,
    /** QR check-in: branch QR id + live table-arrival requests. */
    val qrId: String = "",
    val tableRequests: List<TableRequest> = emptyList(),
    /** Order-ready alert tone: user-picked custom notification sound, null = built-in ringtone. */
    val bellSoundPath: String? = null,
    /** In-app auto-update: set when the server advertises a newer version. */
    val availableUpdate: UpdateInfo? = null,
    /** The user tapped "Later" for this session. */
    val updateDismissed: Boolean = false,
    /** Background APK download progress % while updating, null = idle. */
    /** Staff calls waiting in this branch's call slot of the cloud (see [PosViewModel.myCalls]). */
    val calls: List<CallRecord> = emptyList(),
    val updateProgress: Int? = null,
    /** Today's punches read from the attendance terminals, oldest first. */
    val attendance: List<PunchEvent> = emptyList(),
) {
    /** This device's own staff account: a match on name + role + this branch, else on name + role. */
    val activeMember: StaffMember? get() =
        staffMembers.firstOrNull { it.name == activeStaff.name && it.role.label == activeStaff.role && it.branchId == branchId }
            ?: staffMembers.firstOrNull { it.name == activeStaff.name && it.role.label == activeStaff.role }

    /** NavTabs accessible to the current account. */
    val allowedTabs: List<NavTab> get() = StaffAccess.tabsFor(activeStaff.role, activeMember)

    /** Orders shown in reports: the account's own orders since its shift start, or the branch's / all orders without an account. */
    val reportOrders: List<OrderRecord>
        get() {
            // Reports start at the shift start; without an account on a non-branch device it is 0,
            // so nothing is cut off by time.
            val from = myShiftStart
            // With no matching staff account, a branch device sees its own branch's orders since its
            // drawer was last emptied, and any other device sees every order unfiltered.
            val me = activeMember
                ?: return if (isBranchDevice) ordersList.filter { it.branchId == branchId && it.dayTime >= from } else ordersList
            val name = me.name.trim()
            // An order counts for the account if it is in the account's branch and the account
            // either served it or took the payment. Names are trimmed and compared ignoring case.
            return ordersList.filter {
                it.branchId == me.branchId && it.dayTime >= from &&
                    (it.servedBy.trim().equals(name, true) || it.paidBy.trim().equals(name, true))
            }
        }

    /** Start of the current shift: after the last emptied branch drawer handover, or the account's last clearance. */
    val myShiftStart: Long
        get() {
            val me = activeMember
                ?: return if (isBranchDevice) {
                    // Only handovers of this branch's own drawer that left it empty count. A
                    // leftover up to 0.0005 is treated as empty to absorb floating-point
                    // remainders.
                    handovers
                        .filter { it.staff == "__branch_drawer__" && it.branchId == branchId && it.drawerLeft in 0.0..0.0005 }
                        .maxOfOrNull { it.at + 1L } ?: 0L
                } else {
                    0L
                }
            // An account's shift start comes from StaffAccounts.clearedAt over the same orders and
            // handovers.
            return StaffAccounts.clearedAt(me.name, me.branchId, ordersList, handovers)
        }

    /** Invoice design: the branch's own choice on a branch device, else the store setting. */
    val activeInvoiceDesign: InvoiceDesign
        get() {
            // A branch's own design is used only on a branch device. A blank or missing branch
            // choice falls back to the store-wide invoiceDesignId.
            val branchDesign = if (isBranchDevice) currentBranch?.invoiceDesignId ?: "" else ""
            return InvoiceDesigns.find(branchDesign.ifBlank { invoiceDesignId }, invoiceDesigns)
        }

    // A blank id never matches a branch. An id absent from branches also yields null, which the
    // invoice fields below turn into blanks.
    val currentBranch: Branch?
        get() = if (branchId.isBlank()) null else branches.firstOrNull { it.id == branchId }

    // On a branch device a blank or missing branch name falls back to branchName.
    val invoiceName: String
        get() = if (isBranchDevice) currentBranch?.name?.takeIf { it.isNotBlank() } ?: branchName else restaurantName

    val invoiceNameAr: String
        get() = if (isBranchDevice) currentBranch?.nameAr ?: "" else restaurantNameAr

    // A branch device prints its branch as the invoice name, so no separate branch line is added.
    val invoiceBranchLine: String
        get() = if (isBranchDevice) "" else branchName

    // On a branch device the logo comes from BranchLogos; it is null when the branch is not in the
    // list.
    val invoiceLogoPath: String?
        get() = if (isBranchDevice) currentBranch?.let { BranchLogos.pathFor(it) } else logoImagePath

    val invoicePhone: String
        get() = if (isBranchDevice) currentBranch?.phone ?: "" else contactPhone

    val invoiceAddress: String
        get() = if (isBranchDevice) currentBranch?.address ?: "" else fullAddress

    /** Resolved bill/report visibility for the current account. */
    val perms: StaffPerms get() = StaffAccess.permsFor(activeStaff.role, activeMember)

    /** True when this device is logged in to a branch. */
    val isBranchDevice: Boolean get() = branchId.isNotBlank()

    /** Tables belonging to this device's branch. */
    val myTables: List<RestaurantTable>
        get() = tables.filter { it.branchId == branchId }

    /** Item discounts that are live right now, itemId -> percent. */
    val activeItemDiscounts: Map<String, Double>
        get() {
            // Skips reading the clock when no discounts exist.
            if (itemDiscounts.isEmpty()) return emptyMap()
            val now = System.currentTimeMillis()
            // The clock is read once so every discount is judged at the same instant. With two
            // live entries for one item, the later one in the list wins.
            return itemDiscounts.filter { it.activeAt(now) }.associate { it.itemId to it.percent }
        }

    /** [item]'s unit price at [now], less its live item discount (a size line counts under its item). */
    fun discountedPrice(item: MenuItem, now: Long = System.currentTimeMillis()): Double {
        val baseId = item.id.substringBefore(MenuItem.SIZE_SEPARATOR)
        // Like [activeItemDiscounts]: with two live entries for one item, the later one wins.
        val pct = itemDiscounts.lastOrNull { it.itemId == baseId && it.activeAt(now) }?.percent ?: return item.price
        return item.price * (1 - pct / 100.0)
    }

    /** Net cash that should be in the drawer right now
     *  (cash collected + manual cash in − cash withdrawn). */
    val cashInDrawer: Double
        get() = (totalCashCollected + totalCashIn - totalCashWithdrawn).coerceAtLeast(0.0)

    /** Sum of the active cart. */
    val subtotal: Double get() = activeCart.sumOf { it.totalPrice }

    /**
     * The bill total currently shown on [table]: the live cart if the table is selected,
     * else the table's pending order, else the latest open order recorded for it.
     */
    fun tableBillAmount(table: RestaurantTable): Double {
        // The selected table always shows the live cart, even when the cart is empty, and never
        // falls back to stored orders.
        if (table.id == selectedTable?.id) return activeCart.sumOf { it.totalPrice }
        val mem = tableOrders[table.id]; if (!mem.isNullOrEmpty()) return mem.sumOf { it.totalPrice }
        // When nothing is in memory, the newest open, non-empty order recorded for the table is
        // used. Orders with a blank branch match every branch.
        val latest = ordersList
            .filter { it.isOpen && it.itemsList.isNotEmpty() && (it.branchId.isBlank() || it.branchId == branchId) }
            .filter { it.source.startsWith("Table ${table.number} (") || it.source.equals(table.name, true) || it.source.endsWith("(${table.name})") }
            .maxByOrNull { it.createdAt } ?: return 0.0
        // totalAmount is text, so everything except digits and dots is stripped before parsing.
        // For example, "OMR 1,234.500" becomes "1234.500", which parses to 1234.5. Text that still
        // fails to parse gives 0.0.
        return latest.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
    }

    /** Occupied or non-empty tables other than the selected one. */
    val otherOpenTables: List<RestaurantTable>
        get() = tables.filter { t ->
            t.id != selectedTable?.id && ((t.status == TableStatus.OCCUPIED) || !tableOrders[t.id].isNullOrEmpty())
        }

    /**
     * Open non-table orders of this branch shown as pending bills, excluding the order
     * currently being edited.
     */
    val openKitchenOrders: List<OrderRecord>
        get() {
            val now = System.currentTimeMillis()
            return ordersList.filter { o ->
                o.isOpen && o.itemsList.isNotEmpty() &&
                !o.source.startsWith("Table ") && o.id != activeEditingOrderId &&
                (o.branchId.isBlank() || o.branchId == branchId)
            }
        }

    /**
     * Count shown on the "Pending Bills" nav button: parked bills + other open tables
     * + open kitchen orders.
     */
    val pendingBillCount: Int get() = parkedBills.size + otherOpenTables.size + openKitchenOrders.size

    /**
     * Resolved discount amount: a typed percentage ([discountPercentage] > 0) takes priority
     * and is computed on the subtotal; otherwise the fixed [discountAmount].
     */
    val calculatedDiscount: Double
        get() = if (discountPercentage > 0.0) subtotal * discountPercentage / 100.0 else discountAmount

    // Clamped at 0 so a fixed discount larger than the subtotal cannot drive tax or the total
    // negative.
    val subtotalAfterDiscount: Double get() = (subtotal - calculatedDiscount).coerceAtLeast(0.0)
    val taxAmount: Double get() = subtotalAfterDiscount * taxPercentage / 100.0
    // Service charge is added flat after tax and is not itself taxed. For example, subtotal 10
    // with a 10% discount gives 9; 5% tax adds 0.45; a 0.5 service charge makes 9.95.
    val grandTotal: Double get() = subtotalAfterDiscount + taxAmount + serviceCharge

    /** Whole days left on the current license, null when unchecked or without expiry. */
    fun licenseDaysLeft(now: Long = System.currentTimeMillis()): Long? {
        // Returns null until the license has been checked or when expiry is 0 (no expiry).
        if (!licenseChecked || licenseExpiresAt <= 0L) return null
        // floorDiv rounds toward negative infinity, so 36 h left gives 1 and 1 h past expiry gives
        // −1 rather than 0.
        return Math.floorDiv(licenseExpiresAt - now, 24L * 60 * 60 * 1000)
    }

    /** True when usage must be blocked: the license is inactive or its expiry has passed. */
    fun isLicenseBlocked(now: Long = System.currentTimeMillis()): Boolean =
        licenseChecked && (!licenseActive || (licenseExpiresAt > 0 && now >= licenseExpiresAt))
}
