package com.zennero.app.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.AppPaths
import com.zennero.app.data.AutoTranslate
import com.zennero.app.data.BackupExport
import com.zennero.app.data.BossMail
import com.zennero.app.data.Branch
import com.zennero.app.data.AppUpdate
import com.zennero.app.data.BranchCodec
import com.zennero.app.data.BranchMenu
import com.zennero.app.data.BranchMenuCodec
import com.zennero.app.data.BulkImport
import com.zennero.app.data.CallRecord
import com.zennero.app.data.CashHandover
import com.zennero.app.data.Customer
import com.zennero.app.data.CustomerCodec
import com.zennero.app.data.CustomerEntry
import com.zennero.app.data.CustomerImport
import com.zennero.app.data.DeliveryJob
import com.zennero.app.data.DeliveryMan
import com.zennero.app.data.DeliveryManCodec
import com.zennero.app.data.DeviceLocation
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.HandoverCodec
import com.zennero.app.data.HealthLog
import com.zennero.app.data.ItemDiscount
import com.zennero.app.data.ItemDiscountCodec
import com.zennero.app.data.ItemImages
import com.zennero.app.data.ItemOverride
import com.zennero.app.data.ItemOverrideCodec
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.MockData
import com.zennero.app.data.Offer
import com.zennero.app.data.OfferCodec
import com.zennero.app.data.OfferPalettes
import com.zennero.app.data.OnlineOrder
import com.zennero.app.data.OnlineOrderItem
import com.zennero.app.data.OnlineOrderStore
import com.zennero.app.data.OrderPhotos
import com.zennero.app.data.PaymentMethod
import com.zennero.app.data.PlanPackage
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.Plans
import com.zennero.app.data.PrinterNetwork
import com.zennero.app.data.PunchEvent
import com.zennero.app.data.ReportExporter
import com.zennero.app.data.SalesReport
import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.data.SettingsCodec
import com.zennero.app.data.StaffCodec
import com.zennero.app.data.StaffMember
import com.zennero.app.data.TableQr
import com.zennero.app.data.TableRequest
import com.zennero.app.data.TerminalClients
import com.zennero.app.data.TerminalDevice
import com.zennero.app.data.TerminalSettingsStore
import com.zennero.app.data.WhatsApp
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.AuthMode
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.Category
import com.zennero.app.model.FoodFilter
import com.zennero.app.model.HeldOrder
import com.zennero.app.model.InvoiceDesign
import com.zennero.app.model.InvoiceDesignCodec
import com.zennero.app.model.InvoiceDesigns
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import com.zennero.app.model.OfferPosterInfo
import com.zennero.app.model.OfferPosterRenderer
import com.zennero.app.model.OrderItem
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.ParkedBill
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.PurchaseItem
import com.zennero.app.model.PurchaseItemCodec
import com.zennero.app.model.QuickNotes
import com.zennero.app.model.ReceiptCanvas
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.StaffProfile
import com.zennero.app.model.TableStatus
import com.zennero.app.model.dailyOrderNo
import com.zennero.app.model.fullKotLines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Collections
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import com.zennero.app.data.LanSync
import com.zennero.app.data.PendingOrders
import com.zennero.app.data.RecordSync
import com.zennero.app.data.ServerBackup
import com.zennero.app.data.StoreExpense
import com.zennero.app.data.SyncStatus
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.updateAndGet
import com.zennero.app.data.StaffRole
import com.zennero.app.data.Perm
import com.zennero.app.model.QrCardInfo
import com.zennero.app.model.QrCardRenderer

/**
 * The till's one view model: holds [PosUiState] (loaded from [LocalStore] and the codecs at
 * start) and the actions of sign-in, lock, navigation and the account popup. Split-out pieces in
 * this package work on [_uiState] directly.
 */
class PosViewModel : ViewModel() {

    internal val _uiState = MutableStateFlow(loadState())
    val uiState: StateFlow<PosUiState> = _uiState.asStateFlow()

    private val _clock = MutableStateFlow(clockText())
    /** Header clock, ticking once a second. */
    val clock: StateFlow<String> = _clock.asStateFlow()

    init {
        viewModelScope.launch {
            while (true) {
                _clock.value = clockText()
                delay(1000)
            }
        }
        // A store already set up on this device watches its licence before anyone signs in.
        if (_uiState.value.savedEmail.isNotBlank()) startRealtimeOrderSync()
    }

    // ── Base ─────────────────────────────────────────────────────────────────────

    fun showSnackBar(message: String) = _uiState.update { it.copy(snackBarMessage = message) }

    fun dismissSnackBar() = _uiState.update { it.copy(snackBarMessage = null) }

    /** Opens [tab]; one whose PIN row is on (or Reports without "See sales figures") asks for a manager's PIN first. */
    fun switchTab(tab: NavTab) {
        val s = _uiState.value
        val ask = tab != NavTab.DASHBOARD && tab != s.activeTab && tab.name.lowercase() !in s.pinOff
        if (!allowed(Perm.SEE_SALES.takeIf { tab == NavTab.REPORTS }, ask, askWhy = tab.label) { switchTab(tab) }) return
        _uiState.update { it.copy(activeTab = tab) }
    }

    /** "English", "Arabic" or "Bengali"; remembered across launches. */
    fun setLanguage(language: String) {
        _uiState.update { it.copy(currentLanguage = language) }
        LocalStore.updateConfig(mapOf("language" to language))
    }

    // ── Sign-in ──────────────────────────────────────────────────────────────────

    fun setAuthMode(mode: AuthMode) = _uiState.update { it.copy(authMode = mode, authErrorMessage = null) }

    /** Digits typed on the PIN pad (anything else is dropped). */
    fun setPinInput(value: String) =
        _uiState.update { it.copy(pinInput = value.filter(Char::isDigit).take(8), authErrorMessage = null) }

    /** Opens the till for the store PIN (the owner, or the branch on a branch login) or a staff member's PIN. */
    fun submitPin() {
        val s = _uiState.value
        val pin = s.pinInput
        if (pin.isEmpty()) return
        val member = s.staffMembers.firstOrNull { it.pin.isNotBlank() && it.pin == pin }
        val profile = when {
            s.savedPin.isNotBlank() && pin == s.savedPin -> storeProfile(s)
            member != null -> StaffProfile(member.name, member.role.label, s.invoiceName, "All Day")
            else -> {
                _uiState.update { it.copy(pinInput = "", authErrorMessage = "Wrong PIN") }
                return
            }
        }
        _uiState.update {
            it.copy(isAuthenticated = true, activeStaff = profile, pinInput = "", authErrorMessage = null)
        }
    }

    /** Store e-mail + password: the cloud, then a branch login, then the offline cache (see [LoginWithPasswordResult]). */
    fun loginWithPassword(email: String, password: String) {
        val e = email.trim()
        val p = password.trim()
        if (e.isEmpty() || p.isEmpty()) {
            _uiState.update { it.copy(authErrorMessage = "Enter the e-mail and password") }
            return
        }
        _uiState.update { it.copy(authErrorMessage = null) }
        FirebaseManager.verifyStoreLogin(e, p) { ok, data ->
            viewModelScope.launch(Dispatchers.Main) { LoginWithPasswordResult(ok, data, this@PosViewModel, p, e).run() }
        }
    }

    /**
     * Registers a new store: its cloud config and a trial licence of [TRIAL_DAYS] days, then the
     * setup wizard for the business details.
     */
    fun registerStore(restaurantName: String, email: String, password: String, pin: String) {
        val name = restaurantName.trim()
        val e = email.trim()
        val p = password.trim()
        val error = when {
            name.isEmpty() || e.isEmpty() || p.isEmpty() || pin.isEmpty() -> "Fill in every field"
            '@' !in e -> "Enter a valid e-mail"
            pin.any { !it.isDigit() } -> "The PIN takes digits only"
            else -> null
        }
        if (error != null) {
            _uiState.update { it.copy(authErrorMessage = error) }
            return
        }
        // The cloud writes below join the new store under these credentials.
        FirebaseManager.useCredentials(e, p, "")
        viewModelScope.launch {
            // A store that already holds a licence signs in instead: registering it again must not
            // start a new trial. Without the cloud no store can be registered.
            when (withContext(Dispatchers.IO) { FirebaseManager.licenseExists(e) }) {
                false -> createStore(name, e, p, pin)
                true -> _uiState.update { it.copy(authErrorMessage = "This e-mail already has a store: sign in instead") }
                null -> _uiState.update { it.copy(authErrorMessage = "Registering needs the cloud: check the connection") }
            }
        }
    }

    private fun createStore(name: String, e: String, p: String, pin: String) {
        if (!e.equals(_uiState.value.savedEmail, ignoreCase = true)) forgetPreviousStore(e)
        // The sample menu and tables start a new store only: kept as its catalog, so no server copy is asked for.
        loadTill(e)
        _uiState.value.let { LocalPosStorage.saveCatalog(e, it.rawCategories, it.rawItems, it.tables, false) }
        val branch = "Main Branch"
        val expiresAt = System.currentTimeMillis() + TRIAL_DAYS * DAY_MS
        FirebaseManager.saveStoreConfig(e, name, branch, pin, p)
        FirebaseManager.createTrialLicense(e, name, expiresAt)
        LocalStore.saveConfig(
            isSetupComplete = true, email = e, pin = pin, restaurantName = name, branchName = branch,
            phone = "", taxNumber = "", address = "", logoPath = null, password = p,
        )
        _uiState.update {
            it.copy(
                restaurantName = name, branchName = branch, savedEmail = e, savedPassword = p, savedPin = pin,
                activeStaff = StaffProfile(ownerDisplayName(e), "Owner", "$name - $branch", "All Day"),
                activeTab = NavTab.DASHBOARD, authMode = AuthMode.SETUP_WIZARD, authErrorMessage = null,
            )
        }
        applyLicense(mapOf("active" to "true", "plan" to "trial", "expiresAt" to expiresAt.toString()))
        rememberLogin(e)
        startRealtimeOrderSync()
    }

    /** Last step of the setup wizard: the business details printed on bills, then the till opens. */
    fun finishSetup(phone: String, vatId: String, address: String) {
        LocalStore.updateConfig(mapOf("phone" to phone.trim(), "taxNumber" to vatId.trim(), "address" to address.trim()))
        _uiState.update {
            it.copy(
                contactPhone = phone.trim(), vatId = vatId.trim(), fullAddress = address.trim(),
                isAuthenticated = true, authMode = AuthMode.LOGIN_PIN,
            )
        }
        showSnackBar("Welcome to ${_uiState.value.restaurantName}!")
    }

    /** Forgot password: the platform's support number, shown on that page. */
    fun loadSupportPhone() = FirebaseManager.fetchSupportPhone { phone ->
        if (!phone.isNullOrBlank()) _uiState.update { it.copy(supportPhone = phone) }
    }

    /** Clears what this device holds of the previous store before another store signs in. */
    internal fun forgetPreviousStore(email: String) {
        val old = _uiState.value.savedEmail
        FirebaseManager.stopListening()
        FirebaseManager.dropPendingOrders(old)
        LocalStore.updateConfig(STORE_KEYS.associateWith { "" })
        _uiState.update {
            PosUiState(
                currentLanguage = it.currentLanguage, pinOnStart = it.pinOnStart,
                lastLoginId = email, authMode = it.authMode,
                availableUpdate = it.availableUpdate, updateDismissed = it.updateDismissed, // the device's, not the store's
            )
        }
    }

    internal fun rememberLogin(email: String) {
        _uiState.update { it.copy(lastLoginId = email) }
        LocalStore.updateConfig(mapOf("lastLoginId" to email))
    }

    /** The cash drawer of [branchId] ("" = the store's own drawer), from this device's config. */
    internal fun loadCashDrawer(branchId: String) {
        val suffix = if (branchId.isBlank()) "" else "_$branchId"
        val logs = SettingsCodec.decodeWithdrawals(LocalStore.getConfig("cashLogs$suffix"))
        _uiState.update {
            it.copy(
                cashWithdrawalLogs = logs,
                totalCashWithdrawn = logs.filter { r -> !r.isCashIn }.sumOf { r -> r.amount },
                totalCashIn = logs.filter { r -> r.isCashIn }.sumOf { r -> r.amount },
                totalCashCollected = LocalStore.getConfig("cashCollected$suffix")?.toDoubleOrNull() ?: 0.0,
            )
        }
    }

    /** Starts the signed-in store's cloud session and its listeners (the licence). */
    internal fun startRealtimeOrderSync() {
        val s = _uiState.value
        if (s.savedEmail.isBlank()) return
        FirebaseManager.stopListening()
        FirebaseManager.useCredentials(s.savedEmail, s.savedPassword, s.branchLoginId)
        FirebaseManager.listenForLicense(s.savedEmail) { applyLicense(it) }
        FirebaseManager.touchLicense(s.savedEmail)
        viewModelScope.launch(Dispatchers.Main) { startStoreSync() }
        startTableListeners()
    }

    /**
     * The licence as the cloud holds it; kept in the config so an offline start stays under it.
     * No node, or one with neither flag nor expiry (only this device's last-seen stamp), is no
     * licence: blocked like an inactive one.
     */
    private fun applyLicense(license: Map<String, String>?) {
        val active = license?.get("active") == "true"
        val expiresAt = license?.get("expiresAt")?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L
        val plan = license?.get("plan").orEmpty()
        _uiState.update {
            it.copy(licenseChecked = true, licenseActive = active, licenseExpiresAt = expiresAt, licensePlan = plan)
        }
        LocalStore.updateConfig(
            mapOf("licenseActive" to active.toString(), "licenseExpiresAt" to expiresAt.toString(), "licensePlan" to plan),
        )
    }

    // ── Lock and My Account ──────────────────────────────────────────────────────

    /** Locks the till: the PIN opens it again. */
    fun lockTerminal() = _uiState.update {
        it.copy(isAuthenticated = false, authMode = AuthMode.LOGIN_PIN, pinInput = "", authErrorMessage = null, myAccountOpen = false)
    }

    fun openMyAccount(open: Boolean) = _uiState.update { it.copy(myAccountOpen = open) }

    fun setPinOnStart(on: Boolean) {
        _uiState.update { it.copy(pinOnStart = on) }
        LocalStore.updateConfig(mapOf("pinOnStart" to on.toString()))
    }

    /** New PIN of the signed-in account: a staff member's own, else the store's (sent to the cloud for the owner). */
    fun changePin(newPin: String): Boolean {
        if (newPin.length < 4 || newPin.any { !it.isDigit() }) return false
        val s = _uiState.value
        val me = s.activeMember
        if (me != null) {
            val staff = s.staffMembers.map { if (it.id == me.id) it.copy(pin = newPin) else it }
            _uiState.update { it.copy(staffMembers = staff) }
            LocalStore.updateConfig(mapOf("staffMembers" to StaffCodec.encode(staff)))
        } else {
            _uiState.update { it.copy(savedPin = newPin) }
            LocalStore.updateConfig(mapOf("pin" to newPin))
            if (s.branchLoginId.isBlank() && s.savedEmail.isNotBlank()) {
                FirebaseManager.saveStoreConfig(s.savedEmail, s.restaurantName, s.branchName, newPin, s.savedPassword)
            }
        }
        showSnackBar("PIN changed")
        return true
    }

    // ── Plans ────────────────────────────────────────────────────────────────────

    fun openPlans() {
        _uiState.update { it.copy(showPlans = true) }
        loadPlans()
    }

    /** The platform's plan packages (`platform/packages`), payment accounts (`platform/methods`), support number and the store's latest payment request. */
    fun loadPlans() {
        FirebaseManager.fetchPlatformJson("packages") { json ->
            if (json != null) _uiState.update { it.copy(planPackages = Plans.parsePackages(json)) }
        }
        FirebaseManager.fetchPlatformJson("methods") { json ->
            if (json != null) _uiState.update { it.copy(paymentMethods = Plans.parseMethods(json)) }
        }
        loadSupportPhone()
        loadPayRequest()
    }

    fun closePlans() = _uiState.update { it.copy(showPlans = false) }

    // ── Dashboard till: tables, menu, cart and kitchen tickets (KOT) ──

    /** The store whose catalog and orders the till holds. */
    private var tillStore: String? = null

    init {
        // The store's catalog and orders: at once, and again whenever another store signs in.
        loadTill(_uiState.value.savedEmail)
        viewModelScope.launch {
            uiState.map { it.savedEmail }.distinctUntilChanged().collect { if (it != tillStore) loadTill(it) }
        }
    }

    private fun storeKey(s: PosUiState = _uiState.value) = s.savedEmail

    /** The saved catalog of [store] (a new store starts on the sample one), its orders and quick notes. */
    private fun loadTill(store: String) {
        tillStore = store
        val saved = LocalPosStorage.loadCatalog(store)
        // The sample menu's categories that hold items; "All" is the till's own chip.
        val categories = saved?.categories
            ?: MockData.categories.filter { c -> MockData.menuItems.any { it.categoryId == c.id } }
        val items = saved?.menuItems ?: MockData.menuItems
        val tables = saved?.tables ?: MockData.sampleTables
        val orders = LocalPosStorage.loadOrders(store).orEmpty()
        _uiState.update {
            withMenu(
                it.copy(
                    categories = categories, rawCategories = categories, allMenuItems = items, rawItems = items,
                    tables = tables, ordersList = orders, quickNotes = QuickNotes.decode(LocalStore.getConfig("quickNotes")),
                ),
            )
        }
    }

    /** The menu as the till shows it: the branch's menu under category (ignored while searching), food filter and search. */
    private fun withMenu(s: PosUiState): PosUiState = s.withBranchMenu()

    fun selectCategory(categoryId: String?) = _uiState.update { withMenu(it.copy(selectedCategoryId = categoryId)) }

    fun selectFilter(filter: FoodFilter) = _uiState.update { withMenu(it.copy(selectedFilter = filter)) }

    fun setSearchQuery(query: String) = _uiState.update { withMenu(it.copy(searchQuery = query)) }

    /** ← / →: the previous or next category, "All" included, round the end. */
    fun stepCategory(step: Int) = _uiState.update {
        val ids = listOf<String?>(null) + it.categories.map { c -> c.id }
        val next = ids[(ids.indexOf(it.selectedCategoryId) + step).mod(ids.size)]
        withMenu(it.copy(selectedCategoryId = next))
    }

    /** The cart of the open bill; a table's cart is also its table order, and marks it occupied. */
    private fun withCart(s: PosUiState, cart: List<OrderItem>): PosUiState {
        val t = s.selectedTable ?: return s.copy(activeCart = cart)
        val sent = s.tableOrderIds[t.id] != null
        val status = if (cart.isNotEmpty() || sent) TableStatus.OCCUPIED else TableStatus.AVAILABLE
        val tables = s.tables.map { if (it.id == t.id) it.copy(status = status) else it }
        return s.copy(
            activeCart = cart,
            tableOrders = if (cart.isEmpty()) s.tableOrders - t.id else s.tableOrders + (t.id to cart),
            tables = tables,
            selectedTable = tables.firstOrNull { it.id == t.id } ?: t,
        )
    }

    /** One more of [item]; a live item discount lowers its price. */
    fun addToCart(item: MenuItem) {
        if (!item.isAvailable) {
            showSnackBar("${item.name} is out of stock")
            return
        }
        _uiState.update { s ->
            val priced = item.copy(price = s.discountedPrice(item))
            val same = s.activeCart.indexOfLast { it.quantity > 0 && it.menuItem == priced && it.notes.isBlank() }
            val cart = if (same >= 0) {
                s.activeCart.mapIndexed { i, l -> if (i == same) l.copy(quantity = l.quantity + 1) else l }
            } else {
                s.activeCart + OrderItem(priced)
            }
            withCart(s, cart)
        }
    }

    /** + / −; units already sent to the kitchen come off only as a return. */
    fun updateCartQuantity(item: OrderItem, delta: Int) {
        if (item.quantity < 0) return
        val qty = item.quantity + delta
        if (qty < sentUnitsOf(item)) {
            showSnackBar("Already sent to the kitchen: use Return")
            return
        }
        _uiState.update { s ->
            withCart(s, if (qty <= 0) s.activeCart.filter { it.uid != item.uid } else s.activeCart.map { if (it.uid == item.uid) it.copy(quantity = qty) else it })
        }
    }

    fun removeFromCart(item: OrderItem) {
        if (sentUnitsOf(item) > 0) {
            showSnackBar("Already sent to the kitchen: use Return")
            return
        }
        _uiState.update { s -> withCart(s, s.activeCart.filter { it.uid != item.uid }) }
    }

    fun updateCartItemNotes(item: OrderItem, notes: String) = _uiState.update { s ->
        withCart(s, s.activeCart.map { if (it.uid == item.uid) it.copy(notes = notes) else it })
    }

    /** The line's price on this bill; [toMenu] also sets it on the menu item and saves the catalog. */
    fun updateCartItemPrice(item: OrderItem, price: Double, toMenu: Boolean) {
        if (price < 0) return
        if (!allowed(Perm.CHANGE_PRICE) { updateCartItemPrice(item, price, toMenu) }) return
        _uiState.update { s ->
            val cart = s.activeCart.map { if (it.uid == item.uid) it.copy(menuItem = it.menuItem.copy(price = price)) else it }
            val menuId = item.menuItem.id
            // A size line ("id::Large") sets that size's price on its item.
            val baseId = menuId.substringBefore(MenuItem.SIZE_SEPARATOR)
            val size = menuId.substringAfter(MenuItem.SIZE_SEPARATOR, "")
            fun reprice(m: MenuItem) = if (m.id != baseId) m else when (size) {
                "Small" -> m.copy(priceSmall = price)
                "Medium" -> m.copy(priceMedium = price)
                "Large" -> m.copy(priceLarge = price)
                else -> m.copy(price = price)
            }
            val next = withCart(s, cart)
            if (toMenu) withMenu(next.copy(allMenuItems = next.allMenuItems.map(::reprice), rawItems = next.rawItems.map(::reprice))) else next
        }
        if (toMenu) saveCatalog(dirty = true)
    }

    private fun saveCatalog(dirty: Boolean) {
        val s = _uiState.value
        LocalPosStorage.saveCatalog(storeKey(s), s.rawCategories, s.rawItems, s.tables, dirty)
    }

    // What the kitchen already has of the open order: item name (lowercase) → units, ordered and returned.
    private fun sentOf(s: PosUiState): Pair<Map<String, Int>, Map<String, Int>> {
        val order = s.activeEditingOrderId?.let { id -> s.ordersList.firstOrNull { it.id == id } }
            ?: return emptyMap<String, Int>() to emptyMap()
        val byName = order.itemsList.groupBy { it.name.lowercase() }
        return byName.mapValues { (_, l) -> l.filter { it.quantity > 0 }.sumOf { it.quantity } } to
            byName.mapValues { (_, l) -> l.filter { it.quantity < 0 }.sumOf { -it.quantity } }
    }

    private fun returnedInCart(s: PosUiState, name: String) =
        s.activeCart.filter { it.quantity < 0 && it.menuItem.name.equals(name, true) }.sumOf { -it.quantity }

    /** Units of this line on a kitchen ticket already; the lines of one item share them in cart order. */
    fun sentUnitsOf(item: OrderItem): Int {
        if (item.quantity <= 0) return 0
        val s = _uiState.value
        var left = sentOf(s).first[item.menuItem.name.lowercase()] ?: return 0
        for (line in s.activeCart) {
            if (line.quantity <= 0 || !line.menuItem.name.equals(item.menuItem.name, true)) continue
            val here = minOf(line.quantity, left)
            if (line.uid == item.uid) return here
            left -= here
        }
        return 0
    }

    /** Sent units of this line not yet returned. */
    fun returnableUnitsOf(item: OrderItem): Int {
        val s = _uiState.value
        val name = item.menuItem.name.lowercase()
        val open = (sentOf(s).first[name] ?: 0) - returnedInCart(s, name)
        return minOf(sentUnitsOf(item), open).coerceAtLeast(0)
    }

    /** A return of this item still on the bill only, not yet on a kitchen ticket. */
    fun canUndoReturn(item: OrderItem): Boolean {
        val s = _uiState.value
        val name = item.menuItem.name.lowercase()
        return returnedInCart(s, name) > (sentOf(s).second[name] ?: 0)
    }

    /**
     * Returns [count] sent units of [item] (a negative line the next KOT prints as cancelled);
     * a negative [count] undoes returns not yet sent.
     */
    fun returnItem(item: OrderItem, count: Int) {
        if (count > 0 && !voidAllowed { returnItem(item, count) }) return
        val s = _uiState.value
        val name = item.menuItem.name.lowercase()
        val n = if (count > 0) minOf(count, returnableUnitsOf(item))
        else -minOf(-count, returnedInCart(s, name) - (sentOf(s).second[name] ?: 0))
        if (n == 0) return
        _uiState.update { st ->
            val ret = st.activeCart.firstOrNull { it.quantity < 0 && it.menuItem.name.equals(name, true) }
            val cart = when {
                ret == null -> st.activeCart + OrderItem(item.menuItem, -n)
                ret.quantity - n == 0 -> st.activeCart.filter { it.uid != ret.uid }
                else -> st.activeCart.map { if (it.uid == ret.uid) it.copy(quantity = it.quantity - n) else it }
            }
            withCart(st, cart)
        }
    }

    fun setCarDelivery(active: Boolean, carNumber: String, carMobile: String) =
        _uiState.update { it.copy(isCarDelivery = active, carNumber = carNumber, carMobile = carMobile) }

    fun setQuickNotes(notes: List<String>) {
        _uiState.update { it.copy(quickNotes = notes) }
        LocalStore.updateConfig(mapOf("quickNotes" to QuickNotes.encode(notes)))
    }

    /** An empty bill: no table, items, discount, car or customer. */
    private fun emptyBill(s: PosUiState) = s.copy(
        selectedTable = null, activeCart = emptyList(), activeEditingOrderId = null, discountAmount = 0.0,
        discountPercentage = 0.0, isCarDelivery = false, carNumber = "", carMobile = "", selectedCustomerId = null,
    )

    private fun parkedOf(s: PosUiState) = ParkedBill(
        "PB-${System.nanoTime()}", s.activeCart, s.activeEditingOrderId, s.isCarDelivery, s.carNumber, s.carMobile,
        s.discountAmount, s.discountPercentage, s.selectedCustomerId, System.currentTimeMillis(),
    )

    /** Next bill: a table keeps its order; a takeaway bill with items is parked under Pending bills. */
    fun nextBill() = _uiState.update { s ->
        val parked = if (s.selectedTable == null && s.activeCart.isNotEmpty()) s.parkedBills + parkedOf(s) else s.parkedBills
        emptyBill(s).copy(parkedBills = parked)
    }

    /** Opens a parked bill; the open takeaway bill takes its place among the parked ones. */
    fun resumeParkedBill(id: String) = _uiState.update { s ->
        val p = s.parkedBills.firstOrNull { it.id == id } ?: return@update s
        val rest = s.parkedBills.filter { it.id != id }
        val parked = if (s.selectedTable == null && s.activeCart.isNotEmpty()) rest + parkedOf(s) else rest
        emptyBill(s).copy(
            parkedBills = parked, activeCart = p.items, activeEditingOrderId = p.editingOrderId,
            isCarDelivery = p.isCarDelivery, carNumber = p.carNumber, carMobile = p.carMobile,
            discountAmount = p.discountAmount, discountPercentage = p.discountPercentage, selectedCustomerId = p.customerId,
        )
    }

    fun discardParkedBill(id: String) = _uiState.update { s -> s.copy(parkedBills = s.parkedBills.filter { it.id != id }) }

    /** F8: puts the bill on hold (not one already in the kitchen); with an empty bill, shows the held ones. */
    fun holdCurrentOrder() {
        val s = _uiState.value
        if (s.activeCart.isNotEmpty() && !allowed(Perm.HOLD_ORDER) { holdCurrentOrder() }) return
        when {
            s.activeCart.isEmpty() ->
                if (s.heldOrders.isEmpty()) showSnackBar("No items to hold") else _uiState.update { it.copy(isHoldOrderDialogOpen = true) }
            s.activeEditingOrderId != null -> showSnackBar("Already sent to the kitchen")
            else -> _uiState.update { st ->
                val t = st.selectedTable
                val held = HeldOrder(
                    "HLD-${System.nanoTime()}", t?.number ?: 0, t?.name.orEmpty(), st.activeCart,
                    SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(Date()), st.subtotal, st.grandTotal,
                )
                emptyBill(withCart(st, emptyList())).copy(heldOrders = st.heldOrders + held)
            }.also { showSnackBar("Order on hold") }
        }
    }

    fun closeHoldOrderDialog() = _uiState.update { it.copy(isHoldOrderDialogOpen = false) }

    /** Back to the till: onto its table when it had one (after that table's items), else as the takeaway bill. */
    fun resumeHeldOrder(held: HeldOrder) {
        val table = _uiState.value.myTables.firstOrNull { held.tableNumber > 0 && it.number == held.tableNumber }
        if (table != null) selectTable(table) else nextBill()
        _uiState.update { s ->
            withCart(s, s.activeCart + held.items).copy(heldOrders = s.heldOrders.filter { it.id != held.id }, isHoldOrderDialogOpen = false)
        }
    }

    /** Clears the bill; one already in the kitchen stays (its items come off by Return). */
    fun clearActiveCart() {
        if (_uiState.value.activeEditingOrderId != null) {
            showSnackBar("Already sent to the kitchen: use Return")
            return
        }
        _uiState.update { s -> withCart(s, emptyList()).copy(discountAmount = 0.0, discountPercentage = 0.0, selectedCustomerId = null) }
    }

    /** Order source of a table; [tableBillAmount][PosUiState.tableBillAmount] finds a table's order by it. */
    private fun tableSource(t: RestaurantTable) = "Table ${t.number} (${t.name})"

    private fun openOrderOf(s: PosUiState, t: RestaurantTable): OrderRecord? =
        s.ordersList.filter { it.isOpen && (it.branchId.isBlank() || it.branchId == s.branchId) }
            .filter { it.source.startsWith("Table ${t.number} (") || it.source.equals(t.name, true) || it.source.endsWith("(${t.name})") }
            .maxByOrNull { it.createdAt }

    /** A saved order's lines as cart lines, priced as saved. */
    private fun cartOf(s: PosUiState, order: OrderRecord): List<OrderItem> = order.itemsList.map { r ->
        val menu = s.allMenuItems.firstOrNull { it.name.equals(r.name, true) }
            ?: s.allMenuItems.flatMap { m -> m.sizeOptions.map { (size, p) -> m.forSize(size, p) } }.firstOrNull { it.name.equals(r.name, true) }
        OrderItem(menu?.copy(price = r.unitPrice) ?: MenuItem("order:${r.name}", r.name, "", r.unitPrice), r.quantity, r.notes)
    }

    /**
     * Opens [table]'s bill: its items on the till, or its open order. A takeaway bill with items
     * moves onto an empty table, else it is parked.
     */
    fun selectTable(table: RestaurantTable) = _uiState.update { s ->
        if (s.selectedTable?.id == table.id) return@update s
        val t = s.tables.firstOrNull { it.id == table.id } ?: table
        val order = s.tableOrderIds[t.id]?.let { id -> s.ordersList.firstOrNull { it.id == id } } ?: openOrderOf(s, t)
        val own = s.tableOrders[t.id] ?: order?.let { cartOf(s, it) }.orEmpty()
        val carry = s.selectedTable == null && s.activeCart.isNotEmpty() && s.activeEditingOrderId == null && own.isEmpty() && order == null
        val parked = if (s.selectedTable == null && s.activeCart.isNotEmpty() && !carry) s.parkedBills + parkedOf(s) else s.parkedBills
        val base = emptyBill(s).copy(
            selectedTable = t, parkedBills = parked, activeEditingOrderId = order?.id,
            tableOrderIds = if (order != null) s.tableOrderIds + (t.id to order.id) else s.tableOrderIds,
        )
        if (carry) withCart(base, s.activeCart).copy(discountAmount = s.discountAmount, discountPercentage = s.discountPercentage, selectedCustomerId = s.selectedCustomerId)
        else base.copy(activeCart = own)
    }

    /** Moves [from]'s bill and open order onto the free table [to]. */
    fun transferTable(from: RestaurantTable, to: RestaurantTable) {
        if (!allowed(Perm.MOVE_TABLE) { transferTable(from, to) }) return
        val s = _uiState.value
        if (to.id == from.id || s.tableOrders[to.id].orEmpty().isNotEmpty() || s.tableOrderIds[to.id] != null) {
            showSnackBar("Table ${to.number} is not free")
            return
        }
        val cart = if (s.selectedTable?.id == from.id) s.activeCart else s.tableOrders[from.id].orEmpty()
        val orderId = s.tableOrderIds[from.id] ?: openOrderOf(s, from)?.id
        val toTable = (s.tables.firstOrNull { it.id == to.id } ?: to).copy(status = TableStatus.OCCUPIED, activeOrderId = orderId)
        val tables = s.tables.map {
            when (it.id) {
                from.id -> it.copy(status = TableStatus.AVAILABLE, activeOrderId = null)
                to.id -> toTable
                else -> it
            }
        }
        val orders = s.ordersList.map { if (it.id == orderId) it.copy(source = tableSource(toTable)) else it }
        _uiState.update {
            it.copy(
                tables = tables, ordersList = orders,
                tableOrders = it.tableOrders - from.id + (to.id to cart),
                tableOrderIds = if (orderId != null) it.tableOrderIds - from.id + (to.id to orderId) else it.tableOrderIds - from.id,
                selectedTable = if (it.selectedTable?.id == from.id) toTable else it.selectedTable,
            )
        }
        if (orderId != null) LocalPosStorage.saveOrders(storeKey(), orders)
        saveCatalog(dirty = false)
        showSnackBar("Moved to ${toTable.name}")
    }

    /** Opens a pending (non-table) kitchen order on the till to add to it or settle it. */
    fun openPendingOrder(order: OrderRecord) = _uiState.update { s ->
        val parked = if (s.selectedTable == null && s.activeCart.isNotEmpty()) s.parkedBills + parkedOf(s) else s.parkedBills
        val car = order.source.startsWith("Car ")
        emptyBill(s).copy(
            parkedBills = parked, activeCart = cartOf(s, order), activeEditingOrderId = order.id,
            isCarDelivery = car, carNumber = if (car) order.source.removePrefix("Car ").trim() else "",
            carMobile = if (car) order.customerPhone else "",
        )
    }

    /**
     * F1: saves the bill as an open order (new, or the one being edited) and prints its kitchen
     * ticket: on an edited order the new lines and the returns are marked.
     */
    fun createActiveKotOrder() {
        val s = _uiState.value
        if (s.activeCart.isEmpty()) {
            showSnackBar("Add items first")
            return
        }
        val existing = s.activeEditingOrderId?.let { id -> s.ordersList.firstOrNull { it.id == id } }
        if (existing != null && !allowed(Perm.EDIT_ORDERS) { createActiveKotOrder() }) return
        val lines = s.activeCart.map { OrderItemRecord(it.menuItem.name, it.quantity, it.menuItem.price, it.notes) }
        if (existing != null && existing.itemsList == lines) {
            showSnackBar("Nothing new to send to the kitchen")
            return
        }
        val now = System.currentTimeMillis()
        val t = s.selectedTable
        val id = existing?.id ?: newOrderId(now)
        val customer = s.customers.firstOrNull { it.id == s.selectedCustomerId }
        val record = OrderRecord(
            id = id,
            source = when {
                t != null -> tableSource(t)
                s.isCarDelivery -> "Car ${s.carNumber.trim()}"
                else -> "Takeaway"
            },
            itemsSummary = s.activeCart.joinToString(", ") { "${it.quantity}x ${it.menuItem.name}" },
            itemsList = lines,
            totalAmount = "${s.currencySymbol} ${money(s.grandTotal)}",
            paymentMode = "Pending",
            isPaid = false,
            statusText = "Preparing",
            timeAgo = "Just now",
            createdAt = existing?.createdAt ?: now,
            taxAmount = s.taxAmount,
            branchId = s.branchId,
            branchName = s.branchName,
            servedBy = existing?.servedBy ?: s.activeStaff.name,
            kotPrintedBy = s.activeStaff.name,
            orderNo = existing?.orderNo ?: dailyOrderNo(id, s.ordersList.map { it.id }),
            customerName = customer?.name.orEmpty(),
            customerPhone = customer?.phone ?: if (s.isCarDelivery) s.carMobile else "",
        )
        // An edited order's ticket marks what is new and what was returned since the last one.
        val marked = existing?.let {
            fullKotLines(s.activeCart, it.itemsList.filter { r -> r.quantity > 0 }.groupBy { r -> r.name.lowercase() }.mapValues { (_, l) -> l.sumOf { r -> r.quantity } })
        }
        val returned = existing?.itemsList.orEmpty().filter { it.quantity < 0 }.groupBy { it.name.lowercase() }.mapValues { (_, l) -> -l.sumOf { it.quantity } }
        val orders = if (existing != null) s.ordersList.map { if (it.id == id) record else it } else listOf(record) + s.ordersList
        _uiState.update { st ->
            val tables = if (t == null) st.tables else st.tables.map { if (it.id == t.id) it.copy(status = TableStatus.OCCUPIED, activeOrderId = id) else it }
            st.copy(
                ordersList = orders, activeEditingOrderId = id, tables = tables,
                selectedTable = t?.let { tables.firstOrNull { x -> x.id == it.id } },
                tableOrderIds = if (t != null) st.tableOrderIds + (t.id to id) else st.tableOrderIds,
            )
        }
        LocalPosStorage.saveOrders(storeKey(), orders)
        captureOrderPhotos("KOT", record)
        if (t != null) saveCatalog(dirty = false)
        if (t != null || !s.kotOnlyForTables) {
            val printState = _uiState.value
            val info = BillPrinting.receiptOf(printState, id, unpaid = true)
                .copy(tableName = t?.name ?: record.source, kotLines = marked)
            viewModelScope.launch(Dispatchers.IO) {
                if (BillPrinting.printKot(printState, info, returned) == 0 && printState.printersList.isNotEmpty()) {
                    showSnackBar("No kitchen printer took this KOT")
                }
            }
        }
        showSnackBar("KOT sent to the kitchen")
    }

    // ── Return / Cancel bill, and the manager PIN that allows what an account may not do ──

    /**
     * Return / Cancel bill on an open order: the kitchen printers get its lines as returned, its
     * table is freed and it is stamped Cancelled (Reports › Cancelled lists it).
     */
    fun cancelOrder(orderId: String, note: String) {
        val s = _uiState.value
        val order = s.ordersList.firstOrNull { it.id == orderId && it.isOpen } ?: return
        if (!voidAllowed { cancelOrder(orderId, note) }) return
        val orders = s.ordersList.map { if (it.id == orderId) it.copy(statusText = OrderRecord.STATUS_CANCELLED, returnNote = note.trim()) else it }
        val table = s.tables.firstOrNull { it.activeOrderId == orderId || s.tableOrderIds[it.id] == orderId || openOrderOf(s, it)?.id == orderId }
        _uiState.update { st ->
            (if (st.activeEditingOrderId == orderId) emptyBill(st) else st).copy(
                ordersList = orders,
                tables = st.tables.map { if (it.id == table?.id) it.copy(status = TableStatus.AVAILABLE, activeOrderId = null) else it },
                tableOrders = if (table == null) st.tableOrders else st.tableOrders - table.id,
                tableOrderIds = st.tableOrderIds.filterValues { it != orderId },
            )
        }
        LocalPosStorage.saveOrders(storeKey(), orders)
        FirebaseManager.pushOrder(s.savedEmail, orders.first { it.id == orderId })
        if (table != null) saveCatalog(dirty = false)
        val back = cartOf(s, order.copy(itemsList = returnableLines(order).map { it.copy(quantity = -it.quantity) }))
        val info = BillPrinting.receiptOf(s.copy(activeCart = back), orderId, unpaid = true)
            .copy(tableName = table?.name ?: order.source)
        if (table != null || !s.kotOnlyForTables) viewModelScope.launch(Dispatchers.IO) { BillPrinting.printKot(s, info) }
        showSnackBar("Order cancelled: the kitchen was told, the table is free and it is listed in Reports under Cancelled.")
    }

    /**
     * Return / Cancel bill on a paid bill: [items] (units of its lines) come back, refunded at
     * their share of what was paid; the bill is stamped "Returned / Cancelled".
     */
    fun returnBill(orderId: String, items: List<OrderItemRecord>, note: String) {
        val s = _uiState.value
        val order = s.ordersList.firstOrNull { it.id == orderId && it.isPaid } ?: return
        val left = returnableLines(order).associate { it.name to it.quantity }
        val back = items.map { it.copy(quantity = minOf(it.quantity, left[it.name] ?: 0)) }.filter { it.quantity > 0 }
        if (back.isEmpty() || !voidAllowed { returnBill(orderId, items, note) }) return
        val sold = order.itemsList.sumOf { it.quantity * it.unitPrice }
        val paid = order.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: sold
        val refund = if (sold > 0) paid * back.sumOf { it.quantity * it.unitPrice } / sold else 0.0
        val returned = order.copy(
            statusText = "Returned / Cancelled", returnedItems = order.returnedItems + back,
            refundAmount = order.refundAmount + refund, returnNote = note.trim().ifEmpty { order.returnNote },
        )
        val orders = s.ordersList.map { if (it.id == orderId) returned else it }
        _uiState.update { it.copy(ordersList = orders) }
        LocalPosStorage.saveOrders(storeKey(), orders)
        FirebaseManager.pushOrder(s.savedEmail, returned)
        showSnackBar("Refund: ${s.currencySymbol} ${money(refund)}")
    }

    /** An order's lines by item, less what was returned: what a Return / Cancel bill can take back. */
    fun returnableLines(order: OrderRecord): List<OrderItemRecord> =
        order.itemsList.groupBy { it.name }.mapNotNull { (name, l) ->
            val n = l.sumOf { it.quantity } - order.returnedItems.filter { it.name == name }.sumOf { it.quantity }
            l.firstOrNull { it.quantity > 0 }?.takeIf { n > 0 }?.copy(quantity = n)
        }

    /** What waits for [approveWithPin]. */
    private var pinRetry: (() -> Unit)? = null

    /** True while an action a manager's PIN allowed runs, so its own check passes. */
    private var pinAllowed = false

    /** The owner's (or the branch's) PIN and the managers' PINs. */
    private fun managerPins(s: PosUiState) =
        (listOf(s.savedPin) + s.staffMembers.filter { it.role == StaffRole.MANAGER }.map { it.pin }).filter { it.isNotBlank() }

    /**
     * True when the signed-in account holds [perm] (null: none needed) and no PIN is to be asked
     * ([ask], while there is a PIN to ask for). Else the "Manager / Owner PIN" prompt opens, telling
     * [lackWhy] or [askWhy], and [retry] runs once a PIN allows it.
     */
    private fun allowed(
        perm: Perm?,
        ask: Boolean = false,
        askWhy: String = "",
        lackWhy: String = perm?.label.orEmpty(),
        retry: () -> Unit,
    ): Boolean {
        val s = _uiState.value
        val held = perm == null || perm.key in s.perms.keys()
        if (pinAllowed || held && (!ask || managerPins(s).isEmpty())) return true
        pinRetry = retry
        _uiState.update { it.copy(managerPinPrompt = if (held) askWhy else lackWhy) }
        return false
    }

    /** Taking back what the kitchen has: "Return / cancel items", and the manager's approval when that switch is on. */
    private fun voidAllowed(retry: () -> Unit): Boolean = allowed(
        Perm.RETURN_ITEMS, _uiState.value.managerApprovalForVoid, "Manager approval to void",
        "A waiter cannot cancel an order or take back items alone. Ask the owner or a manager to type their PIN.", retry,
    )

    /** The prompt's Allow: an owner's or manager's PIN runs what waited; false on a wrong PIN. */
    fun approveWithPin(pin: String): Boolean {
        if (pin !in managerPins(_uiState.value)) return false
        val retry = pinRetry
        closeManagerPin()
        pinAllowed = true
        try { retry?.invoke() } finally { pinAllowed = false }
        return true
    }

    fun closeManagerPin() {
        pinRetry = null
        _uiState.update { it.copy(managerPinPrompt = null) }
    }

    // ── Offers tab, online orders and delivery drivers ──

    /** Progress of the WhatsApp offer campaign; [total] 0 means none has run since the last clear. */
    data class OfferSendProgress(
        val running: Boolean = false,
        val total: Int = 0,
        val sent: Int = 0,
        val failed: Int = 0,
        /** The customer being sent to now. */
        val current: String = "",
    )

    private val _offerSend = MutableStateFlow(OfferSendProgress())
    /** The running (or last) offer campaign, shown by the WhatsApp panel. */
    val offerSend: StateFlow<OfferSendProgress> = _offerSend.asStateFlow()
    private var offerSendJob: Job? = null

    private val _onlineOrders = MutableStateFlow(OnlineOrderStore.load().sortedWith(OnlineOrderCreatedDescComparator()))
    /** Pickup and delivery orders from the menu link and offers, newest first. */
    val onlineOrders: StateFlow<List<OnlineOrder>> = _onlineOrders.asStateFlow()

    init {
        val c = LocalStore.loadConfig()
        _uiState.update {
            it.copy(
                offers = OfferCodec.decode(c["offers"]),
                itemDiscounts = ItemDiscountCodec.decode(c["itemDiscounts"]),
                deliveryMen = DeliveryManCodec.decode(c["deliveryMen"]),
                deliveryJobs = DeliveryManCodec.decodeJobs(c["deliveryJobs"]),
            )
        }
    }

    /** Key of this device's branch under the QR node. */
    fun qrBranchKey(): String = TableQr.branchKey(_uiState.value.branchId)

    /** A short id in the QR id alphabet (it travels in the offer's order link). */
    fun newOfferId(): String = TableQr.newQrId().take(8)

    /** Adds [offer], or replaces the offer with its id. */
    fun saveOffer(offer: Offer) = saveOffers(_uiState.value.offers.filter { it.id != offer.id } + offer)

    fun deleteOffer(id: String) = saveOffers(_uiState.value.offers.filter { it.id != id })

    private fun saveOffers(offers: List<Offer>) {
        _uiState.update { it.copy(offers = offers) }
        LocalStore.updateConfig(mapOf("offers" to OfferCodec.encode(offers)))
        publishQrMenuIfChanged()
    }

    /** Draws [offer]'s poster (shop details, palette, order-link QR) into [file] as PNG. Blocking: call it off the UI thread. */
    fun renderOfferPoster(offer: Offer, file: File): Boolean {
        ensureQrId() // the poster's QR is the order link, which carries the store's QR id
        val s = _uiState.value
        val pal = OfferPalettes.of(offer.palette)
        fun price(v: Double) = if (v > 0) "${s.currencySymbol} ${"%.3f".format(Locale.ENGLISH, v)}" else ""
        val info = OfferPosterInfo(
            s.invoiceName, s.invoiceNameAr, s.invoiceBranchLine, s.invoicePhone, s.invoiceAddress,
            s.invoiceLogoPath.orEmpty(), offer.photoPath, offer.title, offer.titleAr, offer.itemLines,
            price(offer.oldPrice), price(offer.price), offer.badge, offer.validUntil,
            pal.first, pal.second, pal.third,
            TableQr.matrix(TableQr.offerUrl(s.qrId, qrBranchKey(), offer.id)),
        )
        return OfferPosterRenderer.savePng(info, file)
    }

    /**
     * Sends [offer]'s poster with its message and a personal order link to each of [customers]
     * that has a phone, one after the other, through WhatsApp; [stopOfferSend] ends it early.
     */
    fun sendOfferToCustomers(offer: Offer, customers: List<Customer>) {
        if (_offerSend.value.running) return
        ensureQrId() // each customer's order link carries it
        val s = _uiState.value
        val targets = customers.filter { it.phone.isNotBlank() }
        if (targets.isEmpty()) {
            showSnackBar("Select customers with a phone number")
            return
        }
        _offerSend.value = OfferSendProgress(running = true, total = targets.size)
        offerSendJob = viewModelScope.launch(Dispatchers.IO) {
            val poster = File(AppPaths.dataDir("offers"), "${offer.id}.png")
            if (!renderOfferPoster(offer, poster)) {
                _offerSend.update { it.copy(running = false, failed = it.total) }
                showSnackBar("Could not make the poster.")
                return@launch
            }
            for (c in targets) {
                if (!isActive) break
                _offerSend.update { it.copy(current = c.name) }
                val phone = WhatsApp.normalizePhone(c.phone, s.whatsappCountryCode)
                val caption = offer.message + "\n" + TableQr.offerUrl(s.qrId, qrBranchKey(), offer.id, c.name, c.phone)
                val ok = phone.isNotEmpty() && WhatsApp.sendFile(phone, poster, caption, autoSend = true)
                _offerSend.update { if (ok) it.copy(sent = it.sent + 1) else it.copy(failed = it.failed + 1) }
            }
            _offerSend.update { it.copy(running = false, current = "") }
        }
    }

    fun stopOfferSend() {
        offerSendJob?.cancel()
        _offerSend.update { it.copy(running = false, current = "") }
    }

    fun clearOfferSend() {
        if (!_offerSend.value.running) _offerSend.value = OfferSendProgress()
    }

    /** Puts [percent] % off each of [itemIds] until [endsAt] (0 = no end), replacing their earlier discounts. */
    fun addItemDiscounts(itemIds: List<String>, percent: Double, endsAt: Long) {
        val s = _uiState.value
        val added = itemIds.map { id ->
            val name = s.rawItems.firstOrNull { it.id == id }?.name ?: s.allMenuItems.firstOrNull { it.id == id }?.name.orEmpty()
            ItemDiscount("d_${TableQr.newQrId().take(10)}", id, name, percent, endsAt)
        }
        saveItemDiscounts(s.itemDiscounts.filter { it.itemId !in itemIds } + added)
    }

    fun removeItemDiscount(id: String) = saveItemDiscounts(_uiState.value.itemDiscounts.filter { it.id != id })

    private fun saveItemDiscounts(list: List<ItemDiscount>) {
        _uiState.update { it.copy(itemDiscounts = list) }
        LocalStore.updateConfig(mapOf("itemDiscounts" to ItemDiscountCodec.encode(list)))
    }

    /** The order as text: kind, customer, location, items and total. */
    fun onlineOrderText(order: OnlineOrder): String = order.text(_uiState.value.currencySymbol)

    /** Opens WhatsApp to share [order]: "all" of it, its "location" or the customer's "phone". */
    fun shareOnlineOrder(order: OnlineOrder, what: String) {
        val text = when (what) {
            "location" -> listOf(order.name, order.mapLink, order.address).filter { it.isNotBlank() }.joinToString("\n")
            "phone" -> listOf(order.name, order.phone).filter { it.isNotBlank() }.joinToString("\n")
            else -> onlineOrderText(order)
        }
        openWhatsApp("", text)
    }

    fun deleteOnlineOrder(id: String) = saveOnlineOrders(_onlineOrders.value.filter { it.id != id })

    /** Keeps an offer or menu-link request as an online order (once per request id). */
    fun recordOnlineOrder(request: TableRequest): OnlineOrder {
        _onlineOrders.value.firstOrNull { it.id == request.id }?.let { return it }
        val order = OnlineOrder(
            id = request.id,
            createdAt = request.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
            kind = if (request.isLink) "Menu link" else "Offer",
            type = if (request.linkType == "P") "P" else "D",
            name = request.customerName,
            phone = request.customerPhone,
            location = request.customerLocation,
            note = request.note,
            items = request.items.map { OnlineOrderItem(it.name, it.quantity, it.price) },
            total = request.total,
        )
        saveOnlineOrders(_onlineOrders.value + order)
        return order
    }

    private fun saveOnlineOrders(list: List<OnlineOrder>) {
        val sorted = list.sortedWith(OnlineOrderCreatedDescComparator())
        _onlineOrders.value = sorted
        OnlineOrderStore.save(sorted)
    }

    fun addDeliveryMan(name: String, phone: String, fee: Double) {
        val man = DeliveryMan("dm_${TableQr.newQrId().take(10)}", name.trim(), phone.trim(), fee, _uiState.value.branchId)
        saveDeliveryMen(_uiState.value.deliveryMen + man)
    }

    fun deleteDeliveryMan(id: String) = saveDeliveryMen(_uiState.value.deliveryMen.filter { it.id != id })

    private fun saveDeliveryMen(men: List<DeliveryMan>) {
        _uiState.update { it.copy(deliveryMen = men) }
        LocalStore.updateConfig(mapOf("deliveryMen" to DeliveryManCodec.encode(men)))
    }

    /**
     * Sends an offer request's order to [man] on WhatsApp with his driver link, opens his job and
     * answers the request as accepted; without a driver the order text is shared to a chat of the
     * user's choice.
     */
    fun shareOfferOrderToDelivery(request: TableRequest, man: DeliveryMan?) {
        val order = recordOnlineOrder(request)
        if (man == null) openWhatsApp("", onlineOrderText(order)) else {
            sendToDriver(order, man, request.id)
            answerTableRequest(request, TableQr.STATUS_ACCEPTED)
        }
    }

    private fun sendToDriver(order: OnlineOrder, man: DeliveryMan, jobId: String) {
        val s = _uiState.value
        // A delivered job stays: its driver is paid from it.
        if (s.deliveryJobs.any { it.id == jobId && it.delivered }) return showSnackBar("This order is already delivered.")
        val now = System.currentTimeMillis()
        // The driver page checks this key before it shows the order.
        val dk = TableQr.newDriverKey()
        FirebaseManager.updateTableRequest(s.qrId, qrBranchKey(), order.id, mapOf("dk" to dk, "driver" to man.name))
        val link = TableQr.driverUrl(s.qrId, qrBranchKey(), order.id, dk)
        val job = DeliveryJob(jobId, man.id, order.name, order.phone, order.location, order.total, now, orderRef = order.id)
        saveDeliveryJobs(s.deliveryJobs.filter { it.id != jobId } + job)
        saveOnlineOrders(_onlineOrders.value.map {
            if (it.id == order.id) it.copy(courierId = man.id, courierName = man.name, outAt = now, deliveredAt = 0L) else it
        })
        openWhatsApp(WhatsApp.normalizePhone(man.phone, s.whatsappCountryCode), onlineOrderText(order) + "\n\n" + link)
    }

    fun markDelivered(jobId: String) {
        val job = _uiState.value.deliveryJobs.firstOrNull { it.id == jobId } ?: return
        val now = System.currentTimeMillis()
        saveDeliveryJobs(_uiState.value.deliveryJobs.map { if (it.id == jobId) it.copy(delivered = true, deliveredAt = now) else it })
        saveOnlineOrders(_onlineOrders.value.map { if (it.id == job.orderRef) it.copy(deliveredAt = now) else it })
    }

    /** Takes the order back from its driver: the job goes and his link stops working. */
    fun cancelDeliveryJob(job: DeliveryJob) {
        saveDeliveryJobs(_uiState.value.deliveryJobs.filter { it.id != job.id })
        if (job.orderRef.isBlank()) return
        FirebaseManager.updateTableRequest(_uiState.value.qrId, qrBranchKey(), job.orderRef, mapOf("dk" to ""))
        saveOnlineOrders(_onlineOrders.value.map {
            if (it.id == job.orderRef) it.copy(courierId = "", courierName = "", outAt = 0L) else it
        })
    }

    fun deleteDeliveryJob(jobId: String) = saveDeliveryJobs(_uiState.value.deliveryJobs.filter { it.id != jobId })

    /** Marks [manId]'s delivered jobs paid: his "to pay" goes to zero. */
    fun payDeliveryMan(manId: String) =
        saveDeliveryJobs(_uiState.value.deliveryJobs.map { if (it.manId == manId && it.delivered) it.copy(paid = true) else it })

    private fun saveDeliveryJobs(jobs: List<DeliveryJob>) {
        _uiState.update { it.copy(deliveryJobs = jobs) }
        LocalStore.updateConfig(mapOf("deliveryJobs" to DeliveryManCodec.encodeJobs(jobs)))
    }

    /** wa.me with [text] for [digits] ("" = the user picks the chat), off the UI thread. */
    private fun openWhatsApp(digits: String, text: String) {
        viewModelScope.launch(Dispatchers.IO) {
            if (!WhatsApp.open(digits, text)) showSnackBar("Could not open WhatsApp")
        }
    }

    private companion object {
        const val TRIAL_DAYS = 14L
        const val DAY_MS = 24L * 60 * 60 * 1000

        /** Config keys that belong to one store and go when another store signs in. */
        val STORE_KEYS = listOf(
            "staffMembers", "branches", "branchId", "branchLoginId",
            "licenseActive", "licenseExpiresAt", "licensePlan", "cashLogs", "cashCollected", "qrId",
        )

        fun clockText(): String = SimpleDateFormat("EEE dd MMM  hh:mm:ss a", Locale.ENGLISH).format(Date())

        /** The profile a store PIN opens: the owner, or the branch on a branch login. */
        fun storeProfile(s: PosUiState): StaffProfile =
            if (s.branchLoginId.isNotBlank()) StaffProfile("Staff / Branch", "Cashier", "${s.restaurantName} : ${s.branchName}", "All Day")
            else StaffProfile(ownerDisplayName(s.savedEmail), "Owner", "${s.restaurantName} - ${s.branchName}", "All Day")

        /** The state this device starts with. */
        fun loadState(): PosUiState {
            val c = LocalStore.loadConfig()
            val setUp = c["isSetupComplete"] == "true" && !c["email"].isNullOrBlank()
            val pinOnStart = c["pinOnStart"] != "false"
            val expiresAt = c["licenseExpiresAt"]?.toLongOrNull()
            val s = PosUiState(
                restaurantName = c["restaurantName"]?.takeIf { it.isNotBlank() } ?: "RPOS Store",
                branchName = c["branchName"]?.takeIf { it.isNotBlank() } ?: "Main Branch",
                contactPhone = c["phone"].orEmpty(),
                vatId = c["taxNumber"].orEmpty(),
                fullAddress = c["address"].orEmpty(),
                logoImagePath = c["logoPath"]?.takeIf { it.isNotBlank() },
                savedEmail = if (setUp) c["email"].orEmpty() else "",
                savedPassword = if (setUp) c["password"].orEmpty() else "",
                savedPin = if (setUp) c["pin"].orEmpty() else "",
                branchId = c["branchId"].orEmpty(),
                branchLoginId = c["branchLoginId"].orEmpty(),
                lastLoginId = c["lastLoginId"] ?: c["email"].orEmpty(),
                currentLanguage = c["language"]?.takeIf { it.isNotBlank() } ?: "English",
                staffMembers = StaffCodec.decode(c["staffMembers"]),
                branches = BranchCodec.decode(c["branches"]),
                pinOnStart = pinOnStart,
                isAuthenticated = setUp && !pinOnStart,
                authMode = if (setUp) AuthMode.LOGIN_PIN else AuthMode.LOGIN_PASSWORD,
                licenseChecked = setUp && expiresAt != null,
                licenseActive = c["licenseActive"] != "false",
                licenseExpiresAt = expiresAt ?: 0L,
                licensePlan = c["licensePlan"].orEmpty(),
            )
            return if (setUp) s.copy(activeStaff = storeProfile(s)) else s
        }
    }

    // ── Pending Orders tab, Reports tab, cash drawer, expenses and purchase order ──

    init {
        // The cash handovers and the purchase list of this device.
        _uiState.update { s ->
            s.copy(
                handovers = HandoverCodec.decodeList(LocalStore.getConfig("handovers")),
                purchaseItems = PurchaseItemCodec.decode(LocalStore.getConfig("purchaseItems")),
            )
        }
    }

    /** Open orders of this branch that have waited longer than an hour at [now]. */
    fun lateUnpaidOrders(state: PosUiState, now: Long): List<OrderRecord> = state.ordersList.filter {
        it.isOpen && it.createdAt > 0L && now - it.createdAt > lateOrderMs &&
            (it.branchId.isBlank() || it.branchId == state.branchId)
    }

    fun showPendingOrders() = switchTab(NavTab.ORDERS)

    fun dismissReadyAlert(orderId: String) = _uiState.update { it.copy(readyAlerts = it.readyAlerts - orderId) }

    fun dismissReadyAlerts() = _uiState.update { it.copy(readyAlerts = emptyList()) }

    /** Pending Orders › Open: a table's order opens on its table, any other on the till; the till shows. */
    fun openOrderInTill(order: OrderRecord) {
        val table = _uiState.value.myTables.firstOrNull {
            order.source.startsWith("Table ${it.number} (") || order.source.equals(it.name, true) ||
                order.source.endsWith("(${it.name})")
        }
        if (table != null) selectTable(table) else openPendingOrder(order)
        switchTab(NavTab.DASHBOARD)
    }

    /** The sales & accounts report as a PDF in the reports folder, also sent to the boss. */
    fun exportSalesPdf(report: SalesReport, storeName: String, branchName: String, periodLabel: String) =
        savePdf {
            ReportExporter.exportSalesPdf(report, storeName, branchName, periodLabel).also { sendPdfToBoss("Sales report $periodLabel", it) }
        }

    /**
     * Sends a report PDF to the boss's Telegram chats and report e-mails, with the main e-mail as
     * a copy, and shows where it went.
     */
    fun sendPdfToBoss(subject: String, path: String) {
        val s = _uiState.value
        BossMail.sendPdf(s.savedEmail, s.restaurantName, subject, "Sent from ${s.branchName}.", path, listOf(s.mainReportMail)) {
            // Through the main thread, so the outcome comes after savePdf's own "PDF saved".
            viewModelScope.launch(Dispatchers.Main) { showSnackBar("PDF saved: $path\n$it") }
        }
    }

    fun exportOrdersPdf(orders: List<OrderRecord>, filterName: String) {
        val s = _uiState.value
        savePdf { ReportExporter.exportOrdersPdf(orders, filterName, s.invoiceName, s.invoiceBranchLine) }
    }

    /** The bill of [order] as the till would print it, saved as a PDF. */
    fun exportBillPdf(order: OrderRecord) {
        val info = receiptOf(order, _uiState.value)
        savePdf {
            // 576 dots: the bitmap width of every paper size (PrinterConfig.dotsWidth).
            val bill = ReceiptRenderer.render(576) { ReceiptLayout.drawInvoice(it, info) }
                ?: error("the bill could not be drawn")
            ReportExporter.exportBillPdf(bill, order.id)
        }
    }

    /** The thermal orders report of [orders] on the cash printer. */
    fun printOrdersReport(orders: List<OrderRecord>, filterLabel: String, includeOrderList: Boolean) {
        val s = _uiState.value
        printThermal("Orders report") {
            ReceiptLayout.drawOrdersReport(
                it, s.invoiceName, s.invoiceBranchLine, filterLabel, orders, s.activeStaff.name, includeOrderList,
            )
        }
    }

    /** Cash put into the drawer; [breakdown] is the notes & coins counted ("2 x 5.000, 10 x 0.100"). */
    fun addCashIn(amount: Double, note: String, breakdown: String) = moveCash(true, amount, note, breakdown)

    /** Cash taken out of the drawer, with its slip. */
    fun withdrawCash(amount: Double, note: String, breakdown: String) = moveCash(false, amount, note, breakdown)

    fun reprintCashSlip(record: CashWithdrawalRecord) {
        val s = _uiState.value
        val parts = record.reason.split(" · ", limit = 2)
        printThermal("Cash slip") {
            ReceiptLayout.drawCashSlip(
                it, s.invoiceName, s.invoiceBranchLine, if (record.isCashIn) "CASH IN" else "CASH OUT",
                record.amount, parts.getOrElse(1) { "" }, parts[0], record.withdrawnBy, record.timestamp,
                s.cashInDrawer,
            )
        }
    }

    /** The day's cash in / cash out statement; [day] is its label as the history shows it. */
    fun printCashDayReport(day: String, logs: List<CashWithdrawalRecord>) {
        val s = _uiState.value
        val summary = if (day == BusinessDay.cashDayLabel(cashStamp())) cashSummary(s) else null
        printThermal("Cash report") {
            ReceiptLayout.drawCashDayReport(
                it, s.invoiceName, s.invoiceBranchLine, day, logs, s.cashInDrawer, s.activeStaff.name, summary,
            )
        }
    }

    /** A staff member hands [amount] of the cash they hold to the signed-in account. */
    fun handOverCash(staff: String, branchId: String, branchName: String, amount: Double, note: String = "") {
        if (amount <= 0.0) return
        if (!allowed(Perm.RECEIVE_CASH) { handOverCash(staff, branchId, branchName, amount, note) }) return
        val s = _uiState.value
        val now = System.currentTimeMillis()
        val h = CashHandover("ho_$now", staff, branchId, branchName, amount, now, s.activeStaff.name, note)
        val all = s.handovers + h
        _uiState.update { it.copy(handovers = all) }
        LocalStore.updateConfig(mapOf("handovers" to HandoverCodec.encodeList(all)))
        if (s.savedEmail.isNotBlank()) FirebaseManager.pushHandover(s.savedEmail, h.id, h)
        showSnackBar("Cash received from $staff")
    }

    fun setPurchaseItems(items: List<PurchaseItem>) {
        _uiState.update { it.copy(purchaseItems = items) }
        LocalStore.updateConfig(mapOf("purchaseItems" to PurchaseItemCodec.encode(items)))
    }

    private fun moveCash(cashIn: Boolean, amount: Double, note: String, breakdown: String) {
        if (amount <= 0.0) return
        val s = _uiState.value
        val now = System.currentTimeMillis()
        // The day report prints the reason's second part (after " · ") as its detail line.
        val reason = listOf(note.trim().ifBlank { if (cashIn) "Cash In" else "Cash Out" }, breakdown.trim())
            .filter { it.isNotBlank() }.joinToString(" · ")
        val record = CashWithdrawalRecord("cw_$now", amount, reason, s.activeStaff.name, cashStamp(now), cashIn)
        val logs = listOf(record) + s.cashWithdrawalLogs
        val suffix = if (s.branchId.isBlank()) "" else "_${s.branchId}"
        LocalStore.updateConfig(mapOf("cashLogs$suffix" to SettingsCodec.encodeWithdrawals(logs)))
        _uiState.update {
            it.copy(
                cashWithdrawalLogs = logs,
                totalCashIn = it.totalCashIn + if (cashIn) amount else 0.0,
                totalCashWithdrawn = it.totalCashWithdrawn + if (cashIn) 0.0 else amount,
            )
        }
        showSnackBar(if (cashIn) "Cash added to the drawer" else "Cash taken out of the drawer")
        reprintCashSlip(record)
    }

    /** Today's sales and cash movements for the cash slips. */
    private fun cashSummary(s: PosUiState): ReceiptLayout.CashSalesSummary {
        val from = BusinessDay.startOfToday()
        val r = SalesReportCalculator.build(s.reportOrders, from, BusinessDay.nextDayStart(from))
        val today = BusinessDay.cashDayLabel(cashStamp())
        val logs = s.cashWithdrawalLogs.filter { BusinessDay.cashDayLabel(it.timestamp) == today }
        return ReceiptLayout.CashSalesSummary(
            r.cashSales, r.cardSales, r.onlineSales, r.dueSales, r.grossSales, r.pendingCount, r.pendingAmount,
            logs.filter { it.isCashIn }.sumOf { it.amount }, logs.filter { !it.isCashIn }.sumOf { it.amount },
        )
    }

    private fun receiptOf(order: OrderRecord, s: PosUiState): ReceiptInfo {
        val items = cartOf(s, order)
        val total = SalesReportCalculator.amountOf(order)
        return ReceiptInfo(
            orderId = order.id, tableName = order.source, items = items,
            subtotal = items.sumOf { it.totalPrice }, taxAmount = order.taxAmount, grandTotal = total,
            taxPercentage = s.taxPercentage, restaurantName = s.invoiceName, arabicName = s.invoiceNameAr,
            branchName = s.invoiceBranchLine, phone = s.invoicePhone, taxId = s.vatId,
            footerNote = s.receiptFooterNote, logoPath = s.invoiceLogoPath,
            customerName = order.customerName, customerPhone = order.customerPhone, servedBy = order.servedBy,
            orderNo = order.orderNo, design = s.activeInvoiceDesign, unpaid = !order.isPaid,
        )
    }

    /** Writes a PDF off the UI thread and tells where it went. */
    private fun savePdf(write: () -> String) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = runCatching { "PDF saved: ${write()}" }.getOrElse { "Could not make the PDF: ${it.message}" }
            withContext(Dispatchers.Main) { showSnackBar(msg) }
        }
    }

    /** Renders a thermal document and sends it to the cash printer (else the first printer). */
    private fun printThermal(what: String, layout: (ReceiptCanvas) -> Float) {
        val printers = _uiState.value.printersList
        val printer = printers.firstOrNull { it.isMainCashPrinter } ?: printers.firstOrNull()
        if (printer == null) {
            showSnackBar("No printer is set up")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val image = ReceiptRenderer.render(printer.dotsWidth, layout)
            val ok = image != null && PrinterUtils.sendRasterPrintData(printer.address, image)
            withContext(Dispatchers.Main) { showSnackBar(if (ok) "$what printed" else "$what: printer ${printer.name} did not answer") }
        }
    }

    /** Unpaid orders count as late after an hour. */
    private val lateOrderMs = 60L * 60 * 1000

    /** The time stamp of a cash record: the form [BusinessDay.cashDayLabel] reads. */
    private fun cashStamp(at: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH).format(Date(at))

    // ── Settle the bill, and customers with their credit ledger ──

    init {
        _uiState.update { it.copy(customers = CustomerCodec.decode(LocalStore.getConfig("customers"))) }
        loadCashDrawer(_uiState.value.branchId)
    }

    /** F2: cash, printing the bill (the payment popup first when it is switched on). */
    fun quickCashPayment() = payOrAsk(PaymentMode.CASH, printBill = true)

    /** F3: cash without a bill. */
    fun quickCashPaymentNoBill() = payOrAsk(PaymentMode.CASH, printBill = false)

    /** F4: card. */
    fun quickCardPayment() = payOrAsk(PaymentMode.CARD, printBill = true)

    /** F5: online. */
    fun quickOnlinePayment() {
        settleBill(PaymentMode.ONLINE, tendered = _uiState.value.grandTotal, print = true)
    }

    /** F10: the bill goes on the selected customer's credit; false when no customer is selected. */
    fun quickDuePayment(): Boolean {
        if (selectedCustomer() == null) return false
        settleBill(PaymentMode.DUE, tendered = _uiState.value.grandTotal, print = true)
        return true
    }

    /** Cash and card popup, or straight payment of the full total in [mode]. */
    private fun payOrAsk(mode: PaymentMode, printBill: Boolean) {
        val s = _uiState.value
        if (s.activeCart.isEmpty()) return showSnackBar("The bill is empty")
        if (s.paymentEntryEnabled) {
            _uiState.update { it.copy(paymentEntry = PaymentEntryRequest(mode == PaymentMode.CARD, printBill)) }
        } else {
            settleBill(mode, tendered = s.grandTotal, print = printBill)
        }
    }

    fun openPaymentDialog() {
        if (_uiState.value.activeCart.isEmpty()) return showSnackBar("The bill is empty")
        _uiState.update { it.copy(isPaymentDialogOpen = true) }
    }

    fun closePaymentDialog() = _uiState.update { it.copy(isPaymentDialogOpen = false) }

    /** The payment dialog's checkout: the order is paid, then the receipt preview shows the bill. */
    fun completePayment(mode: PaymentMode, tendered: Double) {
        _uiState.update { it.copy(isPaymentDialogOpen = false) }
        if (settleBill(mode, tendered, print = false, keepBill = true)) {
            previewOrderId = _uiState.value.ordersList.first().id
            _uiState.update { it.copy(isInvoicePreviewDialogOpen = true) }
        }
    }

    /** The paid order the receipt preview shows. */
    private var previewOrderId: String? = null

    /** The preview's order number: the one its printed bill carries. */
    val previewOrderNo: String
        get() = previewOrderId?.let { BillPrinting.receiptOf(_uiState.value, it, unpaid = false).printedOrderNo }.orEmpty()

    /** The payment popup's amounts: card first, cash covers the rest (any cash over it is change). */
    fun confirmPaymentEntry(cash: Double, card: Double) {
        val req = _uiState.value.paymentEntry ?: return
        val cashDue = _uiState.value.grandTotal - card
        val mode = when {
            card <= 0.0005 -> PaymentMode.CASH
            cashDue <= 0.0005 -> PaymentMode.CARD
            else -> PaymentMode.MIXED
        }
        _uiState.update { it.copy(paymentEntry = null) }
        val tendered = if (mode == PaymentMode.CARD) card else cash
        settleBill(mode, tendered = tendered, print = req.printBill, cardPart = if (mode == PaymentMode.MIXED) card else 0.0)
    }

    fun closePaymentEntry() = _uiState.update { it.copy(paymentEntry = null) }

    /**
     * Saves the current bill as a paid order in [mode]: its table is freed, its cash counts in the
     * drawer, a credit bill goes on the customer's ledger. The bill is cleared unless [keepBill]
     * (the receipt preview still shows it). False when there is nothing to pay.
     */
    private fun settleBill(
        mode: PaymentMode,
        tendered: Double,
        print: Boolean,
        cardPart: Double = 0.0,
        keepBill: Boolean = false,
    ): Boolean {
        val s = _uiState.value
        if (s.activeCart.isEmpty()) {
            showSnackBar("The bill is empty")
            return false
        }
        val customer = selectedCustomer()
        if (mode == PaymentMode.DUE && customer == null) {
            showSnackBar("Choose the customer for a credit bill")
            return false
        }
        val now = System.currentTimeMillis()
        val table = s.selectedTable
        val id = s.activeEditingOrderId ?: table?.let { s.tableOrderIds[it.id] } ?: newOrderId(now)
        val total = s.grandTotal
        val previous = s.ordersList.firstOrNull { it.id == id }
        val order = OrderRecord(
            id = id,
            source = previous?.source ?: when {
                table != null -> tableSource(table)
                s.isCarDelivery -> "Car ${s.carNumber.trim()}"
                else -> "Takeaway"
            },
            itemsSummary = s.activeCart.joinToString(", ") { "${it.quantity}x ${it.menuItem.name}" },
            itemsList = s.activeCart.map { OrderItemRecord(it.menuItem.name, it.quantity, it.menuItem.price, it.notes) },
            totalAmount = "${s.currencySymbol} ${money(total)}",
            paymentMode = mode.label,
            isPaid = true,
            statusText = "Paid",
            timeAgo = "Just now",
            createdAt = previous?.createdAt ?: now,
            taxAmount = s.taxAmount,
            branchId = s.branchId,
            branchName = s.branchName,
            servedBy = previous?.servedBy ?: s.activeStaff.name,
            kotPrintedBy = previous?.kotPrintedBy.orEmpty(),
            orderNo = previous?.orderNo ?: dailyOrderNo(id, s.ordersList.map { it.id }),
            cardPart = cardPart,
            paidBy = s.activeStaff.name,
            customerName = customer?.name.orEmpty(),
            customerPhone = customer?.phone.orEmpty(),
            paidAt = now,
        )
        val orders = listOf(order) + s.ordersList.filter { it.id != id }
        val cashIn = when (mode) {
            PaymentMode.CASH -> total
            PaymentMode.MIXED -> total - cardPart
            else -> 0.0
        }
        val change = if (mode == PaymentMode.CASH || mode == PaymentMode.MIXED) tendered - cashIn else 0.0
        _uiState.update { st ->
            st.copy(
                ordersList = orders,
                tables = st.tables.map { if (it.id == table?.id) it.copy(status = TableStatus.AVAILABLE, activeOrderId = null) else it },
                tableOrders = if (table == null) st.tableOrders else st.tableOrders - table.id,
                tableOrderIds = if (table == null) st.tableOrderIds else st.tableOrderIds - table.id,
                pendingWhatsappBill = if (st.whatsappBillEnabled) whatsappBillText(st, id) else st.pendingWhatsappBill,
            )
        }
        LocalPosStorage.saveOrders(s.savedEmail, orders)
        FirebaseManager.pushOrder(s.savedEmail, order)
        captureOrderPhotos(mode.label, order)
        if (cashIn > 0.0) addCashCollected(cashIn)
        // Every cash sale opens the drawer by itself (F6 opens it by hand).
        if (cashIn > 0.0) BillPrinting.cashPrinters(s).firstOrNull()?.let { p ->
            viewModelScope.launch(Dispatchers.IO) { PrinterUtils.openCashDrawer(p.address) }
        }
        if (mode == PaymentMode.DUE && customer != null) {
            addLedgerEntry(customer.id, CustomerEntry.KIND_DUE, total, order.source, id, "")
        }
        if (print && s.printBillOnPay) {
            // A split payment shows its card part and the cash handed over apart.
            val paid = if (mode == PaymentMode.MIXED) listOf("Card" to money(cardPart), "Cash" to money(tendered)) else listOf(mode.label to money(tendered))
            val lines = paid +
                (if (change > 0.0005) listOf("Change" to money(change)) else emptyList())
            val info = BillPrinting.receiptOf(_uiState.value, id, unpaid = false, paymentLines = lines)
            printInBackground { BillPrinting.printBill(BillPrinting.cashPrinters(_uiState.value), info) }
        }
        if (!keepBill) clearBill()
        showSnackBar(
            when {
                mode == PaymentMode.DUE -> "On ${customer?.name}'s credit: ${s.currencySymbol} ${money(total)}"
                change > 0.0005 -> "Paid ${mode.label} · change ${s.currencySymbol} ${money(change)}"
                else -> "Paid ${mode.label}: ${s.currencySymbol} ${money(total)}"
            },
        )
        return true
    }

    /** Empties the till for the next bill. */
    private fun clearBill() = _uiState.update { emptyBill(it) }

    /** Cash taken in by this device's drawer (kept per branch, as [loadCashDrawer] reads it). */
    private fun addCashCollected(amount: Double) {
        val s = _uiState.value
        val suffix = if (s.branchId.isBlank()) "" else "_${s.branchId}"
        val total = s.totalCashCollected + amount
        _uiState.update { it.copy(totalCashCollected = total) }
        LocalStore.updateConfig(mapOf("cashCollected$suffix" to total.toString()))
    }

    fun openDiscountDialog() {
        if (!allowed(Perm.DISCOUNT, _uiState.value.pinForDiscount, askWhy = "Manager PIN for discounts") { openDiscountDialog() }) return
        _uiState.update { it.copy(isDiscountDialogOpen = true) }
    }

    fun closeDiscountDialog() = _uiState.update { it.copy(isDiscountDialogOpen = false) }

    /** A flat amount or a percent of the subtotal (a percent wins, see [PosUiState.calculatedDiscount]). */
    fun applyDiscount(flat: Double, percent: Double) = _uiState.update {
        it.copy(discountAmount = flat, discountPercentage = percent, isDiscountDialogOpen = false)
    }

    fun openSplitBillDialog() {
        if (!allowed(Perm.SPLIT_BILL) { openSplitBillDialog() }) return
        _uiState.update { it.copy(isSplitBillDialogOpen = true) }
    }

    fun closeSplitBillDialog() = _uiState.update { it.copy(isSplitBillDialogOpen = false) }

    /** F11: the current bill, marked unpaid, for the guest to check. */
    fun printCheckBill() {
        val s = _uiState.value
        if (s.activeCart.isEmpty()) return showSnackBar("The bill is empty")
        val info = BillPrinting.receiptOf(s, s.activeEditingOrderId ?: newOrderId(System.currentTimeMillis()), unpaid = true)
        printInBackground { BillPrinting.printBill(BillPrinting.cashPrinters(s), info) }
    }

    /**
     * The receipt preview's print: the cashier's copy, and the kitchen ticket of a bill the kitchen
     * has not had (none was sent for it), where the KOT button would print one.
     */
    fun printKotAndCashierCopy() {
        val s = _uiState.value
        if (s.activeCart.isEmpty()) return
        val id = previewOrderId
        val info = BillPrinting.receiptOf(s, id ?: newOrderId(System.currentTimeMillis()), unpaid = id == null)
        val kot = s.activeEditingOrderId == null && (s.selectedTable != null || !s.kotOnlyForTables)
        printInBackground { (if (kot) BillPrinting.printKot(s, info) else 0) + BillPrinting.printBill(BillPrinting.cashPrinters(s), info) }
    }

    /** Closes the receipt preview; the paid bill it showed is cleared. */
    fun closeInvoicePreview() {
        _uiState.update { it.copy(isInvoicePreviewDialogOpen = false) }
        previewOrderId = null
        clearBill()
    }

    /** F6: the ESC/POS drawer pulse through the cash printer. */
    fun openCashDrawer() {
        val printer = BillPrinting.cashPrinters(_uiState.value).firstOrNull()
            ?: return showSnackBar("No printer for the cash drawer: add one in Settings")
        captureOrderPhotos("Open drawer", null)
        viewModelScope.launch(Dispatchers.IO) {
            val ok = PrinterUtils.openCashDrawer(printer.address)
            showSnackBar(if (ok) "Cash drawer opened" else "The cash drawer did not open (${printer.name})")
        }
    }

    /** Bill-panel switch: after payment, ask for the customer's number and send the bill on WhatsApp. */
    fun toggleWhatsappBill() = _uiState.update { it.copy(whatsappBillEnabled = !it.whatsappBillEnabled) }

    fun dismissWhatsappBill() = _uiState.update { it.copy(pendingWhatsappBill = null) }

    private fun whatsappBillText(s: PosUiState, orderId: String): String = PrinterUtils.generateInvoiceText(
        orderId, BillPrinting.receiptOf(s, orderId, unpaid = false).printedTable, s.activeCart, s.subtotal, s.taxAmount, s.calculatedDiscount,
        s.grandTotal, s.invoiceName, s.invoiceNameAr, s.invoiceBranchLine, s.invoicePhone, s.vatId,
        s.receiptFooterNote, s.taxPercentage,
    )

    /** Runs a print job off the UI thread; a job that reached no printer says so. */
    private fun printInBackground(job: () -> Int) {
        if (_uiState.value.printersList.isEmpty()) return showSnackBar("No printer set up: add one in Settings")
        viewModelScope.launch(Dispatchers.IO) {
            if (job() == 0) showSnackBar("The printer did not answer")
        }
    }

    private fun selectedCustomer(): Customer? =
        _uiState.value.let { s -> s.customers.firstOrNull { it.id == s.selectedCustomerId } }

    /** The customer on the current bill; null takes them off. */
    fun selectCustomer(customerId: String?) = _uiState.update { it.copy(selectedCustomerId = customerId) }

    /** Adds a customer and puts them on the current bill; null when added, else why not. */
    fun addCustomer(name: String, phone: String): String? {
        customerError(name, phone)?.let { return it }
        val c = Customer("c${System.currentTimeMillis()}${(100..999).random()}", name.trim(), phone.trim())
        saveCustomers(_uiState.value.customers + c)
        selectCustomer(c.id)
        return null
    }

    /** New name and phone of a customer; null when saved, else why not. */
    fun updateCustomer(customerId: String, name: String, phone: String): String? {
        customerError(name, phone)?.let { return it }
        saveCustomers(_uiState.value.customers.map { if (it.id == customerId) it.copy(name = name.trim(), phone = phone.trim()) else it })
        return null
    }

    fun deleteCustomer(customerId: String) {
        saveCustomers(_uiState.value.customers.filter { it.id != customerId })
        if (_uiState.value.selectedCustomerId == customerId) selectCustomer(null)
    }

    /** A fresh bill on the Dashboard for this customer. */
    fun startOrderForCustomer(customerId: String) {
        clearBill()
        _uiState.update { it.copy(selectedCustomerId = customerId, activeTab = NavTab.DASHBOARD) }
    }

    /** A payment of the customer towards their credit: a "paid" ledger entry; cash counts in the drawer. */
    fun receiveCustomerPayment(customerId: String, amount: Double, method: PaymentMode): String? {
        if (amount <= 0.0) return "Enter the amount paid"
        addLedgerEntry(customerId, CustomerEntry.KIND_PAID, amount, "", "", method.label)
        if (method == PaymentMode.CASH) addCashCollected(amount)
        return null
    }

    /** Customers from a CSV file (name, phone); phones already on the list are skipped. The number added. */
    fun importCustomers(file: File): Int {
        val known = _uiState.value.customers.map { it.phone.filter(Char::isDigit) }.toMutableSet()
        val stamp = System.currentTimeMillis()
        val added = CustomerImport.read(file).mapIndexedNotNull { i, (name, phone) ->
            val digits = phone.filter(Char::isDigit)
            if (digits.length < 6 || !known.add(digits)) null else Customer("c$stamp$i", name.trim(), phone.trim())
        }
        if (added.isNotEmpty()) saveCustomers(_uiState.value.customers + added)
        showSnackBar("${added.size} customers imported")
        return added.size
    }

    private fun customerError(name: String, phone: String): String? = when {
        name.isBlank() -> "Enter the customer's name"
        phone.isNotBlank() && (phone.any { !it.isDigit() && it !in " +-" } || phone.count(Char::isDigit) < 6) ->
            "Enter a valid phone number"
        else -> null
    }

    private fun addLedgerEntry(customerId: String, kind: String, amount: Double, note: String, orderId: String, method: String) {
        val now = System.currentTimeMillis()
        val by = _uiState.value.activeStaff.name
        saveCustomers(
            _uiState.value.customers.map { c ->
                if (c.id != customerId) c
                else c.copy(entries = (c.entries + CustomerEntry("e$now", kind, amount, now, note, orderId, method, by)).sortedWith(CustomerEntryAtComparator()))
            },
        )
    }

    private fun saveCustomers(list: List<Customer>) {
        _uiState.update { it.copy(customers = list) }
        LocalStore.updateConfig(mapOf("customers" to CustomerCodec.encode(list)))
    }

    private fun money(v: Double): String = String.format(Locale.ENGLISH, "%.3f", v)

    private fun newOrderId(now: Long): String = "#ORD-" + SimpleDateFormat("yyMMdd-HHmmssSSS", Locale.ENGLISH).format(Date(now))
    // ── Inventory tab: items, categories, bulk import and full backup ──

    /** The category whose editor is open on the Inventory tab (null: none); the card's corner button opens it too. */
    internal val editingCategory: MutableState<Category?> = mutableStateOf(null)

    init {
        loadMenuCatalog()
    }

    /** Item photos and branch menus this device keeps, on the catalog the till loaded (loadTill). */
    private fun loadMenuCatalog() {
        _uiState.update {
            it.copy(
                itemImages = ItemImages.decode(LocalStore.getConfig("itemImages")),
                itemOverrides = ItemOverrideCodec.decode(LocalStore.getConfig("itemOverrides")),
                branchMenus = BranchMenuCodec.decode(LocalStore.getConfig("branchMenus")),
            ).withBranchMenu()
        }
    }

    /** Puts an edited catalog on the till, on disk and in the cloud (which also shares the item names). */
    private fun saveMenuCatalog(
        categories: List<Category> = _uiState.value.rawCategories,
        items: List<MenuItem> = _uiState.value.rawItems,
        tables: List<RestaurantTable> = _uiState.value.tables,
    ) {
        _uiState.update { it.copy(rawCategories = categories, rawItems = items, tables = tables).withBranchMenu() }
        val email = _uiState.value.savedEmail
        LocalPosStorage.saveCatalog(email, categories, items, tables, dirty = true)
        FirebaseManager.pushCatalog(email, categories, items, tables) { ok ->
            // Clean again once the cloud holds this very catalog.
            val now = _uiState.value
            if (ok && now.rawItems === items && now.rawCategories === categories) {
                LocalPosStorage.saveCatalog(email, categories, items, tables, dirty = false)
            }
        }
    }

    /** Adds [item], or replaces the item with its id. */
    fun saveMenuItem(item: MenuItem) {
        val items = _uiState.value.rawItems
        saveMenuCatalog(items = if (items.any { it.id == item.id }) items.map { if (it.id == item.id) item else it } else items + item)
    }

    fun deleteMenuItem(id: String) {
        saveMenuCatalog(items = _uiState.value.rawItems.filterNot { it.id == id })
        ItemImages.deleteFiles(id)
        saveItemImages(_uiState.value.itemImages - id)
    }

    fun toggleNotifyWhenAvailable(itemId: String) = saveMenuCatalog(
        items = _uiState.value.rawItems.map { if (it.id == itemId) it.copy(notifyWhenAvailable = !it.notifyWhenAvailable) else it },
    )

    /** Adds [cat], or replaces the category with its id. */
    fun saveCategory(cat: Category) {
        val cats = _uiState.value.rawCategories
        saveMenuCatalog(categories = if (cats.any { it.id == cat.id }) cats.map { if (it.id == cat.id) cat else it } else cats + cat)
    }

    fun deleteCategory(id: String) = saveMenuCatalog(categories = _uiState.value.rawCategories.filterNot { it.id == id })

    /** Moves a category [step] places in the order the till shows them. */
    fun moveCategory(id: String, step: Int) {
        val cats = _uiState.value.rawCategories.toMutableList()
        val from = cats.indexOfFirst { it.id == id }
        if (from < 0) return
        cats.add((from + step).coerceIn(0, cats.size - 1), cats.removeAt(from))
        saveMenuCatalog(categories = cats)
    }

    /** Imported items replace those with their id (BulkImport keeps the id of a known name); new categories are added. */
    fun bulkUploadMenuItems(items: List<MenuItem>, newCategories: List<Category>) {
        val byId = items.associateBy { it.id }
        val old = _uiState.value.rawItems
        saveMenuCatalog(
            categories = _uiState.value.rawCategories + newCategories,
            items = old.map { byId[it.id] ?: it } + items.filter { i -> old.none { it.id == i.id } },
        )
    }

    /** Item photos already stored (item id -> file path), added to those the till shows. */
    fun setItemImages(images: Map<String, String>) {
        if (images.isNotEmpty()) saveItemImages(_uiState.value.itemImages + images)
    }

    private fun saveItemImages(images: Map<String, String>) {
        _uiState.update { it.copy(itemImages = images) }
        LocalStore.updateConfig(mapOf("itemImages" to ItemImages.encode(images)))
    }

    /** Stores [photo] (shrunk by the thumbnailer) as the item's picture. */
    fun setItemPhoto(itemId: String, photo: File) {
        val stored = try {
            ItemImages.store(photo, itemId)
        } catch (e: Exception) {
            showSnackBar("Could not store the photo: ${e.message}")
            return
        }
        setItemImages(mapOf(itemId to stored.absolutePath))
    }

    /** [edited] as [branchId]'s own price and names ([ItemOverride]), and whether that branch sells it. */
    fun saveBranchItem(branchId: String, edited: MenuItem, available: Boolean) {
        val s = _uiState.value
        val base = s.rawItems.firstOrNull { it.id == edited.id } ?: return
        val overrides = s.itemOverrides + (branchId to (s.itemOverrides[branchId].orEmpty() + (edited.id to ItemOverride.diff(base, edited))))
        val menu = s.branchMenus[branchId] ?: BranchMenu()
        val hidden = if (available) menu.hiddenItems - edited.id else menu.hiddenItems + edited.id
        val menus = s.branchMenus + (branchId to menu.copy(hiddenItems = hidden))
        _uiState.update { it.copy(itemOverrides = overrides, branchMenus = menus).withBranchMenu() }
        LocalStore.updateConfig(
            mapOf("itemOverrides" to ItemOverrideCodec.encode(overrides), "branchMenus" to BranchMenuCodec.encode(menus)),
        )
    }

    /** English -> Arabic off the UI thread (the translate service, else the offline dictionary). */
    fun translateToArabic(english: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            onResult(withContext(Dispatchers.IO) { AutoTranslate.toArabic(english) })
        }
    }

    /** The full-backup ZIP of categories, items and photos, tables and customers, or why it failed. */
    fun exportFullBackup(): Pair<BackupExport.Result?, String?> {
        val s = _uiState.value
        return try {
            BackupExport.write(s.restaurantName, s.rawCategories, s.rawItems, s.tables, s.customers, s.itemImages) to null
        } catch (e: Exception) {
            null to (e.message ?: e.toString())
        }
    }

    /** Brings a full-backup ZIP back: what it holds replaces the entries with the same id. */
    fun restoreFullBackup(file: File): String {
        val r = BackupExport.read(file) ?: return "Not an RPOS full backup: ${file.name}"
        try {
            val s = _uiState.value
            fun <T> merge(old: List<T>, new: List<T>, id: (T) -> String): List<T> =
                old.filter { o -> new.none { id(it) == id(o) } } + new
            val customers = merge(s.customers, r.customers) { it.id }
            _uiState.update { it.copy(customers = customers) }
            LocalStore.updateConfig(mapOf("customers" to CustomerCodec.encode(customers)))
            saveMenuCatalog(merge(s.rawCategories, r.categories) { it.id }, merge(s.rawItems, r.items) { it.id }, merge(s.tables, r.tables) { it.id })
            setItemImages(r.photos.mapValues { (id, photo) -> ItemImages.store(photo, id).absolutePath })
            return "✅ Restored ${r.items.size} items, ${r.photos.size} photos, ${r.categories.size} categories, " +
                "${r.tables.size} tables, ${r.customers.size} customers"
        } finally {
            r.dir.deleteRecursively()
        }
    }

    // ── Settings tab: the screen and its general sections ──

    init {
        // The Settings tab's device settings, on top of what loadState read.
        _uiState.update { it.withSavedSettings(LocalStore.loadConfig()) }
    }

    /** State change [change] kept under config [key] as [value]. */
    private fun saveSetting(key: String, value: String, change: (PosUiState) -> PosUiState) {
        _uiState.update(change)
        LocalStore.updateConfig(mapOf(key to value))
    }

    /**
     * Restaurant Profile: saved to this device's config and, when signed in as the store (not a
     * branch login), to the store's cloud config. Returns null when saved, else what is wrong.
     */
    fun saveRestaurantProfile(p: RestaurantProfile): String? {
        val name = p.name.trim()
        val pin = p.pin.trim()
        if (name.isEmpty()) return "Enter the restaurant name"
        val tax = p.taxPercent.trim().ifEmpty { "0" }.toDoubleOrNull()?.takeIf { it >= 0 }
            ?: return "Enter the tax as a number"
        if (pin.isNotEmpty() && (pin.length < 4 || pin.any { !it.isDigit() })) return "The PIN takes 4 or more digits"
        val s = _uiState.value
        val email = p.email.trim()
        val password = p.password.trim()
        val newPin = pin.ifEmpty { s.savedPin }
        val branch = p.branchName.trim()
        LocalStore.saveConfig(
            isSetupComplete = LocalStore.getConfig("isSetupComplete") == "true", email = email, pin = newPin,
            restaurantName = name, branchName = branch, phone = p.phone.trim(), taxNumber = p.vatId.trim(),
            address = p.address.trim(), logoPath = s.logoImagePath, password = password,
        )
        LocalStore.updateConfig(
            mapOf(SettingsKeys.NAME_AR to p.nameAr.trim(), SettingsKeys.TAX_PERCENT to tax.toString(), SettingsKeys.FOOTER to p.footer),
        )
        _uiState.update {
            it.copy(
                restaurantName = name, restaurantNameAr = p.nameAr.trim(), branchName = branch,
                contactPhone = p.phone.trim(), savedEmail = email, savedPassword = password, savedPin = newPin,
                vatId = p.vatId.trim(), taxPercentage = tax, fullAddress = p.address.trim(), receiptFooterNote = p.footer,
            )
        }
        if (s.savedEmail.isNotBlank() && s.branchLoginId.isBlank() && email.isNotBlank()) {
            FirebaseManager.saveStoreConfig(email, name, branch, newPin, password)
        }
        showSnackBar("Profile saved")
        return null
    }

    /** The logo printed on bills and shown in the header; null = the built-in one. */
    fun setLogoPath(path: String?) =
        saveSetting("logoPath", path.orEmpty()) { it.copy(logoImagePath = path?.takeIf { p -> p.isNotBlank() }) }

    // Bill Screen & Buttons

    /** Shows or hides a bill-screen pay button ("cash", "card", "kot", ...). */
    fun setPayButtonVisible(key: String, visible: Boolean) {
        val hidden = if (visible) _uiState.value.hiddenPayButtons - key else _uiState.value.hiddenPayButtons + key
        saveSetting(SettingsKeys.HIDDEN_PAY_BUTTONS, hidden.joinToString(",")) { it.copy(hiddenPayButtons = hidden) }
    }

    /** Whether the button [key] asks for a PIN. */
    fun setPinRequired(key: String, required: Boolean) {
        val off = if (required) _uiState.value.pinOff - key else _uiState.value.pinOff + key
        saveSetting(SettingsKeys.PIN_OFF, off.joinToString(",")) { it.copy(pinOff = off) }
    }

    /** Security: a manager's PIN before a custom discount, and before anything comes off after its KOT. */
    fun setSecuritySwitches(pinForDiscount: Boolean, approvalToVoid: Boolean) {
        saveSetting(SettingsKeys.PIN_FOR_DISCOUNT, pinForDiscount.toString()) { it.copy(pinForDiscount = pinForDiscount) }
        saveSetting(SettingsKeys.APPROVAL_TO_VOID, approvalToVoid.toString()) { it.copy(managerApprovalForVoid = approvalToVoid) }
    }

    fun setTablesOnDashboard(on: Boolean) =
        saveSetting(SettingsKeys.TABLES_ON_DASHBOARD, on.toString()) { it.copy(tablesOnDashboard = on) }

    fun setTablesFullPage(on: Boolean) =
        saveSetting(SettingsKeys.TABLES_FULL_PAGE, on.toString()) { it.copy(tablesFullPage = on) }

    fun setPrintBillOnPay(on: Boolean) =
        saveSetting(SettingsKeys.PRINT_BILL_ON_PAY, on.toString()) { it.copy(printBillOnPay = on) }

    /** Cash and card pay buttons ask the amounts first, so a bill can be paid part cash, part card. */
    fun setPaymentEntryEnabled(on: Boolean) =
        saveSetting(SettingsKeys.PAYMENT_ENTRY, on.toString()) { it.copy(paymentEntryEnabled = on) }

    fun setKotOnlyForTables(on: Boolean) =
        saveSetting(SettingsKeys.KOT_ONLY_FOR_TABLES, on.toString()) { it.copy(kotOnlyForTables = on) }

    fun setWhatsappBillEnabled(on: Boolean) =
        saveSetting(SettingsKeys.WHATSAPP_BILL, on.toString()) { it.copy(whatsappBillEnabled = on) }

    fun setWhatsappCountryCode(code: String) =
        saveSetting(SettingsKeys.COUNTRY_CODE, code) { it.copy(whatsappCountryCode = code) }

    fun setBossWhatsapp(phone: String) =
        saveSetting(SettingsKeys.BOSS_WHATSAPP, phone) { it.copy(bossWhatsapp = phone) }

    fun setAutoSendPurchasePdf(on: Boolean) =
        saveSetting(SettingsKeys.AUTO_SEND_PDF, on.toString()) { it.copy(autoSendPurchasePdf = on) }

    fun setMainReportMail(mail: String) =
        saveSetting(SettingsKeys.MAIN_REPORT_MAIL, mail) { it.copy(mainReportMail = mail) }

    // User Management

    /**
     * Adds or updates a staff member (a blank id adds one). A branch device keeps its staff in its
     * own branch. Returns null when saved, else what is wrong.
     */
    fun saveStaff(member: StaffMember): String? {
        val s = _uiState.value
        val pin = member.pin.trim()
        val pinTaken = s.staffMembers.any { it.id != member.id && it.pin == pin } ||
            pin == s.savedPin || s.branches.any { it.pin == pin }
        val error = when {
            member.name.isBlank() -> "Enter the name"
            pin.length < 4 || pin.any { !it.isDigit() } -> "The PIN takes 4 or more digits"
            pinTaken -> "This PIN is already in use"
            else -> null
        }
        if (error != null) return error
        val saved = member.copy(
            id = member.id.ifBlank { "staff${System.currentTimeMillis()}" },
            name = member.name.trim(), phone = member.phone.trim(), pin = pin,
            branchId = if (s.isBranchDevice) s.branchId else member.branchId,
        )
        val staff = if (s.staffMembers.any { it.id == saved.id }) {
            s.staffMembers.map { if (it.id == saved.id) saved else it }
        } else {
            s.staffMembers + saved
        }
        saveSetting("staffMembers", StaffCodec.encode(staff)) { it.copy(staffMembers = staff) }
        showSnackBar("User saved")
        return null
    }

    fun deleteStaff(staffId: String) {
        val staff = _uiState.value.staffMembers.filter { it.id != staffId }
        saveSetting("staffMembers", StaffCodec.encode(staff)) { it.copy(staffMembers = staff) }
    }

    // Branches

    /**
     * Adds or updates a branch (a blank id adds one) and, when signed in, its login in the cloud;
     * a changed login id drops the old one. Returns null when saved, else what is wrong.
     */
    fun saveBranch(branch: Branch): String? {
        val s = _uiState.value
        val loginId = branch.loginId.trim()
        val pin = branch.pin.trim()
        val error = when {
            branch.name.isBlank() -> "Enter the branch name"
            loginId.isEmpty() || branch.password.isBlank() -> "Enter the login id and password"
            s.branches.any { it.id != branch.id && it.loginId.equals(loginId, ignoreCase = true) } -> "This login id is already in use"
            pin.isNotEmpty() && pin.any { !it.isDigit() } -> "The PIN takes digits only"
            else -> null
        }
        if (error != null) return error
        val saved = branch.copy(
            id = branch.id.ifBlank { "br${System.currentTimeMillis()}" },
            name = branch.name.trim(), loginId = loginId, password = branch.password.trim(), pin = pin,
        )
        val old = s.branches.firstOrNull { it.id == saved.id }
        val branches = if (old != null) s.branches.map { if (it.id == saved.id) saved else it } else s.branches + saved
        saveSetting("branches", BranchCodec.encode(branches)) { it.copy(branches = branches) }
        if (s.savedEmail.isNotBlank()) {
            if (old != null && !old.loginId.equals(loginId, ignoreCase = true)) FirebaseManager.removeBranchLogin(old.loginId)
            FirebaseManager.pushBranchLogin(saved, s.savedEmail, s.restaurantName)
        }
        showSnackBar("Branch saved")
        return null
    }

    fun deleteBranch(branchId: String) {
        val s = _uiState.value
        val gone = s.branches.firstOrNull { it.id == branchId } ?: return
        val branches = s.branches - gone
        saveSetting("branches", BranchCodec.encode(branches)) { it.copy(branches = branches) }
        if (s.savedEmail.isNotBlank()) FirebaseManager.removeBranchLogin(gone.loginId)
    }

    // Bell sound

    /** Picks an MP3 or WAV file as the order bell. */
    fun chooseBellSound() = BulkImport.pickSoundAsync { file ->
        if (file != null) saveSetting(SettingsKeys.BELL_SOUND, file.absolutePath) { it.copy(bellSoundPath = file.absolutePath) }
    }

    fun useDefaultBellSound() = saveSetting(SettingsKeys.BELL_SOUND, "") { it.copy(bellSoundPath = null) }

    /** Plays the order bell: the chosen sound, else the built-in chime. */
    fun ringBell() {
        PlatformHooks.playBell?.invoke(_uiState.value.bellSoundPath.orEmpty())
    }

    // ── Printers, printing and invoice design ──

    init {
        val c = LocalStore.loadConfig()
        _uiState.update {
            it.copy(
                printersList = SettingsCodec.decodePrinters(c["printers"]),
                invoiceDesigns = InvoiceDesignCodec.decode(c["invoiceDesigns"]),
                invoiceDesignId = c["invoiceDesignId"]?.takeIf { id -> id.isNotBlank() } ?: it.invoiceDesignId,
            )
        }
        // A PC or USB printer prints pictures in the style chosen for it (network ones always raster).
        PrinterUtils.styleLookup = { address ->
            _uiState.value.printersList.firstOrNull { it.address == address }?.pictureStyle ?: "Bands"
        }
    }

    private fun storePrinters() =
        LocalStore.updateConfig(mapOf("printers" to SettingsCodec.encodePrinters(_uiState.value.printersList)))

    /**
     * Adds [printer], or replaces the one with its id, with its address normalised; then probes it.
     * A newly set helper address gives this PC an address on the printer's network (Windows).
     */
    fun savePrinter(printer: PrinterConfig) {
        val p = printer.copy(address = PrinterUtils.normalizeAddress(printer.address))
        val old = _uiState.value.printersList.firstOrNull { it.id == p.id }
        _uiState.update { s ->
            s.copy(printersList = if (old == null) s.printersList + p else s.printersList.map { if (it.id == p.id) p else it })
        }
        storePrinters()
        viewModelScope.launch(Dispatchers.IO) {
            if (p.helperAddress.isNotBlank() && p.helperAddress != old?.helperAddress) {
                showSnackBar(PrinterNetwork.connectToPrinterNetwork(p.address.substringBefore(':')) ?: "This PC now reaches ${p.address}")
            }
            applyPrinterOnlineStatus(p, p.id)
        }
    }

    fun removePrinter(printerId: String) {
        _uiState.update { s -> s.copy(printersList = s.printersList.filter { it.id != printerId }) }
        storePrinters()
    }

    /** Removes [printer]; [onResult] is false when it was not in the list. */
    fun deletePrinter(printer: PrinterConfig, onResult: (Boolean) -> Unit) {
        val found = _uiState.value.printersList.any { it.id == printer.id }
        removePrinter(printer.id)
        onResult(found)
    }

    /** Sends the test page to [printer] off the UI thread; [onResult] runs on the UI thread. */
    fun testPrinter(printer: PrinterConfig, onResult: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val text = PrinterUtils.generateTestPageText(printer.name, printer.address, printer.assignedStation)
            val ok = PrinterUtils.sendPrintData(printer.address, text)
            applyPrinterOnlineStatus(printer, printer.id)
            withContext(Dispatchers.Main) { onResult(ok) }
        }
    }

    /** Probes every printer at once, marks each online or offline, then reports (online, total) on the UI thread. */
    fun checkAllPrintersStatus(onDone: (online: Int, total: Int) -> Unit) {
        val printers = _uiState.value.printersList
        viewModelScope.launch(Dispatchers.IO) {
            printers.map { p -> async { applyPrinterOnlineStatus(p, p.id) } }.awaitAll()
            val ids = printers.map { it.id }.toSet()
            val online = _uiState.value.printersList.count { it.id in ids && it.isOnline }
            withContext(Dispatchers.Main) { onDone(online, printers.size) }
        }
    }

    /** The store-wide invoice design; the next receipt follows it. */
    fun selectInvoiceDesign(designId: String) {
        _uiState.update { it.copy(invoiceDesignId = designId) }
        LocalStore.updateConfig(mapOf("invoiceDesignId" to designId))
    }

    /** Adds or replaces a custom design; a built-in one is saved as a new custom copy. Returns what was saved. */
    fun saveInvoiceDesign(design: InvoiceDesign): InvoiceDesign {
        val d = if (design.builtIn) design.copy(id = InvoiceDesigns.newId(), builtIn = false) else design
        _uiState.update { s ->
            val list = if (s.invoiceDesigns.any { it.id == d.id }) s.invoiceDesigns.map { if (it.id == d.id) d else it } else s.invoiceDesigns + d
            s.copy(invoiceDesigns = list)
        }
        storeInvoiceDesigns()
        return d
    }

    /** Removes a custom design; whatever chose it prints Classic (InvoiceDesigns.find). */
    fun deleteInvoiceDesign(designId: String) {
        _uiState.update { s -> s.copy(invoiceDesigns = s.invoiceDesigns.filter { it.id != designId }) }
        storeInvoiceDesigns()
    }

    private fun storeInvoiceDesigns() =
        LocalStore.updateConfig(mapOf("invoiceDesigns" to InvoiceDesignCodec.encode(_uiState.value.invoiceDesigns)))

    /** A branch's own invoice design ("" = the store's), used on that branch's devices. */
    fun setBranchInvoiceDesign(branchId: String, designId: String) {
        _uiState.value.branches.firstOrNull { it.id == branchId }?.let { saveBranch(it.copy(invoiceDesignId = designId)) }
    }

    // ── Plans and licence, auto-update, location, device health ──

    private val updateCheckEveryMs = 6 * 60 * 60 * 1000L
    private val healthFirstMs = 30_000L
    private val healthEveryMs = 15 * 60 * 1000L

    init {
        // The update feed is asked at start and now and then while the till runs.
        viewModelScope.launch {
            while (true) {
                checkForUpdate()
                delay(updateCheckEveryMs)
            }
        }
        // The device's health report to the signed-in store, once the location lookup had its
        // chance, then regularly; another store starts it again.
        viewModelScope.launch {
            uiState.map { it.savedEmail }.distinctUntilChanged().collectLatest { email ->
                if (email.isBlank()) return@collectLatest
                delay(healthFirstMs)
                while (true) {
                    pushDeviceHealth()
                    delay(healthEveryMs)
                }
            }
        }
    }

    /** Asks the platform for package [p], paid through [m] with the transfer [reference]. Only asks: the licence changes when the platform writes it. */
    fun sendPayRequest(p: PlanPackage, m: PaymentMethod?, reference: String, note: String) {
        val s = _uiState.value
        if (s.payRequestBusy) return
        if (reference.isBlank()) {
            _uiState.update { it.copy(payRequestMessage = "Enter the transfer reference") }
            return
        }
        _uiState.update { it.copy(payRequestBusy = true, payRequestMessage = null) }
        val request = Plans.requestJson(p, m, reference, note, s.restaurantName, s.savedEmail)
        FirebaseManager.sendPayRequest(s.savedEmail, "r${System.currentTimeMillis()}", request) { ok ->
            val message = if (ok) "Payment request sent: the plan starts once the payment is confirmed."
            else "The request could not be sent: check the connection."
            _uiState.update { it.copy(payRequestBusy = false, payRequestMessage = message) }
            if (ok) loadPayRequest()
        }
    }

    /** The store's latest payment request, with the status the platform gave it. */
    fun loadPayRequest() = FirebaseManager.fetchPayRequests(_uiState.value.savedEmail) { json ->
        if (json != null) _uiState.update { it.copy(latestPayRequest = Plans.latestRequest(json)) }
    }

    /** Asks the update feed; a newer version raises the update banner. */
    internal fun checkForUpdate() = viewModelScope.launch(Dispatchers.IO) {
        val update = AppUpdate.check() ?: return@launch
        _uiState.update { it.copy(availableUpdate = update) }
    }

    /** "Later": hides an optional update for this session (a required one stays). */
    fun dismissUpdate() = _uiState.update { it.copy(updateDismissed = true) }

    /** Downloads the available update, showing its progress, and hands it to the platform's installer. */
    fun installAvailableUpdate() {
        val update = _uiState.value.availableUpdate ?: return
        if (_uiState.value.updateProgress != null) return
        _uiState.update { it.copy(updateProgress = 0) }
        viewModelScope.launch(Dispatchers.IO) {
            val name = URI(update.url).path.orEmpty().substringAfterLast('/')
                .takeIf { it.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*")) } ?: "rpos-update-${update.version}"
            val file = File(AppPaths.dataDir(".rpos/updates"), name)
            val install = PlatformHooks.installUpdate
            val error = when {
                !AppUpdate.download(update.url, file) { pct -> _uiState.update { it.copy(updateProgress = pct) } } ->
                    "The update could not be downloaded"
                install == null -> "Update saved: ${file.path}"
                else -> install(file)
            }
            if (error != null) {
                _uiState.update { it.copy(updateProgress = null) }
                showSnackBar(error)
            }
        }
    }

    /** This device's health report (version, place and time zone, recent errors, last crash) to the store's cloud. */
    internal fun pushDeviceHealth() {
        val s = _uiState.value
        if (s.savedEmail.isBlank()) return
        val report = JSONObject()
            .put("appVersion", AppUpdate.CURRENT_VERSION)
            .put("platform", if (AppPaths.dataRoot != null) "android" else "pc")
            .put("os", "${System.getProperty("os.name")} ${System.getProperty("os.version")}")
            .put("device", PlatformHooks.deviceName.orEmpty())
            .put("branchId", s.branchId)
            .put("location", DeviceLocation.toHealthJson())
            .put("errors", HealthLog.recent())
        HealthLog.lastCrash()?.let { (at, msg) -> report.put("lastCrash", JSONObject().put("at", at).put("msg", msg)) }
        FirebaseManager.pushDeviceHealth(s.savedEmail, report)
    }

    // ── IP cameras, Telegram and mail reports, attendance terminals ──

    /**
     * Order photos: the enabled cameras' pictures of an order button press ([action]; [order]
     * null for the drawer), kept for a week and sent by Telegram or mail in the background.
     */
    internal fun captureOrderPhotos(action: String, order: OrderRecord?) {
        val s = _uiState.value
        OrderPhotos.capture(
            email = s.savedEmail,
            action = action,
            orderId = order?.id.orEmpty(),
            source = order?.source.orEmpty(),
            total = order?.totalAmount ?: "${s.currencySymbol} ${money(s.grandTotal)}",
            staff = s.activeStaff.name,
            items = order?.itemsList.orEmpty().joinToString("\n") { "${it.quantity} x ${it.name}" },
            shop = s.restaurantName,
        )
    }

    /**
     * Reads today's punches from [terminals] into the day's attendance ([PosUiState.attendance])
     * and the store's cloud HR records; each terminal's outcome is kept as its status.
     */
    fun readPunches(terminals: List<TerminalDevice> = TerminalSettingsStore.load()) {
        if (terminals.isEmpty()) return showSnackBar("Add an attendance terminal first")
        val email = _uiState.value.savedEmail
        viewModelScope.launch(Dispatchers.IO) {
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            val now = System.currentTimeMillis()
            val today = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(Date(now))
            val read = mutableListOf<PunchEvent>()
            val lines = terminals.map { d ->
                try {
                    val punches = TerminalClients.fetchPunches(d, cal.timeInMillis, now)
                    punches.forEach { FirebaseManager.pushAttendance(email, it.day, it.key, it.toJson(d.id)) }
                    read += punches
                    val msg = "Connected · ${punches.size} punch(es) read"
                    TerminalSettingsStore.saveStatus(d.id, true, msg)
                    FirebaseManager.reportHrDeviceStatus(email, d.id, true, msg, punches.maxOfOrNull { it.timeMs } ?: 0L)
                    "✅ ${d.name}: ${punches.size} punch(es) read"
                } catch (e: Exception) {
                    TerminalSettingsStore.saveStatus(d.id, false, e.message.orEmpty())
                    FirebaseManager.reportHrDeviceStatus(email, d.id, false, e.message.orEmpty(), 0L)
                    "❌ ${d.name}: ${e.message}"
                }
            }
            // A terminal hands out only what is new since the last read, so today's list grows.
            _uiState.update { st ->
                val day = (st.attendance + read).filter { it.day == today }.associateBy { it.key }.values
                st.copy(attendance = day.sortedWith(HrCheckOutTimeComparator()))
            }
            showSnackBar(lines.joinToString("  "))
        }
    }

    /**
     * Gives staff member [staffId] the number [terminalNo] on the attendance terminals, keeps it
     * with the staff and in the cloud, and enrols them on every saved terminal.
     */
    fun pushStaffToTerminals(staffId: String, terminalNo: String) {
        val member = _uiState.value.staffMembers.firstOrNull { it.id == staffId } ?: return
        val no = terminalNo.trim()
        if (no.isEmpty()) return showSnackBar("Enter the staff member's number on the terminal")
        val terminals = TerminalSettingsStore.load()
        if (terminals.isEmpty()) return showSnackBar("Add an attendance terminal first")
        val updated = member.copy(terminalNo = no)
        saveStaff(updated)?.let { return showSnackBar(it) }
        FirebaseManager.pushEmployeeTerminalNo(_uiState.value.savedEmail, staffId, no)
        viewModelScope.launch(Dispatchers.IO) { sendStaffToTerminals(terminals, updated, this@PosViewModel) }
    }

    // ── Cloud sync, LAN sync between terminals, server backup, delete data ──

    /** Set once the cloud's copy of the settings has been read; the QR menu and backup wait for it. */
    @Volatile internal var remoteSettingsSeen = false

    /** Ids of orders that came through the cloud (the set is its own lock): the LAN loop never counts them lost. */
    internal val cloudOrderIds: MutableSet<String> = HashSet()

    /** When this terminal's catalog was last edited here; the newer side wins a LAN catalog sync. */
    @Volatile internal var catalogEditedAt: Long = LocalStore.getConfig("catalogEditedAt")?.toLongOrNull() ?: 0L

    /** The local catalog holds an edit the LAN hub has not had yet. */
    @Volatile internal var catalogDirty = false

    private var syncJobs: List<Job> = emptyList()

    // What was last sent or received, so only edits made on this terminal are shared (main thread only).
    private val sharedOrders = HashMap<String, OrderRecord>()
    private var sharedCatalog = ""
    private var sharedTables: Map<String, String>? = null
    private var qrMenuPublished = ""
    private var backupJob: Job? = null
    @Volatile private var serverCatalogBehind = false
    private var lastResetAt = 0L
    @Volatile private var lanClient = false
    /** The store the running sync is for: what arrives for another store is not taken. */
    @Volatile private var syncEmail = ""

    /** The store's settings as this terminal last sent or took them, and as the cloud last had them (null: not read yet). */
    private var sharedSettings: Map<String, String> = emptyMap()
    private var cloudSettings: Map<String, String>? = null
    /** The server's copy of the store is still to be taken: until then this terminal sends nothing. */
    @Volatile private var storeDataPending = false

    /** Config keys of this device alone, and of the store's sign-in: a backup or restore leaves them out. */
    private val deviceKeys = setOf(
        "password", "pin", "deviceId", "branchId", "branchLoginId", "catalogEditedAt", "recordsSince",
        "branchName", // with branchId: which branch this device is (a branch login's device is not the owner's)
        "cloudRefreshToken", "cloudUid", "cloudMember", // this device's own cloud sign-in (data/CloudSession)
        "language", "cashLogs", "cashCollected", // this device's language and its own cash drawer ([loadCashDrawer])
    )
    private val identityKeys = setOf("email", "isSetupComplete", "lastLoginId", "licenseActive", "licenseExpiresAt", "licensePlan")

    /** [c] less [deviceKeys]; a branch's drawer keys carry its id after a '_' ("cashLogs_<branchId>"). */
    private fun lessDeviceKeys(c: Map<String, String>) = c.filterKeys { it.substringBefore('_') !in deviceKeys }

    /** Cloud polls, settings and table status, order delivery, record sync and the LAN hub or client. */
    private suspend fun startStoreSync() {
        // Started from init, perhaps on another thread: wait until this section's fields are set.
        while (!syncFieldsReady) delay(10)
        val email = _uiState.value.savedEmail
        // The cloud listeners go with every start (the licence start stops them all) ...
        FirebaseManager.listenForSettings(email) { viewModelScope.launch(Dispatchers.Main) { applyStoreSettings(email, it) } }
        FirebaseManager.listenForTableStatus(email, TableQr.branchKey(_uiState.value.branchId)) { remote ->
            viewModelScope.launch(Dispatchers.Main) { applyTableStatus(remote) }
        }
        // ... the loops only when the store changed.
        if (email == syncEmail && syncJobs.any { it.isActive }) return
        syncEmail = email
        syncJobs.forEach { it.cancel() }
        remoteSettingsSeen = false
        baselineStoreData(email)
        // No catalog of this store here: a terminal signing into an existing store takes the server's copy first.
        storeDataPending = LocalPosStorage.loadCatalog(email) == null
        lastResetAt = LocalStore.getConfig("lastResetAt_$email")?.toLongOrNull() ?: 0L
        LanSync.setStore(email)
        val io = Dispatchers.IO
        val desktop = PlatformHooks.isDesktop
        lanClient = !desktop
        syncJobs = listOf(
            viewModelScope.launch(io) {
                orderPollingLoop({ at, what -> applyDataReset(at, what, false) }, { orders ->
                    synchronized(cloudOrderIds) { orders.mapTo(cloudOrderIds) { it.id } }
                    handleOrders(orders, false)
                }, email)
            },
            viewModelScope.launch(io) {
                pollCatalog(email) { c, i, t -> if (!serverCatalogBehind) applyCatalog(c, i, t) }
            },
            viewModelScope.launch {
                awaitRemoteSettings(this@PosViewModel)
                publishSettingsAfterSync(this@PosViewModel)
                pushSettingsWhenChanged()
            },
            viewModelScope.launch { while (storeDataPending) { restoreFromServer(); delay(30_000) } },
            viewModelScope.launch { TableStatusMapFlow(uiState).collect(TableStatusChangesCollector(this@PosViewModel)) },
            viewModelScope.launch { uiState.map { it.ordersList }.distinctUntilChanged().collect(::shareChangedOrders) },
            viewModelScope.launch {
                uiState.map { Triple(it.rawCategories, it.rawItems, it.tables) }.distinctUntilChanged()
                    .collect { (c, i, t) -> catalogChanged(LocalPosStorage.catalogToJson(c, i, t).toString()) }
            },
            viewModelScope.launch(io) { if (desktop) runLanHub() else runLanSync(::handleOrders, ::applyCatalog) },
        )
        RecState.orderDeliveryJob?.cancel()
        RecState.orderDeliveryJob = viewModelScope.launch(io) { deliverOrders(email) }
        RecState.recordSyncJob?.cancel()
        val kick = Channel<Unit>(Channel.CONFLATED).also { RecState.recordKick = it }
        RecState.recordSyncJob = viewModelScope.launch(io) { syncRecords(email, kick) }
    }

    /** What the till loaded for [email] is this terminal's starting point: only later edits are shared. */
    private fun baselineStoreData(email: String) {
        catalogDirty = LocalPosStorage.loadCatalog(email)?.dirty ?: false
        sharedOrders.clear()
        _uiState.value.ordersList.associateByTo(sharedOrders) { it.id }
        sharedCatalog = catalogSignature(_uiState.value)
        sharedTables = null
        sharedSettings = emptyMap()
        cloudSettings = null
    }

    /**
     * Merges orders from another terminal: a copy still waiting to go to the hub (on a LAN client)
     * or to the server wins. New orders from a phone ([fromPhone]) are printed on arrival.
     */
    internal fun handleOrders(orders: List<OrderRecord>, fromPhone: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            if (_uiState.value.savedEmail != syncEmail) return@launch
            val outgoing = if (lanClient) LanSync.pendingIds() else emptySet()
            val known = _uiState.value.ordersList.associateBy { it.id }
            // An order edited here and still waiting for the server stays as it is: a copy from there is older.
            fun json(o: OrderRecord) = LocalPosStorage.orderToJson(o).toString()
            val waiting = PendingOrders.all().filter { p -> known[p.id]?.let(::json) == json(p) }.mapTo(HashSet()) { it.id }
            // An order made before the last reset stays gone, wherever a copy of it comes from.
            val changed = orders.filter { known[it.id] != it && it.id !in outgoing && it.id !in waiting && (lastResetAt == 0L || it.createdAt > lastResetAt) }
                .distinctBy { it.id }
            if (changed.isEmpty()) return@launch
            changed.associateByTo(sharedOrders) { it.id }
            val ids = changed.mapTo(HashSet()) { it.id }
            _uiState.update { st ->
                val next = st.copy(ordersList = (changed + st.ordersList.filter { it.id !in ids }).sortedByDescending { it.createdAt })
                changed.fold(next) { acc, o ->
                    val old = known[o.id]
                    when {
                        old == null -> acc
                        o.isOpen -> withChangedOrder(acc, old, o)
                        old.isOpen -> withClosedOrder(acc, o)
                        else -> acc
                    }
                }
            }
            LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
            if (fromPhone) changed.filter { it.id !in known }.forEach { launch { PrintNewPhoneOrderAction(it, this@PosViewModel).run() } }
        }
    }

    /**
     * [order] changed elsewhere from [old]: its table's cart here is taken again from it, so the next
     * KOT keeps the other terminal's lines. Cart lines matching none of [old]'s are not sent yet: they
     * stay, in place of the old lines they changed.
     */
    private fun withChangedOrder(s: PosUiState, old: OrderRecord, order: OrderRecord): PosUiState {
        val t = s.tables.firstOrNull { s.tableOrderIds[it.id] == order.id } ?: return s
        val selected = s.selectedTable?.id == t.id
        val cart = (if (selected) s.activeCart else s.tableOrders[t.id]) ?: return s
        val left = old.itemsList.toMutableList()
        val unsent = cart.filter { !left.remove(OrderItemRecord(it.menuItem.name, it.quantity, it.menuItem.price, it.notes)) }
        val merged = cartOf(s, order.copy(itemsList = left.fold(order.itemsList) { l, r -> l - r })) + unsent
        return if (selected) withCart(s, merged) else s.copy(tableOrders = s.tableOrders + (t.id to merged))
    }

    /** [order] was paid or cancelled elsewhere: its table here lets go of it, and a bill on it is cleared. */
    private fun withClosedOrder(s: PosUiState, order: OrderRecord): PosUiState {
        val gone = s.tables.filter { s.tableOrderIds[it.id] == order.id }.map { it.id }
        return (if (s.activeEditingOrderId == order.id) emptyBill(s) else s)
            .copy(tableOrders = s.tableOrders - gone, tableOrderIds = s.tableOrderIds - gone)
    }

    /** Orders saved or changed on this terminal go to the others. */
    private fun shareChangedOrders(orders: List<OrderRecord>) {
        orders.filter { sharedOrders[it.id] != it }.forEach { order ->
            sharedOrders[order.id] = order
            shareOrder(order)
        }
    }

    /** One order to the server (through the pending-orders file), the LAN and the next backup. */
    internal fun shareOrder(order: OrderRecord) {
        PendingOrders.add(order)
        SyncStatus.pending.value = PendingOrders.count()
        if (PlatformHooks.isDesktop) LanSync.sendToPeers(order) else LanSync.send(order)
        viewModelScope.launch(Dispatchers.Main) { ScheduleServerBackupAction(this@PosViewModel).run() }
    }

    /** Sends the pending orders to the server every few seconds; the first round also resends what the server lacks. */
    private suspend fun deliverOrders(email: String) {
        var compare = true
        while (true) {
            val pending = PendingOrders.all()
            if (pending.isNotEmpty() || compare) {
                val token = awaitBackupToken()
                if (token != null) {
                    runCatching { sendPendingOrders(pending, compare, this, email, token, RecState.deviceId) }
                    compare = false
                }
            }
            SyncStatus.pending.value = PendingOrders.count() + RecordSync.pendingCount()
            delay(2_000)
        }
    }

    /** Store expenses and other records: flushes the record queue and applies what other devices changed. */
    private suspend fun syncRecords(email: String, kick: Channel<Unit>) {
        var since = LocalStore.getConfig("recordsSince")?.toLongOrNull() ?: 0L
        while (true) {
            val token = awaitBackupToken()
            if (token != null) {
                RecordSync.flush(email, token)
                RecordSync.pull(email, token, since, listOf("expense"))?.let { (recs, now) ->
                    val fresh = recs.filter { RecState.appliedRecs.add("${it.kind}|${it.id}|${it.v}") }
                    if (fresh.isNotEmpty()) {
                        val gone = fresh.mapTo(HashSet()) { it.id }
                        val kept = RecState.expenses.value.filter { it.id !in gone }
                        val list = kept + fresh.filter { !it.deleted }.map { StoreExpense.fromJson(JSONObject(it.data)) }
                        RecState.expenses.value = list
                        LocalStore.updateConfig(mapOf("storeExpensesV2" to StoreExpense.encodeList(list)))
                    }
                    since = now
                    LocalStore.updateConfig(mapOf("recordsSince" to now.toString()))
                }
            }
            withTimeoutOrNull(30_000) { waitForRecordKick(kick) }
        }
    }

    private suspend fun awaitBackupToken(): String? = withTimeoutOrNull(30_000) {
        suspendCancellableCoroutine { cont -> FirebaseManager.backupToken { if (cont.isActive) cont.resume(it) } }
    }

    /** Desktop: the hub phones post to, and the mesh with the other desktops of the store. */
    private suspend fun runLanHub() {
        LanSync.startHub(
            { _uiState.value.ordersList },
            { lanCatalogJson(_uiState.value).toString() },
            { order, phone -> handleOrders(listOf(order), phone) },
            { order ->
                LanSync.markPhoneOrder(order.id)
                handleOrders(listOf(order), true)
                shareOrder(order)
            },
            ::applyLanCatalog,
        )
        var hadPeers = false
        while (true) {
            try {
                LanSync.refreshPeers()
                // A new peer's open orders come over once; after that only its changes.
                if (LanSync.hasPeers() && !hadPeers) handleOrders(LanSync.fetchPeerOrders(), false)
                hadPeers = LanSync.hasPeers()
                LanSync.pollPeerChanges { order, phone -> handleOrders(listOf(order), phone) }
                LanSync.flushPeers()
            } catch (e: InterruptedException) {
                throw e
            } catch (_: Exception) {
            }
            delay(1_000)
        }
    }

    /** A catalog a phone or another desktop sent over the LAN; taken when it is newer than ours. */
    private fun applyLanCatalog(json: String) {
        val o = JSONObject(json)
        val at = o.optLong("at", 0L)
        if (at < catalogEditedAt) return
        val (cats, items, tables) = LocalPosStorage.catalogFromJson(o)
        if (cats.isEmpty() && items.isEmpty()) return
        catalogEditedAt = at
        catalogDirty = false
        LocalStore.updateConfig(mapOf("catalogEditedAt" to at.toString()))
        applyCatalog(cats, items, tables)
    }

    /** A catalog from another terminal; an empty table list keeps the tables this one has. */
    internal fun applyCatalog(categories: List<Category>, items: List<MenuItem>, tables: List<RestaurantTable>) {
        viewModelScope.launch(Dispatchers.Main) {
            if (_uiState.value.savedEmail != syncEmail) return@launch
            // Tables taken from elsewhere start a new base: their states are no change made here.
            if (tables.isNotEmpty()) sharedTables = null
            _uiState.update { withCatalog(it, categories, items, tables) }
            val s = _uiState.value
            sharedCatalog = catalogSignature(s)
            LocalPosStorage.saveCatalog(s.savedEmail, s.rawCategories, s.rawItems, s.tables, catalogDirty)
            publishQrMenuIfChanged()
        }
    }

    private fun withCatalog(s: PosUiState, cats: List<Category>, items: List<MenuItem>, tables: List<RestaurantTable>): PosUiState {
        val status = s.tables.associateBy { it.id }
        val merged = if (tables.isEmpty()) s.tables else tables.map { t -> status[t.id]?.let { t.copy(status = it.status, activeOrderId = it.activeOrderId) } ?: t }
        return withMenu(s.copy(categories = cats, rawCategories = cats, rawItems = items, allMenuItems = items, tables = merged))
    }

    private fun catalogSignature(s: PosUiState): String =
        LocalPosStorage.catalogToJson(s.rawCategories, s.rawItems, s.tables).toString()

    /** An edit of the catalog made here: stamped, then sent to the LAN, the server and the QR menu. */
    private fun catalogChanged(signature: String) {
        if (signature == sharedCatalog) return
        sharedCatalog = signature
        catalogEditedAt = System.currentTimeMillis()
        catalogDirty = true
        serverCatalogBehind = true
        LocalStore.updateConfig(mapOf("catalogEditedAt" to catalogEditedAt.toString()))
        val s = _uiState.value
        LocalPosStorage.saveCatalog(s.savedEmail, s.rawCategories, s.rawItems, s.tables, true)
        if (PlatformHooks.isDesktop) LanSync.sendCatalog(lanCatalogJson(s).toString(), true)
        scheduleServerBackup()
        publishQrMenuIfChanged()
    }

    /** The catalog as the LAN hub serves it, stamped with when it was edited. */
    internal fun lanCatalogJson(s: PosUiState): JSONObject =
        LocalPosStorage.catalogToJson(s.rawCategories, s.rawItems, s.tables).put("at", catalogEditedAt)

    /** Table states changed here go to the cloud, one table each; the first map only sets the base. */
    internal fun pushTableStatusChanges(statuses: Map<String, String>) {
        val before = sharedTables
        sharedTables = statuses
        if (before == null) return
        val s = _uiState.value
        val now = System.currentTimeMillis()
        statuses.filter { (id, status) -> before[id] != status }.forEach { (id, status) ->
            FirebaseManager.pushTableStatus(s.savedEmail, TableQr.branchKey(s.branchId), id, status, now)
        }
    }

    private fun applyTableStatus(remote: Map<String, Pair<String, Long>>) {
        val states = remote.mapNotNull { (id, v) -> runCatching { id to TableStatus.valueOf(v.first) }.getOrNull() }.toMap()
        sharedTables = sharedTables?.plus(states.mapValues { it.value.name })
        _uiState.update { st -> st.copy(tables = st.tables.map { t -> states[t.id]?.let { t.copy(status = it) } ?: t }) }
    }

    /** The menu guests see through the table QR codes, published when it changed. */
    internal fun publishQrMenuIfChanged() {
        val s = _uiState.value
        if (s.qrId.isBlank() || !remoteSettingsSeen) return
        val menu = TableQr.menuJson(
            s.restaurantName, s.restaurantNameAr, s.currencySymbol, s.rawCategories, s.rawItems, s.tables, s.offers,
            s.branches.associate { TableQr.branchKey(it.id) to it.name }, s.branches.associateBy { TableQr.branchKey(it.id) },
        )
        val text = menu.toString()
        if (text == qrMenuPublished) return
        qrMenuPublished = text
        FirebaseManager.publishQrMenu(s.savedEmail, s.qrId, menu)
    }

    /** A backup to the server a few seconds after the last change. */
    internal fun scheduleServerBackup() {
        backupJob?.cancel()
        backupJob = viewModelScope.launch {
            delay(3_000)
            awaitRemoteSettings(this@PosViewModel)
            serverBackupNow()
        }
    }

    /** Settings › Backup: sends what changed since the last server backup. */
    fun serverBackupNow() {
        val s = _uiState.value
        if (s.savedEmail.isBlank()) return
        _uiState.update { it.copy(serverBackupBusy = true, serverBackupMessage = null) }
        val catalog = LocalPosStorage.catalogToJson(s.rawCategories, s.rawItems, s.tables)
        val settings = lessDeviceKeys(LocalStore.loadConfig())
        FirebaseManager.backupToken { token ->
            if (token == null) return@backupToken serverBackupDone("Could not sign in to the cloud")
            ServerBackup.backup(s.savedEmail, token, RecState.deviceId, catalog, settings, s.ordersList) { error ->
                if (error == null && catalogSignature(_uiState.value) == catalogSignature(s)) serverCatalogBehind = false
                serverBackupDone(error)
            }
        }
    }

    private fun serverBackupDone(error: String?) = _uiState.update {
        it.copy(
            serverBackupBusy = false, serverBackupMessage = error ?: "Backed up to the server",
            lastServerBackupAt = ServerBackup.lastBackupAt(it.savedEmail),
        )
    }

    /** Settings › Backup: brings back the store's orders, catalog and settings from the server. */
    fun restoreFromServer() {
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        _uiState.update { it.copy(serverBackupBusy = true, serverBackupMessage = null) }
        FirebaseManager.backupToken { token ->
            if (token == null) return@backupToken serverBackupDone("Could not sign in to the cloud")
            ServerBackup.restore(email, token) { restored, error ->
                // A server that answered without a backup holds nothing to take; an unreachable one is asked again.
                if (restored == null && error != "Could not reach the backup server") storeDataTaken()
                if (restored == null) return@restore serverBackupDone(error)
                viewModelScope.launch(Dispatchers.Main) {
                    restored.orders.associateByTo(sharedOrders) { it.id }
                    val ids = restored.orders.mapTo(HashSet()) { it.id }
                    _uiState.update { st ->
                        st.copy(ordersList = (restored.orders + st.ordersList.filter { it.id !in ids }).sortedByDescending { it.createdAt })
                    }
                    LocalPosStorage.saveOrders(email, _uiState.value.ordersList)
                    val (cats, items, tables) = LocalPosStorage.catalogFromJson(restored.catalog)
                    if (cats.isNotEmpty() || items.isNotEmpty()) applyCatalog(cats, items, tables)
                    // The cloud's settings are newer than the server's copy.
                    LocalStore.updateConfig(lessDeviceKeys(restored.settings) - identityKeys - cloudSettings.orEmpty().keys)
                    showStoreSettings()
                    storeDataTaken()
                    _uiState.update { it.copy(serverBackupBusy = false, serverBackupMessage = "Restored ${restored.orders.size} orders") }
                }
            }
        }
    }

    /** The server's copy was taken (or there is none): once the cloud's settings are read too, this terminal sends. */
    private fun storeDataTaken() = viewModelScope.launch(Dispatchers.Main) {
        storeDataPending = false
        remoteSettingsSeen = cloudSettings != null
    }

    /**
     * The store's settings as the cloud holds them: the keys another terminal changed since this one
     * last sent or took them are taken and shown; edits made here and not yet sent stay.
     */
    private fun applyStoreSettings(email: String, remote: Map<String, String>) {
        if (email != syncEmail) return
        val theirs = lessDeviceKeys(remote) - identityKeys
        if (theirs != cloudSettings) {
            LocalStore.updateConfig(theirs.filter { (k, v) -> sharedSettings[k] != v })
            sharedSettings = theirs
            cloudSettings = theirs
            showStoreSettings()
        }
        remoteSettingsSeen = !storeDataPending
    }

    /** Settings changed on this terminal go to the store's other terminals. */
    private suspend fun pushSettingsWhenChanged() {
        while (true) {
            // A cloud key can't hold '.', '#', '$', '[', ']' or '/' (e.g. a reset mark named after the e-mail).
            val mine = (lessDeviceKeys(LocalStore.loadConfig()) - identityKeys).filterKeys { k -> k.none { it in ".#$[]/" } }
            if (mine != sharedSettings) {
                sharedSettings = mine
                FirebaseManager.pushSettings(syncEmail, mine)
            }
            delay(2_000)
        }
    }

    /** The store's settings read again from the config, after another terminal or the server changed them. */
    private fun showStoreSettings() {
        val c = LocalStore.loadConfig()
        val l = loadState()
        val hadQr = _uiState.value.qrId.isNotBlank()
        _uiState.update {
            it.copy(
                restaurantName = l.restaurantName, contactPhone = l.contactPhone, vatId = l.vatId, fullAddress = l.fullAddress,
                staffMembers = l.staffMembers, branches = l.branches, qrId = c[qrIdKey].orEmpty(), quickNotes = QuickNotes.decode(c["quickNotes"]),
                offers = OfferCodec.decode(c["offers"]), itemDiscounts = ItemDiscountCodec.decode(c["itemDiscounts"]),
                deliveryMen = DeliveryManCodec.decode(c["deliveryMen"]), customers = CustomerCodec.decode(c["customers"]),
                printersList = SettingsCodec.decodePrinters(c["printers"]), invoiceDesigns = InvoiceDesignCodec.decode(c["invoiceDesigns"]),
            ).withSavedSettings(c)
        }
        loadMenuCatalog()
        if (!hadQr && _uiState.value.qrId.isNotBlank()) listenForTableRequests()
    }

    /**
     * Settings › Delete Data: writes the reset marker to the cloud and the server, deletes the
     * chosen [parts] there, then here ([wipeDataParts]). [onResult] gets null or what failed.
     */
    fun wipeData(parts: Set<String>, onResult: (String?) -> Unit) {
        val email = _uiState.value.savedEmail
        val at = System.currentTimeMillis()
        val what = parts.sorted().joinToString(",")
        val orders = "orders" in parts
        FirebaseManager.wipeOrders(email, at, what, orders) { ok ->
            if (!ok) {
                viewModelScope.launch(Dispatchers.Main) { wipeDataParts(false, onResult, parts, at, what, email) }
                return@wipeOrders
            }
            // The server's reset is what the other terminals' order polls see.
            FirebaseManager.backupToken { token ->
                ServerBackup.wipeOrders(email, token.orEmpty(), at, what, orders) { serverOk ->
                    viewModelScope.launch(Dispatchers.Main) { wipeDataParts(serverOk, onResult, parts, at, what, email) }
                }
            }
        }
    }

    /**
     * A reset made at [at] (on this terminal when [local], else seen in the cloud): orders made
     * before it go, along with anything still waiting to be sent. A reset already applied is skipped.
     */
    internal fun applyDataReset(at: Long, what: String, local: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            if (!local && (at <= lastResetAt || _uiState.value.savedEmail != syncEmail)) return@launch
            lastResetAt = maxOf(lastResetAt, at)
            val email = _uiState.value.savedEmail
            LocalStore.updateConfig(mapOf("lastResetAt_$email" to lastResetAt.toString()))
            val parts = what.split(",").map { it.trim() }
            if ("orders" in parts) {
                FirebaseManager.dropPendingOrders(email)
                PendingOrders.confirmed(PendingOrders.all().filter { it.createdAt <= at })
                synchronized(cloudOrderIds) { cloudOrderIds.clear() }
                // Another terminal's reset: the tables it frees here are no change of this one to send.
                if (!local) sharedTables = null
                _uiState.update { st ->
                    // Only the tables whose orders go are freed, and a bill on such an order is cleared.
                    val gone = st.ordersList.filter { it.createdAt <= at }.mapTo(HashSet()) { it.id }
                    val freed = st.tables.filter { (st.tableOrderIds[it.id] ?: it.activeOrderId ?: openOrderOf(st, it)?.id) in gone }.map { it.id }
                    (if (st.activeEditingOrderId in gone) emptyBill(st) else st).copy(
                        ordersList = st.ordersList.filter { it.createdAt > at },
                        tables = st.tables.map { if (it.id in freed) it.copy(status = TableStatus.AVAILABLE, activeOrderId = null) else it },
                        tableOrders = st.tableOrders - freed, tableOrderIds = st.tableOrderIds - freed,
                        readyAlerts = emptyList(),
                    )
                }
                sharedOrders.keys.retainAll(_uiState.value.ordersList.mapTo(HashSet()) { it.id })
                LocalPosStorage.saveOrders(email, _uiState.value.ordersList)
            }
            if ("purchases" in parts) _uiState.update { it.copy(purchaseItems = emptyList()) }
        }
    }

    /** The state a phone order prints with: the printers that take phone orders, else all of them. */
    internal fun phonePrintState(s: PosUiState): PosUiState =
        s.copy(printersList = s.printersList.filter { it.phoneWaiters.isNotEmpty() }.ifEmpty { s.printersList })

    /** The bill of [order] on the cash printer (blocking). */
    internal fun printDeskBill(order: OrderRecord, st: PosUiState) {
        val items = order.itemsList.map(::lineOf)
        val subtotal = items.sumOf { it.totalPrice }
        val total = order.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: subtotal
        st.printersList.filter { it.isMainCashPrinter }.ifEmpty { st.printersList.take(1) }.forEach { p ->
            val text = PrinterUtils.generateInvoiceText(
                order.orderNo.ifBlank { order.id }, order.source, items, subtotal, order.taxAmount, maxOf(0.0, subtotal + order.taxAmount - total), total,
                st.invoiceName, st.invoiceNameAr, st.invoiceBranchLine, st.invoicePhone, st.vatId, st.receiptFooterNote,
                st.taxPercentage, p.paperWidth,
            )
            PrinterUtils.sendPrintData(p.address, text)
        }
    }

    /** The kitchen ticket of [items] on the kitchen printers (blocking). */
    internal fun printKotForRecords(order: OrderRecord, items: List<OrderItemRecord>, st: PosUiState) {
        st.printersList.filter { !it.isMainCashPrinter }.ifEmpty { st.printersList }.forEach { p ->
            PrinterUtils.sendPrintData(p.address, PrinterUtils.generateKotText(order.orderNo.ifBlank { order.id }, order.source, p.assignedStation, items.map(::lineOf), p.paperWidth))
        }
    }

    private fun lineOf(r: OrderItemRecord) = OrderItem(MenuItem(r.name, r.name, "", r.unitPrice), r.quantity, r.notes)

    /** Set last of this section's fields (see [startStoreSync]). */
    @Volatile private var syncFieldsReady = true

    // ── Tables and their QR cards, QR self-ordering, call waiter, kitchen display ──

    /** Table requests answered on this terminal: a poll that still lists one never shows it again. */
    private val answeredRequests: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Each order's status at the last look, to find the ones the kitchen has just marked ready. */
    private var seenStatuses: Map<String, String>? = null

    private val qrIdKey = "qrId"
    private val statusReady = "Ready"

    /** Set last of this section's fields: [startRealtimeOrderSync] runs from the first init too. */
    @Volatile private var tableFieldsReady = true

    init {
        _uiState.update { it.copy(qrId = LocalStore.getConfig(qrIdKey).orEmpty()) }
        if (_uiState.value.savedEmail.isNotBlank()) startTableListeners()
        viewModelScope.launch { uiState.map { it.ordersList }.distinctUntilChanged().collect(::noticeReadyOrders) }
    }

    /** The branch's staff calls and, once the store has a QR id, its table requests. */
    private fun startTableListeners() {
        if (!tableFieldsReady) return
        val s = _uiState.value
        FirebaseManager.listenForCalls(s.savedEmail, qrBranchKey()) { calls ->
            val before = _uiState.value.calls.map { it.id }.toSet()
            val next = _uiState.updateAndGet { it.copy(calls = calls) }
            if (myCalls(next).any { it.id !in before }) ringBell()
        }
        if (s.qrId.isNotBlank()) listenForTableRequests()
    }

    private fun listenForTableRequests() =
        FirebaseManager.listenForTableRequests(_uiState.value.qrId, qrBranchKey(), ::applyTableRequests)

    /** The requests of the cloud's snapshot still waiting for an answer; a new one rings the bell. */
    private fun applyTableRequests(root: JSONObject?) {
        val s = _uiState.value
        val waiting = TableQr.parseRequests(root, s.rawItems, s.tables, s.offers).filter {
            (it.status == TableQr.STATUS_NEW || it.status == TableQr.STATUS_SEEN) && it.id !in answeredRequests
        }
        val before = s.tableRequests.map { it.id }.toSet()
        _uiState.update { it.copy(tableRequests = waiting) }
        if (waiting.any { it.id !in before }) ringBell()
    }

    /** The store's QR id, made once: the table cards and the order pages carry it. */
    @Synchronized // the offer poster ensures it off the UI thread too
    fun ensureQrId() {
        if (_uiState.value.qrId.isNotBlank()) return
        val id = TableQr.newQrId()
        _uiState.update { it.copy(qrId = id) }
        LocalStore.updateConfig(mapOf(qrIdKey to id))
        if (_uiState.value.savedEmail.isNotBlank()) listenForTableRequests()
        publishQrMenuIfChanged()
    }

    /** The page a table's QR code opens. */
    fun tableQrUrl(table: RestaurantTable): String =
        TableQr.tableUrl(_uiState.value.qrId, TableQr.branchKey(table.branchId), table.id)

    /** [count] new tables in [branchId] ("" = the main store), numbered after its last one. */
    fun addBulkTables(count: Int, branchId: String) = addTables(branchId, List(count) { "" to 4 })

    /** One table named [name] ("" = "Table <number>") with [seats] seats. */
    fun addTable(name: String, seats: Int, branchId: String) = addTables(branchId, listOf(name.trim() to seats))

    private fun addTables(branchId: String, tables: List<Pair<String, Int>>) {
        _uiState.update { s ->
            val last = s.tables.filter { it.branchId == branchId }.maxOfOrNull { it.number } ?: 0
            s.copy(
                tables = s.tables + tables.mapIndexed { i, (name, seats) ->
                    val n = last + i + 1
                    RestaurantTable("t_${TableQr.newQrId().take(10)}", n, name.ifBlank { "Table $n" }, seats, TableStatus.AVAILABLE, branchId = branchId)
                },
            )
        }
        saveCatalog(dirty = true)
    }

    /** Removes the table with its bill not yet sent; its kitchen orders stay among the orders. */
    fun deleteTable(tableId: String) {
        _uiState.update { s ->
            s.copy(
                tables = s.tables.filter { it.id != tableId },
                tableOrders = s.tableOrders - tableId,
                tableOrderIds = s.tableOrderIds - tableId,
            ).let { if (it.selectedTable?.id == tableId) emptyBill(it) else it }
        }
        saveCatalog(dirty = true)
    }

    fun printTableQr(table: RestaurantTable) = printTableQrCards(listOf(table))

    /** Each table's QR card on the bill printers, as a receipt. */
    fun printTableQrCards(tables: List<RestaurantTable>) {
        val s = _uiState.value
        val printers = BillPrinting.cashPrinters(s)
        printInBackground {
            tables.sumOf { t ->
                val qr = TableQr.matrix(tableQrUrl(t))
                printers.count { p ->
                    BillPrinting.send(p) { ReceiptLayout.drawTableQr(it, s.invoiceName, s.invoiceNameAr, qrBranchName(s, t), "Table ${t.number}", t.name, qr) }
                }
            }
        }
    }

    /** Each table's QR card as a PNG in Downloads/Table QR cards. */
    fun downloadTableQrCards(tables: List<RestaurantTable>) {
        val s = _uiState.value
        viewModelScope.launch(Dispatchers.IO) {
            val dir = File(AppPaths.reportsDir(), "Table QR cards")
            val saved = tables.count { t ->
                val info = QrCardInfo(s.invoiceName, s.invoiceNameAr, qrBranchName(s, t), "Table ${t.number}", TableQr.matrix(tableQrUrl(t)))
                val name = (if (t.branchId.isBlank()) "" else TableQr.branchKey(t.branchId) + "-") + TableQr.tableCode(t.number)
                QrCardRenderer.savePng(info, File(dir, "$name.png"))
            }
            showSnackBar(if (saved == tables.size) "$saved QR cards saved to ${dir.path}" else "Could not save the QR cards")
        }
    }

    private fun qrBranchName(s: PosUiState, t: RestaurantTable): String =
        s.branches.firstOrNull { t.branchId.isNotBlank() && it.id == t.branchId }?.name ?: s.invoiceBranchLine

    /** "Add to bill": the guest's lines go on their table's bill (an offer or menu-link order on a new bill). */
    fun acceptTableOrder(request: TableRequest) {
        if (!answeredRequests.add(request.id)) return
        val s = _uiState.value
        val table = s.tables.firstOrNull { it.id == request.tableId }
        if (table != null) {
            selectTable(table)
        } else {
            if (request.isOffer || request.isLink) recordOnlineOrder(request)
            nextBill()
        }
        val lines = request.items.mapIndexed { i, line ->
            val item = MenuItem.resolve(s.rawItems, line.itemId)?.copy(price = line.price)
                ?: MenuItem(line.itemId, line.name, "", line.price)
            OrderItem(item, line.quantity, if (i == 0) request.note else "")
        }
        _uiState.update { st ->
            withCart(st, st.activeCart + lines).copy(activeTab = NavTab.DASHBOARD, tableRequests = st.tableRequests - request)
        }
        FirebaseManager.setTableRequestStatus(s.qrId, qrBranchKey(), request.id, TableQr.STATUS_ACCEPTED)
    }

    fun rejectTableOrder(request: TableRequest) = answerTableRequest(request, TableQr.STATUS_REJECTED)

    /** A bill request or a call: its table opens on the till. */
    fun openTableFromRequest(request: TableRequest) {
        answerTableRequest(request, TableQr.STATUS_DONE)
        _uiState.value.tables.firstOrNull { it.id == request.tableId }?.let { selectTable(it) }
        switchTab(NavTab.DASHBOARD)
    }

    /** Takes the request off the list and out of the cloud. */
    fun dismissTableRequest(request: TableRequest) {
        answeredRequests.add(request.id)
        _uiState.update { it.copy(tableRequests = it.tableRequests - request) }
        FirebaseManager.deleteTableRequest(_uiState.value.qrId, qrBranchKey(), request.id)
    }

    private fun answerTableRequest(request: TableRequest, status: String) {
        answeredRequests.add(request.id)
        _uiState.update { it.copy(tableRequests = it.tableRequests - request) }
        FirebaseManager.setTableRequestStatus(_uiState.value.qrId, qrBranchKey(), request.id, status)
    }

    /** The calls for the signed-in staff member; without a staff account (owner, branch) every call. */
    fun myCalls(s: PosUiState): List<CallRecord> {
        val me = s.activeMember ?: return s.calls
        return s.calls.filter { it.to == me.id }
    }

    /** The call is seen: it leaves the cloud's call slot. */
    fun dismissCall(callId: String) {
        _uiState.update { it.copy(calls = it.calls.filter { c -> c.id != callId }) }
        FirebaseManager.removeCall(_uiState.value.savedEmail, qrBranchKey(), callId)
    }

    /**
     * The kitchen display's tickets: open orders of this branch with lines of the kitchen's
     * categories ([StaffMember.kitchenCats]; none set = every category), those lines alone, oldest first.
     */
    fun kitchenTickets(s: PosUiState): List<OrderRecord> {
        val cats = s.activeMember?.kitchenCats?.takeIf { it.isNotEmpty() }
        val menu = s.rawItems.flatMap { m -> listOf(m) + m.sizeOptions.map { (size, p) -> m.forSize(size, p) } }
        return s.ordersList.filter { it.isOpen && (it.branchId.isBlank() || it.branchId == s.branchId) }
            .mapNotNull { o ->
                val lines = o.itemsList.filter { r ->
                    r.quantity > 0 && (cats == null || menu.firstOrNull { it.name.equals(r.name, true) }?.categoryId in cats)
                }
                if (lines.isEmpty()) null else o.copy(itemsList = lines)
            }
            .sortedBy { it.createdAt }
    }

    /** Kitchen: the order is ready (or, with [ready] false, not yet); the waiters' terminals are told. */
    fun setKotReady(orderId: String, ready: Boolean) {
        val orders = _uiState.value.ordersList.map {
            if (it.id == orderId && it.isOpen) it.copy(statusText = if (ready) statusReady else "Preparing") else it
        }
        _uiState.update { it.copy(ordersList = orders) }
        LocalPosStorage.saveOrders(storeKey(), orders)
    }

    /** Orders that have just turned ready raise the ready alert, the bell and the spoken order number (not in the kitchen). */
    private fun noticeReadyOrders(orders: List<OrderRecord>) {
        val before = seenStatuses
        seenStatuses = orders.associate { it.id to it.statusText }
        val s = _uiState.value
        if (before == null || s.activeStaff.role == StaffRole.KITCHEN.label) return
        // An order first seen already ready (at sign-in, from another terminal) was not seen turning ready.
        val ready = orders.filter { it.isOpen && it.statusText == statusReady && it.id in before && before[it.id] != statusReady }
        if (ready.isEmpty()) return
        _uiState.update { st -> st.copy(readyAlerts = (st.readyAlerts + ready.map { it.id }).distinct()) }
        ringBell()
        ready.forEach { PlatformHooks.speak?.invoke("Order ${it.orderNo.ifBlank { it.source }} is ready", s.currentLanguage) }
    }

    // ── Phone layout: the mobile order screen ──

    /** Set before an order opens on the phone to stay on the menu (add items) instead of jumping to the cart. */
    var addItemOnly: Boolean = false

    /** Calls [waiter] on the branch's call slot; the waiter's terminal shows it in its call banner. */
    fun callWaiter(waiter: StaffMember) {
        val s = _uiState.value
        val id = "call-${System.currentTimeMillis()}"
        FirebaseManager.pushCall(s.savedEmail, qrBranchKey(), id, waiter.id, waiter.name, s.activeStaff.name)
        showSnackBar("Calling ${waiter.name}")
    }
}
