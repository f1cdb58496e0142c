/*
 * Builds the header and action row of the table-management area: a counted title, QR print and
 * download buttons, a bulk-add button and a button that opens the custom-table dialog. Clicks are
 * passed to PosViewModel. Three MutableState holders, owned by the caller, carry the selected
 * branch id, a notification text and the dialog flag. The QR handlers call ensureQrId before they
 * print or download.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

class TableActionButtonsContent(
    private val branchChoices: List<Pair<String, String>>,
    private val branchLabel: String,
    private val tablesList: List<RestaurantTable>,
    private val viewModel: PosViewModel,
    private val tableBranchId: MutableState<String>,
    private val notificationMsg: MutableState<String>,
    private val isAddTableDialogOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // The branch label appears only when there is more than one branch choice, as in "Main –
        // Tables (5)". With one choice or none, the generic title is used.
        val title: String = if (branchChoices.size > 1)
            "$branchLabel – Tables (${tablesList.size})"
        else
            "Restaurant Dining Tables (${tablesList.size})"

        Text(
            title,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            modifier = Modifier.padding(top = 8.dp, end = 16.dp)
        )
        // Both QR buttons are hidden when the list is empty, so the QR calls never receive an
        // empty list from here.
        if (tablesList.isNotEmpty()) {
            OutlinedButton(
                onClick = { viewModel.ensureQrId(); viewModel.printTableQrCards(tablesList) },
                shape = RoundedCornerShape(8.dp)
            ) { Text("🖨 Generate & Print QR Codes") }
            OutlinedButton(
                onClick = { viewModel.ensureQrId(); viewModel.downloadTableQrCards(tablesList) },
                shape = RoundedCornerShape(8.dp)
            ) { Text("📥 Download QR Cards") }
        }
        OutlinedButton(
            onClick = {
                viewModel.addBulkTables(10, tableBranchId.value)
                notificationMsg.value = "10 tables added to $branchLabel."
            },
            shape = RoundedCornerShape(8.dp)
        ) { Text("⚡ Generate 10 Bulk Tables") }
        // This button only raises the flag. Nothing in this class shows the dialog or clears the
        // flag.
        Button(
            onClick = { isAddTableDialogOpen.value = true },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
        ) { Text("+ Add Custom Table") }
    }
}
