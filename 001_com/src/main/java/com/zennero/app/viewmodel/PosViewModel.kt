package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.BranchCodec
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
}
