package com.zennero.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.PayRequest
import com.zennero.app.data.PaymentMethod
import com.zennero.app.data.PlanPackage
import com.zennero.app.model.Localization
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.MaroonBgSoft
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Plans & pricing, opened from the licence banner or Settings: the licence now, the packages, how
 * to pay, a payment request for the chosen package with its transfer reference, the latest
 * request's status, support.
 */
@Composable
fun PlansDialog(viewModel: PosViewModel, uiState: PosUiState) {
    if (!uiState.showPlans) return
    val lang = uiState.currentLanguage
    var packageId by remember { mutableStateOf<String?>(null) }
    var methodId by remember { mutableStateOf<String?>(null) }
    var reference by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val chosen = uiState.planPackages.firstOrNull { it.id == packageId }
    AlertDialog(
        onDismissRequest = { viewModel.closePlans() },
        title = { Text(Localization.get("Plans & pricing", lang)) },
        text = {
            Column(
                Modifier.width(480.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                LicenceStatus(uiState)
                if (uiState.planPackages.isEmpty()) Text(Localization.get("No plans to show yet.", lang), color = TextSecondary)
                uiState.planPackages.forEach { p -> PlanCard(p, p.id == packageId) { packageId = p.id } }
                if (uiState.paymentMethods.isNotEmpty()) Text(Localization.get("How to pay", lang), fontWeight = FontWeight.Bold)
                uiState.paymentMethods.forEach { m -> MethodRow(m, m.id == methodId) { methodId = m.id } }
                if (chosen != null) {
                    OutlinedTextField(
                        reference, { reference = it },
                        label = { Text(Localization.get("Transfer reference", lang)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        note, { note = it },
                        label = { Text(Localization.get("Note (optional)", lang)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                uiState.payRequestMessage?.let { Text(Localization.get(it, lang), color = PrimaryMaroon, fontSize = 13.sp) }
                uiState.latestPayRequest?.let { PayRequestStatus(it, lang) }
                if (uiState.supportPhone.isNotBlank()) {
                    Text(Localization.get("Support", lang) + ": " + uiState.supportPhone, color = Color(0xFF047857), fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = chosen != null && !uiState.payRequestBusy,
                onClick = {
                    val p = chosen ?: return@Button
                    viewModel.sendPayRequest(p, uiState.paymentMethods.firstOrNull { it.id == methodId }, reference, note)
                },
            ) { Text(Localization.get(if (chosen == null) "Choose a package" else "Send payment request", lang)) }
        },
        dismissButton = { TextButton(onClick = { viewModel.closePlans() }) { Text(Localization.get("Close", lang)) } },
    )
}

/** The licence in one line: expired, the plan with its days left, or the plan alone. */
@Composable
internal fun LicenceStatus(uiState: PosUiState) {
    val lang = uiState.currentLanguage
    val days = uiState.licenseDaysLeft()
    val status = when {
        uiState.isLicenseBlocked() -> Localization.get("Licence expired", lang)
        days != null -> "${uiState.licensePlan.ifBlank { "plan" }}: $days " + Localization.get("days left", lang)
        else -> uiState.licensePlan
    }
    if (status.isNotBlank()) Text(status, fontWeight = FontWeight.Bold, color = PrimaryMaroon)
}

/** One package: name, price and length, its features; [onClick] (when given) chooses it. */
@Composable
internal fun PlanCard(p: PlanPackage, selected: Boolean, onClick: (() -> Unit)?) {
    Card(
        colors = CardDefaults.cardColors(containerColor = if (p.popular) MaroonBgSoft else SurfaceSoft),
        modifier = Modifier.fillMaxWidth()
            .border(2.dp, if (selected) PrimaryMaroon else Color.Transparent, RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    ) {
        Column(Modifier.padding(10.dp)) {
            Text("${p.name} · ${p.priceText} / ${p.lengthText}", fontWeight = FontWeight.Bold)
            p.features.forEach { Text("• $it", fontSize = 12.sp, color = TextSecondary) }
        }
    }
}

/** One payment account, chosen by a click as the one the transfer went through. */
@Composable
private fun MethodRow(m: PaymentMethod, selected: Boolean, onClick: () -> Unit) {
    val account = listOf(m.holder, m.number, m.iban, m.wallet, m.branch).filter { it.isNotBlank() }.joinToString(" · ")
    Column(
        Modifier.fillMaxWidth()
            .border(if (selected) 2.dp else 1.dp, if (selected) PrimaryMaroon else BorderLight, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(8.dp),
    ) {
        Text("${m.name}: $account", fontSize = 13.sp)
        if (m.note.isNotBlank()) Text(m.note, fontSize = 12.sp, color = TextSecondary)
    }
}

/** The latest payment request: package, amount, reference and the status the platform gave it. */
@Composable
internal fun PayRequestStatus(r: PayRequest, lang: String) {
    val color = when (r.status) {
        "pending" -> Color(0xFFB45309)
        "rejected" -> Color(0xFFB91C1C)
        else -> Color(0xFF047857)
    }
    Column {
        Text(Localization.get("Latest payment request", lang), fontWeight = FontWeight.Bold)
        Text(
            listOf(r.packageName, r.amountText, r.methodName, r.reference).filter { it.isNotBlank() }.joinToString(" · "),
            fontSize = 13.sp,
        )
        Text(Localization.get("Status", lang) + ": " + Localization.get(r.status, lang), color = color, fontWeight = FontWeight.Bold)
    }
}
