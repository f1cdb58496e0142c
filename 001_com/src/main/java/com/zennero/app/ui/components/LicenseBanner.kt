package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.viewmodel.PosUiState

/**
 * Licence line under the header: red once the licence blocks the till, amber during a trial or in
 * the last week of a plan; nothing otherwise. [onShowPlans] opens the plans.
 */
@Composable
fun LicenseBanner(uiState: PosUiState, onShowPlans: () -> Unit) {
    val blocked = uiState.isLicenseBlocked()
    val daysLeft = uiState.licenseDaysLeft()
    val trial = uiState.licensePlan == "trial"
    if (!blocked && (daysLeft == null || (!trial && daysLeft > 7))) return
    val lang = uiState.currentLanguage
    val message = when {
        blocked -> Localization.get("Your licence has expired. Choose a plan to keep using RPOS.", lang)
        trial -> Localization.get("Free trial", lang) + ": " + "$daysLeft " + Localization.get("days left", lang)
        else -> Localization.get("Your plan ends in", lang) + " $daysLeft " + Localization.get("days", lang)
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (blocked) Color(0xFFB91C1C) else Color(0xFFF59E0B))
            .padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton(onClick = onShowPlans) {
            Text(Localization.get("See plans", lang), color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
