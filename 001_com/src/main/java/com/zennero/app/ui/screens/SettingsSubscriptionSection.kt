package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.LicenceStatus
import com.zennero.app.ui.components.PayRequestStatus
import com.zennero.app.ui.components.PlanCard
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosViewModel

/** Subscription & Plans: the licence now, the platform's packages, the latest payment request; the plans dialog to pay. */
@Composable
internal fun ColumnScope.SubscriptionSection(viewModel: PosViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    val lang = uiState.currentLanguage
    // The plans are read when this section is shown.
    LaunchedEffect(Unit) { with(SettingsPlansLoader(viewModel)) { invoke() } }
    SectionTitle("Subscription & Plans")
    LicenceStatus(uiState)
    uiState.planPackages.forEach { PlanCard(it, selected = false, onClick = null) }
    uiState.latestPayRequest?.let { PayRequestStatus(it, lang) }
    Button(onClick = { viewModel.openPlans() }) { Text(Localization.get("See plans", lang)) }
}
