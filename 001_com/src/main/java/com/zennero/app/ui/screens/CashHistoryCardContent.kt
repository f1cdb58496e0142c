/*
 * Fills the cash-adjustment card with a header whose two actions open the cash-in and withdrawal
 * dialogs, followed by the cash history list. The actions only set the dialog flags that were
 * passed in, so whoever holds those flags sees the change. On each recomposition the code reads
 * the current PosUiState, works out the drawer total and the slip title, and hands them to
 * CashHistorySection. The reprint and day-report callbacks it passes along forward to
 * PosViewModel.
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
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

private class CashHistoryCardContent(
    private val viewModel: PosViewModel,
    private val isCashInDialogOpen: MutableState<Boolean>,
    private val isWithdrawDialogOpen: MutableState<Boolean>,
    private val uiState: State<PosUiState>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TitleWithAction(
                title = { Text(text = Strings.cashAdjustmentTitle) },
                actions = {
                    CashDialogActions(
                        onCashIn = { isCashInDialogOpen.value = true },
                        onWithdraw = { isWithdrawDialogOpen.value = true },
                    )
                },
            )
            HorizontalDivider(color = BorderLight)
            Text(
                text = "Cash In / Cash Out History",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = PrimaryMaroon,
            )

            // Reading uiState.value during composition subscribes this block, so any state change
            // redraws the history with fresh totals.
            val ui = uiState.value
            // Drawer total is collected cash plus cash-in minus withdrawals, with no clamping. For
            // example, 500 + 100 − 200 gives 400, and it can go negative.
            val drawerRaw = ui.totalCashCollected + ui.totalCashIn - ui.totalCashWithdrawn
            val cashWithdrawalLogs = ui.cashWithdrawalLogs
            // An empty or whitespace-only invoice name falls back to the restaurant name.
            val title = ui.invoiceName.ifBlank { ui.restaurantName }
            val invoiceBranchLine = ui.invoiceBranchLine
            val bossPhone = WhatsApp.normalizePhone(ui.bossWhatsapp, ui.whatsappCountryCode)
            val autoSendPurchasePdf = ui.autoSendPurchasePdf
            // remember(viewModel) keeps the same lambda instance across recompositions until the
            // view model changes, so CashHistorySection receives stable callbacks.
            val onReprintCashSlip = remember(viewModel) { { record: CashWithdrawalRecord -> viewModel.reprintCashSlip(record) } }
            val onPrintCashDayReport = remember(viewModel) { { day: String, dayLogs: List<CashWithdrawalRecord> -> viewModel.printCashDayReport(day, dayLogs) } }

            CashHistorySection(
                cashWithdrawalLogs = cashWithdrawalLogs,
                drawerRaw = drawerRaw,
                title = title,
                invoiceBranchLine = invoiceBranchLine,
                bossPhone = bossPhone,
                autoSendPurchasePdf = autoSendPurchasePdf,
                onReprintCashSlip = onReprintCashSlip,
                onPrintCashDayReport = onPrintCashDayReport,
            )
        }
    }
}
