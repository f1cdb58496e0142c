package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.Branch
import com.zennero.app.data.BranchCodec
import com.zennero.app.data.BulkImport
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.Plans
import com.zennero.app.data.PrinterNetwork
import com.zennero.app.data.SettingsCodec
import com.zennero.app.data.StaffCodec
import com.zennero.app.data.StaffMember
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.AuthMode
import com.zennero.app.model.InvoiceDesign
import com.zennero.app.model.InvoiceDesignCodec
import com.zennero.app.model.InvoiceDesigns
import com.zennero.app.model.NavTab
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.QuickNotes
import com.zennero.app.model.StaffProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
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
        if (!e.equals(_uiState.value.savedEmail, ignoreCase = true)) forgetPreviousStore(e)
        val branch = "Main Branch"
        val expiresAt = System.currentTimeMillis() + TRIAL_DAYS * DAY_MS
        // The cloud writes below join the new store under these credentials.
        FirebaseManager.useCredentials(e, p, "")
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

    /** The licence as the cloud holds it; kept in the config so an offline start stays under it. */
    private fun applyLicense(license: Map<String, String>?) {
        if (license == null) return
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
        val tax = p.taxPercent.trim().ifEmpty { "0" }.toDoubleOrNull()
        val error = when {
            name.isEmpty() -> "Enter the restaurant name"
            tax == null || tax < 0 -> "Enter the tax as a number"
            pin.isNotEmpty() && (pin.length < 4 || pin.any { !it.isDigit() }) -> "The PIN takes 4 or more digits"
            else -> null
        }
        if (error != null) return error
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
                vatId = p.vatId.trim(), taxPercentage = tax!!, fullAddress = p.address.trim(), receiptFooterNote = p.footer,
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

    fun setTablesOnDashboard(on: Boolean) =
        saveSetting(SettingsKeys.TABLES_ON_DASHBOARD, on.toString()) { it.copy(tablesOnDashboard = on) }

    fun setTablesFullPage(on: Boolean) =
        saveSetting(SettingsKeys.TABLES_FULL_PAGE, on.toString()) { it.copy(tablesFullPage = on) }

    fun setPrintBillOnPay(on: Boolean) =
        saveSetting(SettingsKeys.PRINT_BILL_ON_PAY, on.toString()) { it.copy(printBillOnPay = on) }

    fun setKotOnlyForTables(on: Boolean) =
        saveSetting(SettingsKeys.KOT_ONLY_FOR_TABLES, on.toString()) { it.copy(kotOnlyForTables = on) }

    /** The quick kitchen notes offered on the bill, trimmed, blanks and repeats dropped. */
    fun setQuickNotes(notes: List<String>) {
        val clean = notes.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        saveSetting(SettingsKeys.QUICK_NOTES, QuickNotes.encode(clean)) { it.copy(quickNotes = clean) }
    }

    fun setWhatsappBillEnabled(on: Boolean) =
        saveSetting(SettingsKeys.WHATSAPP_BILL, on.toString()) { it.copy(whatsappBillEnabled = on) }

    fun setWhatsappCountryCode(code: String) =
        saveSetting(SettingsKeys.COUNTRY_CODE, code) { it.copy(whatsappCountryCode = code) }

    fun setBossWhatsapp(phone: String) =
        saveSetting(SettingsKeys.BOSS_WHATSAPP, phone) { it.copy(bossWhatsapp = phone) }

    fun setAutoSendPurchasePdf(on: Boolean) =
        saveSetting(SettingsKeys.AUTO_SEND_PDF, on.toString()) { it.copy(autoSendPurchasePdf = on) }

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
}
