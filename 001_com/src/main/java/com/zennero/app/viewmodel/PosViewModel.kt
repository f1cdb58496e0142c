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
import com.zennero.app.data.SettingsCodec
import com.zennero.app.data.StaffCodec
import com.zennero.app.data.StaffMember
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.AuthMode
import com.zennero.app.model.NavTab
import com.zennero.app.model.QuickNotes
import com.zennero.app.model.StaffProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.zennero.app.data.LanSync
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.PendingOrders
import com.zennero.app.data.RecordSync
import com.zennero.app.data.ServerBackup
import com.zennero.app.data.StoreExpense
import com.zennero.app.data.SyncStatus
import com.zennero.app.data.TableQr
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItem
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import kotlin.coroutines.resume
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
        viewModelScope.launch(Dispatchers.Main) { startStoreSync() }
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

    /** Config keys of this device alone, and of the store's sign-in: a backup or restore leaves them out. */
    private val deviceKeys = setOf("password", "pin", "deviceId", "branchId", "branchLoginId", "catalogEditedAt", "recordsSince")
    private val identityKeys = setOf("email", "isSetupComplete", "lastLoginId", "licenseActive", "licenseExpiresAt", "licensePlan")

    /** Cloud polls, settings and table status, order delivery, record sync and the LAN hub or client. */
    private suspend fun startStoreSync() {
        // Started from init, perhaps on another thread: wait until this section's fields are set.
        while (!syncFieldsReady) delay(10)
        val email = _uiState.value.savedEmail
        syncJobs.forEach { it.cancel() }
        remoteSettingsSeen = false
        loadStoreData(email)
        lastResetAt = LocalStore.getConfig("lastResetAt_$email")?.toLongOrNull() ?: 0L
        LanSync.setStore(email)
        FirebaseManager.listenForSettings(email) { remoteSettingsSeen = true }
        FirebaseManager.listenForTableStatus(email, TableQr.branchKey(_uiState.value.branchId)) { remote ->
            viewModelScope.launch(Dispatchers.Main) { applyTableStatus(remote) }
        }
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
            },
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

    /** The orders and catalog this device saved, when the state holds none yet. */
    private fun loadStoreData(email: String) {
        val s = _uiState.value
        val orders = if (s.ordersList.isEmpty()) LocalPosStorage.loadOrders(email).orEmpty() else s.ordersList
        val saved = if (s.rawItems.isEmpty() && s.rawCategories.isEmpty()) LocalPosStorage.loadCatalog(email) else null
        if (saved != null) catalogDirty = saved.dirty
        sharedOrders.clear()
        orders.associateByTo(sharedOrders) { it.id }
        _uiState.update { st ->
            val withOrders = st.copy(ordersList = orders)
            if (saved == null) withOrders else withCatalog(withOrders, saved.categories, saved.menuItems, saved.tables)
        }
        sharedCatalog = catalogSignature(_uiState.value)
        sharedTables = null
    }

    /**
     * Merges orders from another terminal: on a LAN client a copy still waiting to go to the hub
     * wins (one waiting for the server goes out again with the next delivery). New orders from a phone
     * ([fromPhone]) are printed on arrival.
     */
    internal fun handleOrders(orders: List<OrderRecord>, fromPhone: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            val outgoing = if (lanClient) LanSync.pendingIds() else emptySet()
            val known = _uiState.value.ordersList.associateBy { it.id }
            val changed = orders.filter { known[it.id] != it && it.id !in outgoing }.distinctBy { it.id }
            if (changed.isEmpty()) return@launch
            changed.associateByTo(sharedOrders) { it.id }
            val ids = changed.mapTo(HashSet()) { it.id }
            _uiState.update { st ->
                st.copy(ordersList = (changed + st.ordersList.filter { it.id !in ids }).sortedByDescending { it.createdAt })
            }
            LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
            if (fromPhone) changed.filter { it.id !in known }.forEach { launch { PrintNewPhoneOrderAction(it, this@PosViewModel).run() } }
        }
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
        return s.copy(
            categories = cats, rawCategories = cats, rawItems = items, allMenuItems = items, tables = merged,
            filteredMenuItems = items.filter { s.selectedCategoryId == null || it.categoryId == s.selectedCategoryId },
        )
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
        val menu = LocalPosStorage.catalogToJson(s.rawCategories, s.rawItems, emptyList())
            .put("restaurantName", s.invoiceName).put("currency", s.currencySymbol)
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
            serverBackupNow()
        }
    }

    /** Settings › Backup: sends what changed since the last server backup. */
    fun serverBackupNow() {
        val s = _uiState.value
        if (s.savedEmail.isBlank()) return
        _uiState.update { it.copy(serverBackupBusy = true, serverBackupMessage = null) }
        val catalog = LocalPosStorage.catalogToJson(s.rawCategories, s.rawItems, s.tables)
        val settings = LocalStore.loadConfig() - deviceKeys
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
                    LocalStore.updateConfig(restored.settings - deviceKeys - identityKeys)
                    _uiState.update { it.copy(serverBackupBusy = false, serverBackupMessage = "Restored ${restored.orders.size} orders") }
                }
            }
        }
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
            if (!local && at <= lastResetAt) return@launch
            lastResetAt = maxOf(lastResetAt, at)
            val email = _uiState.value.savedEmail
            LocalStore.updateConfig(mapOf("lastResetAt_$email" to lastResetAt.toString()))
            val parts = what.split(",").map { it.trim() }
            if ("orders" in parts) {
                FirebaseManager.dropPendingOrders(email)
                PendingOrders.confirmed(PendingOrders.all().filter { it.createdAt <= at })
                synchronized(cloudOrderIds) { cloudOrderIds.clear() }
                _uiState.update { st ->
                    st.copy(
                        ordersList = st.ordersList.filter { it.createdAt > at },
                        tables = st.tables.map { it.copy(status = TableStatus.AVAILABLE, activeOrderId = null) },
                        tableOrders = emptyMap(), tableOrderIds = emptyMap(),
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
                order.id, order.source, items, subtotal, order.taxAmount, maxOf(0.0, subtotal + order.taxAmount - total), total,
                st.invoiceName, st.invoiceNameAr, st.invoiceBranchLine, st.invoicePhone, st.vatId, st.receiptFooterNote,
                st.taxPercentage, p.paperWidth,
            )
            PrinterUtils.sendPrintData(p.address, text)
        }
    }

    /** The kitchen ticket of [items] on the kitchen printers (blocking). */
    internal fun printKotForRecords(order: OrderRecord, items: List<OrderItemRecord>, st: PosUiState) {
        st.printersList.filter { !it.isMainCashPrinter }.ifEmpty { st.printersList }.forEach { p ->
            PrinterUtils.sendPrintData(p.address, PrinterUtils.generateKotText(order.id, order.source, p.assignedStation, items.map(::lineOf), p.paperWidth))
        }
    }

    private fun lineOf(r: OrderItemRecord) = OrderItem(MenuItem(r.name, r.name, "", r.unitPrice), r.quantity, r.notes)

    /** Set last of this section's fields (see [startStoreSync]). */
    @Volatile private var syncFieldsReady = true
}
