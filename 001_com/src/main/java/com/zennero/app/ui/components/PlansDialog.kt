package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.ui.theme.MaroonBgSoft
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** Plans & pricing, opened from the licence banner: the licence now, the packages, how to pay, support. */
@Composable
fun PlansDialog(viewModel: PosViewModel, uiState: PosUiState) {
    if (!uiState.showPlans) return
    val lang = uiState.currentLanguage
    val days = uiState.licenseDaysLeft()
    val status = when {
        uiState.isLicenseBlocked() -> Localization.get("Licence expired", lang)
        days != null -> "${uiState.licensePlan.ifBlank { "plan" }}: $days " + Localization.get("days left", lang)
        else -> uiState.licensePlan
    }
    AlertDialog(
        onDismissRequest = { viewModel.closePlans() },
        title = { Text(Localization.get("Plans & pricing", lang)) },
        text = {
            Column(
                Modifier.width(460.dp).heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (status.isNotBlank()) Text(status, fontWeight = FontWeight.Bold, color = PrimaryMaroon)
                if (uiState.planPackages.isEmpty()) Text(Localization.get("No plans to show yet.", lang), color = TextSecondary)
                uiState.planPackages.forEach { p ->
                    Card(
                        colors = CardDefaults.cardColors(containerColor = if (p.popular) MaroonBgSoft else SurfaceSoft),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text("${p.name} · ${p.priceText} / ${p.lengthText}", fontWeight = FontWeight.Bold)
                            p.features.forEach { Text("• $it", fontSize = 12.sp, color = TextSecondary) }
                        }
                    }
                }
                if (uiState.paymentMethods.isNotEmpty()) Text(Localization.get("How to pay", lang), fontWeight = FontWeight.Bold)
                uiState.paymentMethods.forEach { m ->
                    val account = listOf(m.holder, m.number, m.iban, m.wallet, m.branch).filter { it.isNotBlank() }.joinToString(" · ")
                    Text("${m.name}: $account", fontSize = 13.sp)
                    if (m.note.isNotBlank()) Text(m.note, fontSize = 12.sp, color = TextSecondary)
                }
                if (uiState.supportPhone.isNotBlank()) {
                    Text(Localization.get("Support", lang) + ": " + uiState.supportPhone, color = Color(0xFF047857), fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.closePlans() }) { Text(Localization.get("Close", lang)) } },
    )
}
