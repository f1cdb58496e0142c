/*
 * Renders the "Add User" button that opens the staff dialog on a new draft. The draft is a
 * StaffMember with empty text fields, the WAITER role and the branchId from uiState. Because
 * uiState.value is read inside onClick, the branch id is taken at click time rather than at
 * composition.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState

internal class SettingsStaffAddButton(
    private val uiState: State<PosUiState>,
    private val editingStaff: MutableState<StaffMember>,
    private val isStaffDialogOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(m: Modifier) {
        // The default branchId means a user added on a branch device passes the branchId filter in
        // SettingsStaffFlowRow and appears in that device's list.
        Button(onClick = {
            editingStaff.value = StaffMember("", "", "", StaffRole.WAITER, "", uiState.value.branchId)
            isStaffDialogOpen.value = true
        }, modifier = m, colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon), shape = RoundedCornerShape(10.dp)) { Text("Add User") }
    }
}
