/*
 * Turns the outcome of a store password login into app state, falling back first to a branch login
 * and then to the offline cache. LoginWithPasswordResult.run applies a successful store login.
 * Otherwise it calls FirebaseManager.verifyBranchLogin and, on the main dispatcher, passes the
 * result to LoginWithPasswordBranch unless both the branch check and the cached-password check
 * fail. Each success path saves config with LocalStore.saveConfig before updating the view model's
 * _uiState, so stored config and UI carry the same values. Each success path also calls
 * startRealtimeOrderSync, and paths that switch stores call forgetPreviousStore before saving.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.NavTab
import com.zennero.app.model.StaffProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

/**
 * LoginWithPasswordResult — Store login result.
 * Falls back to a branch login when the store login did not succeed.
 */
internal class LoginWithPasswordResult(
    private val success: Boolean,
    private val data: Map<String, String>?,
    private val viewModel: PosViewModel,
    private val cleanPass: String,
    private val cleanEmail: String
) {
    /**
     * The store path needs a non-null data map as well as success; a true success with null data
     * goes to the branch login as though it had failed.
     */
    fun run() {
        if (success && data != null) {
            val state = viewModel._uiState.value
            // Missing or blank fields fall back to the current value or a default
            val cloudPin = data["pin"]?.takeIf { it.isNotBlank() } ?: state.savedPin
            val cloudRestName = data["restaurantName"]?.takeIf { it.isNotBlank() } ?: "RPOS Store"
            val cloudBranchName = data["branchName"]?.takeIf { it.isNotBlank() } ?: "Main Branch"
            // Unlike the fields above, a blank password from data is kept; only a missing key
            // falls back to the typed password.
            val cloudPassword = data["password"] ?: cleanPass
            // If logging back into the SAME store, keep phone/vat/address/logo; else clear them all.
            val isSameStore = cleanEmail.equals(state.savedEmail, ignoreCase = true)
            val carryPhone = if (isSameStore) state.contactPhone else ""
            val carryVat = if (isSameStore) state.vatId else ""
            val carryAddr = if (isSameStore) state.fullAddress else ""
            val carryLogo = if (isSameStore) state.logoImagePath else null
            // Forget the previous store first if signing into a different store.
            if (!isSameStore) viewModel.forgetPreviousStore(cleanEmail)
            // Persists the merged values first; the branch keys are blanked separately by
            // updateConfig after the state update.
            LocalStore.saveConfig(
                isSetupComplete = true,
                email = cleanEmail,
                pin = cloudPin,
                restaurantName = cloudRestName,
                branchName = cloudBranchName,
                phone = carryPhone,
                taxNumber = carryVat,
                address = carryAddr,
                logoPath = carryLogo,
                password = cloudPassword
            )
            // Reset nav and the active branch to the store root
            viewModel._uiState.update { current ->
                current.copy(
                    activeTab = NavTab.DASHBOARD,
                    activeStaff = StaffProfile(ownerDisplayName(cleanEmail), "Owner", "$cloudRestName - $cloudBranchName", "All Day"),
                    isAuthenticated = true,
                    restaurantName = cloudRestName,
                    branchName = cloudBranchName,
                    contactPhone = carryPhone,
                    vatId = carryVat,
                    fullAddress = carryAddr,
                    savedEmail = cleanEmail,
                    savedPassword = cloudPassword,
                    savedPin = cloudPin,
                    logoImagePath = carryLogo,
                    branchId = "",
                    branchLoginId = ""
                ).withBranchMenu()
            }
            // Clear any stale branch reference and cash drawer for the new store
            LocalStore.updateConfig(mapOf("branchId" to "", "branchLoginId" to ""))
            // Loads the cash drawer for an empty branch id, matching the branchId just blanked in
            // state and config.
            viewModel.loadCashDrawer("")
            viewModel.rememberLogin(cleanEmail)
            viewModel.showSnackBar("🔐 Cloud Login Success! Welcome back, $cloudRestName ($cleanEmail)!")
            // Order sync starts only after config and state both point at the new store.
            viewModel.startRealtimeOrderSync()
        } else {
            // Maybe it's a branch login (the ID and password from a branch account)
            FirebaseManager.verifyBranchLogin(cleanEmail, cleanPass) { branchOk, branchData ->
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    // The offline cache only opens with the password it was saved with, and on a branch
                    // device only with that branch's login id (the store e-mail stays the owner's)
                    val branchLogin = viewModel._uiState.value.branchLoginId
                    // The && binds tighter than ||, so a passing branch check is enough on its
                    // own. Otherwise the typed password must equal LocalStore.cachedPassword, and
                    // either no branch login is saved or the typed id matches it. Example: with
                    // branchLoginId "till1" saved, typing the right cached password under a
                    // different id is rejected.
                    if (branchOk || cleanPass == LocalStore.cachedPassword &&
                        (branchLogin.isBlank() || cleanEmail.equals(branchLogin, ignoreCase = true))) {
                        // Passes branchOk along, so LoginWithPasswordBranch still chooses between
                        // its cloud path and its offline-cache path.
                        LoginWithPasswordBranch(branchOk, branchData, viewModel, cleanEmail).run()
                    } else {
                        // Both the branch check and the cached-password check failed, so the user
                        // stays signed out.
                        viewModel.showSnackBar("❌ Incorrect email or password")
                    }
                }
            }
        }
    }
}

/**
 * LoginWithPasswordBranch — Branch login result.
 * Falls back to the locally cached login when the branch login did not succeed.
 */
private class LoginWithPasswordBranch(
    private val branchOk: Boolean,
    private val branchData: Map<String, String>?,
    private val viewModel: PosViewModel,
    private val cleanEmail: String
) {
    /**
     * The cloud path needs branchOk and a non-null branchData; every other call, including a
     * passing check with null data, takes the offline-cache path.
     */
    fun run() {
        if (branchOk && branchData != null) {
            val state = viewModel._uiState.value
            // Blank or missing names keep the names already in state rather than falling back to a
            // fixed default.
            val restName = branchData["restaurantName"]?.takeIf { it.isNotBlank() } ?: state.restaurantName
            val branchNameStr = branchData["branchName"]?.takeIf { it.isNotBlank() } ?: state.branchName
            // The device signs into the parent store as this branch, under the login id typed.
            val storeEmail = branchData["storeEmail"].orEmpty()
            val branchId = branchData["branchId"].orEmpty()
            // The typed id is kept as branchLoginId; LoginWithPasswordResult and the offline path
            // below later compare typed ids against it.
            val loginId = cleanEmail
            val pin = branchData["pin"]?.takeIf { it.isNotBlank() } ?: state.savedPin
            val isSameStore = storeEmail.equals(state.savedEmail, ignoreCase = true)
            if (!isSameStore) viewModel.forgetPreviousStore(cleanEmail)
            LocalStore.saveConfig(
                isSetupComplete = true,
                email = storeEmail,
                pin = pin,
                restaurantName = restName,
                branchName = branchNameStr,
                phone = if (isSameStore) state.contactPhone else "",
                taxNumber = if (isSameStore) state.vatId else "",
                address = if (isSameStore) state.fullAddress else "",
                logoPath = if (isSameStore) state.logoImagePath else null,
                password = branchData["password"] ?: cleanEmail
            )
            // Written right after saveConfig so the branch id and login id are stored with the new
            // store config.
            LocalStore.updateConfig(mapOf("branchId" to branchId, "branchLoginId" to loginId))
            // Also clears the category selection and search text, which the store login path
            // leaves unchanged.
            viewModel._uiState.update { current ->
                current.copy(
                    isAuthenticated = true,
                    activeTab = NavTab.DASHBOARD,
                    selectedCategoryId = null,
                    searchQuery = "",
                    restaurantName = restName,
                    branchName = branchNameStr,
                    savedEmail = storeEmail,
                    savedPassword = branchData["password"] ?: cleanEmail,
                    savedPin = pin,
                    branchId = branchId,
                    branchLoginId = loginId,
                    activeStaff = StaffProfile(
                        name = "Staff / Branch",
                        role = "Cashier",
                        branch = "$restName : $branchNameStr",
                        shift = "All Day"
                    )
                ).withBranchMenu()
            }
            // Loads the drawer for this branch id, whereas the store path loads it for an empty
            // id.
            viewModel.loadCashDrawer(branchId)
            viewModel.startRealtimeOrderSync()
            viewModel.showSnackBar("🔐 Cloud Branch Login Success! Welcome to $restName ($branchNameStr)!")
        } else {
            // Branch login failed → local offline cache
            val state = viewModel._uiState.value
            // Accepts the typed id if it matches, ignoring case, the saved store email,
            // LocalStore.cachedEmail or the saved branch login id.
            val offlineOk = cleanEmail.equals(state.savedEmail, ignoreCase = true) ||
                    cleanEmail.equals(LocalStore.cachedEmail, ignoreCase = true) ||
                    cleanEmail.equals(state.branchLoginId, ignoreCase = true)
            if (offlineOk) {
                // A branch device stays the branch's: signed into its store, under its branch login
                val email = if (state.branchLoginId.isBlank()) cleanEmail else state.savedEmail
                val offRestName = state.restaurantName
                val offBranchName = state.branchName
                // Rewrites the config from current state, so names, pin and contact details stay
                // the same and only the email and cached password may change.
                LocalStore.saveConfig(
                    isSetupComplete = true,
                    email = email,
                    pin = state.savedPin,
                    restaurantName = offRestName,
                    branchName = offBranchName,
                    phone = state.contactPhone,
                    taxNumber = state.vatId,
                    address = state.fullAddress,
                    logoPath = state.logoImagePath,
                    password = LocalStore.cachedPassword
                )
                // Only authentication, email, password and tab change here; branch fields and the
                // active staff in state stay as they were.
                viewModel._uiState.update {
                    it.copy(
                        isAuthenticated = true,
                        savedEmail = email,
                        savedPassword = LocalStore.cachedPassword,
                        activeTab = NavTab.DASHBOARD
                    )
                }
                // Remembers the typed id, which on a branch device differs from the saved email.
                viewModel.rememberLogin(cleanEmail)
                viewModel.showSnackBar("⚠️ Signed in from offline cache")
                viewModel.startRealtimeOrderSync()
            } else {
                // No known id matched, so the user stays signed out and is prompted to register.
                viewModel.showSnackBar("❌ $cleanEmail hasn't been registered, please create")
            }
        }
    }
}
