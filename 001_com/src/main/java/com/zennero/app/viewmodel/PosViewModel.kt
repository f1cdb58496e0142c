package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.BranchCodec
import com.zennero.app.data.AppPaths
import com.zennero.app.data.Customer
import com.zennero.app.data.DeliveryJob
import com.zennero.app.data.DeliveryMan
import com.zennero.app.data.DeliveryManCodec
import com.zennero.app.data.ItemDiscount
import com.zennero.app.data.ItemDiscountCodec
import com.zennero.app.data.Offer
import com.zennero.app.data.OfferCodec
import com.zennero.app.data.OfferPalettes
import com.zennero.app.data.OnlineOrder
import com.zennero.app.data.OnlineOrderItem
import com.zennero.app.data.OnlineOrderStore
import com.zennero.app.data.TableQr
import com.zennero.app.data.TableRequest
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.OfferPosterInfo
import com.zennero.app.model.OfferPosterRenderer
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import java.io.File
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.Plans
import com.zennero.app.data.SettingsCodec
import com.zennero.app.data.StaffCodec
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.AuthMode
import com.zennero.app.model.NavTab
import com.zennero.app.model.StaffProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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

    fun switchTab(tab: NavTab) = _uiState.update { it.copy(activeTab = tab) }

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
    }

    /**
     * The licence as the cloud holds it; kept in the config so an offline start stays under it.
     * A node with neither flag nor expiry (only this device's last-seen stamp) is no licence yet.
     */
    private fun applyLicense(license: Map<String, String>?) {
        if (license == null || ("active" !in license && "expiresAt" !in license)) return
        val active = license["active"] == "true"
        val expiresAt = license["expiresAt"]?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L
        val plan = license["plan"].orEmpty()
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

    /** The platform's plan packages, payment accounts and support number. */
    fun loadPlans() {
        FirebaseManager.fetchPlatformJson("plans") { json ->
            if (json != null) _uiState.update { it.copy(planPackages = Plans.parsePackages(json)) }
        }
        FirebaseManager.fetchPlatformJson("paymentMethods") { json ->
            if (json != null) _uiState.update { it.copy(paymentMethods = Plans.parseMethods(json)) }
        }
        loadSupportPhone()
    }

    fun closePlans() = _uiState.update { it.copy(showPlans = false) }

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
    }

    /** Draws [offer]'s poster (shop details, palette, order-link QR) into [file] as PNG. Blocking: call it off the UI thread. */
    fun renderOfferPoster(offer: Offer, file: File): Boolean {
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
     * Sends an offer request's order to [man] on WhatsApp with his driver link and opens his job;
     * without a driver the order text is shared to a chat of the user's choice.
     */
    fun shareOfferOrderToDelivery(request: TableRequest, man: DeliveryMan?) {
        val order = recordOnlineOrder(request)
        if (man == null) openWhatsApp("", onlineOrderText(order)) else sendToDriver(order, man, request.id)
    }

    /** Gives an online order to [man] from the online orders list. */
    fun sendOnlineOrderToDriver(order: OnlineOrder, man: DeliveryMan) = sendToDriver(order, man, "o_${order.id}")

    private fun sendToDriver(order: OnlineOrder, man: DeliveryMan, jobId: String) {
        val s = _uiState.value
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
            "licenseActive", "licenseExpiresAt", "licensePlan", "cashLogs", "cashCollected",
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
}
