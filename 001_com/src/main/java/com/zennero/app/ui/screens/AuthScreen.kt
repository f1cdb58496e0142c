/*
 * Reads PosViewModel's uiState flow and draws one centred, scrolling card whose middle part is
 * chosen by uiState.authMode. Pages report only through view-model calls such as setPinInput,
 * submitPin, loginWithPassword, registerStore and finishSetup, and they move between each other by
 * calling setAuthMode. The error line and the language buttons sit below whichever page is
 * showing. The form pages keep typed text in remembered local state and send it only on submit.
 * The PIN is the exception: it lives in uiState.pinInput, so the on-screen keypad and the physical
 * keyboard edit the same value.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.LogoLoader
import com.zennero.app.data.rememberLogoBitmap
import com.zennero.app.model.AuthMode
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.appLanguages
import com.zennero.app.ui.theme.AppBackground
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Sign-in until the till opens, one page per [AuthMode]: the PIN pad (also the lock screen), the
 * store e-mail + password, registering a new store, forgotten password, and the setup wizard
 * that follows registration.
 */
@Composable
fun AuthScreen(viewModel: PosViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    val lang = uiState.currentLanguage
    // When the logo path gives no bitmap, the default logo is used; the image is still guarded
    // because that can be null too.
    val logo = rememberLogoBitmap(uiState.logoImagePath) ?: LogoLoader.defaultLogo
    Box(Modifier.fillMaxSize().background(AppBackground), contentAlignment = Alignment.Center) {
        Card(
            modifier = Modifier.width(420.dp).padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = CardSurface),
            shape = RoundedCornerShape(16.dp),
        ) {
            Column(
                modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (logo != null) Image(logo, contentDescription = null, modifier = Modifier.size(72.dp))
                // Until uiState holds a non-blank saved e-mail, the title is the fixed "RPOS"
                // rather than the invoice name.
                val title = if (uiState.savedEmail.isNotBlank()) uiState.invoiceName else "RPOS"
                Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Only the page for the current authMode is composed. A mode change drops that
                // page's remembered fields, so returning to it starts again from its initial
                // values.
                when (uiState.authMode) {
                    AuthMode.LOGIN_PIN -> PinPage(viewModel, uiState)
                    AuthMode.LOGIN_PASSWORD -> PasswordPage(viewModel, uiState)
                    AuthMode.REGISTER -> RegisterPage(viewModel, lang)
                    AuthMode.FORGOT_PASSWORD -> ForgotPasswordPage(viewModel, uiState)
                    AuthMode.SETUP_WIZARD -> SetupWizardPage(viewModel, uiState)
                }
                // The error is held as a Localization key and translated when drawn, so switching
                // language also translates an error already on screen.
                uiState.authErrorMessage?.let {
                    Text(Localization.get(it, lang), color = Color(0xFFB91C1C), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each button passes its stored appLanguages key to setLanguage, and the one
                    // equal to lang is shown bold; this lets the language change before anyone has
                    // signed in.
                    appLanguages.forEach { (key, name) ->
                        TextButton(onClick = { viewModel.setLanguage(key) }) {
                            Text(name, fontSize = 12.sp, fontWeight = if (key == lang) FontWeight.Bold else null)
                        }
                    }
                }
            }
        }
    }
}

/** PIN pad; digits, Backspace and Enter on the keyboard work too. */
@Composable
private fun PinPage(viewModel: PosViewModel, uiState: PosUiState) {
    val lang = uiState.currentLanguage
    val focus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a focusable node, hence
    // runCatching. The Unit key runs this once each time the page enters composition, so typed
    // digits reach the key handler without a click first.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.focusRequester(focus).focusable().onKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Char.isDigit is Unicode-wide, so Arabic-Indic digits typed on an Arabic layout are
            // appended as typed. Backspace and Enter are not digit characters, so they fall
            // through to the key checks. Returning true consumes the key; false lets it travel on.
            val c = e.utf16CodePoint.toChar()
            when {
                c.isDigit() -> { viewModel.setPinInput(uiState.pinInput + c); true }
                e.key == Key.Backspace -> { viewModel.setPinInput(uiState.pinInput.dropLast(1)); true }
                e.key == Key.Enter || e.key == Key.NumPadEnter -> { viewModel.submitPin(); true }
                else -> false
            }
        },
    ) {
        Text(Localization.get("Enter your PIN", lang), color = TextSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.height(20.dp)) {
            // At least four dots are drawn, plus one per digit beyond four. With 2 digits entered,
            // 4 dots show and the first 2 are filled; with 6 digits, 6 dots show and all are
            // filled.
            repeat(maxOf(4, uiState.pinInput.length)) { i ->
                val filled = i < uiState.pinInput.length
                Box(Modifier.size(16.dp).background(if (filled) PrimaryMaroon else Color(0xFFCBD5E1), CircleShape))
            }
        }
        // A keypad keeps its order in right-to-left languages too.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each string is one keypad row, read character by character. 'C' clears the PIN,
                // '⌫' drops its last character, and any other character (only digits here) is
                // appended to pinInput.
                listOf("123", "456", "789", "C0⌫").forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { k ->
                            OutlinedButton(
                                onClick = {
                                    when (k) {
                                        'C' -> viewModel.setPinInput("")
                                        '⌫' -> viewModel.setPinInput(uiState.pinInput.dropLast(1))
                                        else -> viewModel.setPinInput(uiState.pinInput + k)
                                    }
                                },
                                modifier = Modifier.size(width = 84.dp, height = 52.dp),
                            ) { Text(k.toString(), fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
        }
        // Unlock and the Enter key both call submitPin with no argument, because the digits are
        // already in uiState.pinInput.
        Button(
            onClick = { viewModel.submitPin() },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
        ) { Text(Localization.get("Unlock", lang), fontWeight = FontWeight.Bold) }
        // This is the way off the PIN pad when the PIN is forgotten, as the forgot-password page
        // tells the user.
        TextButton(onClick = { viewModel.setAuthMode(AuthMode.LOGIN_PASSWORD) }) {
            Text(Localization.get("Sign in with e-mail and password", lang))
        }
    }
}

/**
 * Store sign-in with an e-mail or branch login plus a password. The id field starts from
 * uiState.lastLoginId, read only when the page first composes. Enter in the password field and the
 * Sign in button make the same loginWithPassword call with the local values.
 */
@Composable
private fun PasswordPage(viewModel: PosViewModel, uiState: PosUiState) {
    val lang = uiState.currentLanguage
    var email by remember { mutableStateOf(uiState.lastLoginId) }
    var password by remember { mutableStateOf("") }
    Text(Localization.get("Sign in to your store", lang), color = TextSecondary)
    AuthField(email, { email = it }, Localization.get("E-mail or branch login", lang))
    AuthField(password, { password = it }, Localization.get("Password", lang), secret = true, onDone = { viewModel.loginWithPassword(email, password) })
    MainButton(Localization.get("Sign in", lang)) { viewModel.loginWithPassword(email, password) }
    Row {
        TextButton(onClick = { viewModel.setAuthMode(AuthMode.REGISTER) }) { Text(Localization.get("Register a new store", lang)) }
        TextButton(onClick = { viewModel.setAuthMode(AuthMode.FORGOT_PASSWORD) }) { Text(Localization.get("Forgot password?", lang)) }
    }
    if (uiState.savedEmail.isNotBlank()) {
        TextButton(onClick = { viewModel.setAuthMode(AuthMode.LOGIN_PIN) }) { Text(Localization.get("Back to PIN", lang)) }
    }
}

/**
 * Collects the four registration values locally and passes them to registerStore; apart from the
 * PIN filter, the page itself checks nothing.
 */
@Composable
private fun RegisterPage(viewModel: PosViewModel, lang: String) {
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    Text(Localization.get("Register a new store: a free trial starts today", lang), color = TextSecondary, textAlign = TextAlign.Center)
    AuthField(name, { name = it }, Localization.get("Restaurant name", lang))
    AuthField(email, { email = it }, Localization.get("E-mail", lang))
    AuthField(password, { password = it }, Localization.get("Password", lang), secret = true)
    // Every change is filtered: non-digits are dropped and the rest is cut to 8 characters.
    // Pasting "12a34567890" keeps "1234567890" and then stores "12345678".
    AuthField(pin, { pin = it.filter(Char::isDigit).take(8) }, Localization.get("PIN", lang), secret = true, digits = true)
    MainButton(Localization.get("Create store", lang)) { viewModel.registerStore(name, email, password, pin) }
    TextButton(onClick = { viewModel.setAuthMode(AuthMode.LOGIN_PASSWORD) }) { Text(Localization.get("I already have a store", lang)) }
}

/** No reset service exists: the page points at platform support and back to the other ways in. */
@Composable
private fun ForgotPasswordPage(viewModel: PosViewModel, uiState: PosUiState) {
    val lang = uiState.currentLanguage
    // The Unit key loads the phone once when the page enters composition; the number appears only
    // once uiState.supportPhone is non-blank.
    LaunchedEffect(Unit) { viewModel.loadSupportPhone() }
    Text(
        Localization.get("To reset the store password, contact support with your store e-mail.", lang),
        color = TextSecondary, textAlign = TextAlign.Center,
    )
    if (uiState.supportPhone.isNotBlank()) {
        Text(uiState.supportPhone, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = PrimaryMaroon)
    }
    Text(Localization.get("A forgotten PIN comes back by signing in with e-mail and password.", lang), color = TextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
    MainButton(Localization.get("Back to sign in", lang)) { viewModel.setAuthMode(AuthMode.LOGIN_PASSWORD) }
}

/** After registration: the business details printed on bills (each may stay blank). */
@Composable
private fun SetupWizardPage(viewModel: PosViewModel, uiState: PosUiState) {
    val lang = uiState.currentLanguage
    // Each field starts from the value already in uiState, read once on first composition, so
    // earlier details appear pre-filled.
    var phone by remember { mutableStateOf(uiState.contactPhone) }
    var vat by remember { mutableStateOf(uiState.vatId) }
    var address by remember { mutableStateOf(uiState.fullAddress) }
    Text(Localization.get("Set up your store", lang), fontWeight = FontWeight.Bold)
    Text(Localization.get("These details are printed on your bills.", lang), color = TextSecondary, fontSize = 12.sp)
    AuthField(phone, { phone = it }, Localization.get("Contact Phone Number", lang))
    AuthField(vat, { vat = it }, Localization.get("CR / Tax Reg Number", lang))
    AuthField(address, { address = it }, Localization.get("Full Store Address", lang))
    MainButton(Localization.get("Finish", lang)) { viewModel.finishSetup(phone, vat, address) }
    // Skipping uses the same finishSetup call as Finish, only with three empty strings.
    TextButton(onClick = { viewModel.finishSetup("", "", "") }) { Text(Localization.get("Skip for now", lang)) }
}

/**
 * A single-line outlined field used by the password, register and setup pages. secret hides the
 * text with password dots, and digits asks for a number-password keyboard. When onDone is given,
 * it runs on a hardware Enter key-down and consumes that key.
 */
@Composable
private fun AuthField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    secret: Boolean = false,
    digits: Boolean = false,
    onDone: (() -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (digits) KeyboardType.NumberPassword else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth().onKeyEvent { e ->
            if (onDone != null && e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) { onDone(); true } else false
        },
    )
}

/**
 * The full-width 48dp maroon button shared by the form pages; it has the same look as the PIN
 * page's Unlock button.
 */
@Composable
private fun MainButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
    ) { Text(label, fontWeight = FontWeight.Bold) }
}
