/*
 * Builds the cash drawer card: a title row whose action gets the cash-in and withdrawal dialog
 * flags, which are MutableState shared with whoever created this object, then the cash history
 * list. Each composition reads the current PosUiState, derives the expected drawer balance, the
 * invoice title and the normalized boss phone, and hands them with the withdrawal log to
 * CashHistorySection. Reprint, day-report and PDF-to-boss actions are forwarded to PosViewModel.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** Settings card with the cash in / cash out actions and the cash history. */
internal class CashHistoryCardContent(
    private val viewModel: PosViewModel,
    private val isCashInDialogOpen: MutableState<Boolean>,
    private val isWithdrawDialogOpen: MutableState<Boolean>,
    private val uiState: State<PosUiState>,
) {
    /**
     * As an operator, the card is drawn by calling the object like a composable function.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TitleWithAction(
                { Text("Cash Drawer") },
                { CashHistoryTitleAction(isCashInDialogOpen, isWithdrawDialogOpen) },
            )
            HorizontalDivider(color = BorderLight)
            Text(Localization.get("Cash In / Cash Out History", LocalAppLanguage.current), color = PrimaryMaroon, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Reading uiState.value during composition subscribes this card, so it recomposes
            // whenever the state changes.
            val state = uiState.value
            // Cash expected in the drawer: collected + cash in - withdrawn
            val drawerRaw = state.totalCashCollected + state.totalCashIn - state.totalCashWithdrawn
            val cashWithdrawalLogs = uiState.value.cashWithdrawalLogs
            val invoiceName = uiState.value.invoiceName
            // A blank or whitespace-only invoice name falls back to the restaurant name as the
            // title.
            val invoiceTitle = if (invoiceName.isBlank()) uiState.value.restaurantName else invoiceName
            val invoiceBranchLine = uiState.value.invoiceBranchLine
            val bossPhone = WhatsApp.normalizePhone(uiState.value.bossWhatsapp, uiState.value.whatsappCountryCode)
            val autoSendPurchasePdf = uiState.value.autoSendPurchasePdf
            // remember keyed on viewModel keeps the same lambda across recompositions, so
            // CashHistorySection gets a stable callback; a new one is made only when the view
            // model changes.
            val onReprintCashSlip = remember(viewModel) {
                { record: CashWithdrawalRecord ->
                    viewModel.reprintCashSlip(record)
                }
            }
            val onPrintCashDayReport = remember(viewModel) {
                { day: String, dayLogs: List<CashWithdrawalRecord> ->
                    viewModel.printCashDayReport(day, dayLogs)
                }
            }
            CashHistorySection(
                cashWithdrawalLogs,
                drawerRaw,
                invoiceTitle,
                invoiceBranchLine,
                bossPhone,
                autoSendPurchasePdf,
                onReprintCashSlip,
                onPrintCashDayReport,
                viewModel::sendPdfToBoss,
            )
        }
    }
}
