/*
 * Renders a maroon "Add User" button that opens the staff dialog for a new user. The click handler
 * fills the shared editingStaff state with a fresh member and then sets the dialog flag. The
 * dialog therefore always starts from a blank record rather than a previously edited one.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon

internal data class AddStaffButton(
    private val uiState: androidx.compose.runtime.State<com.zennero.app.viewmodel.PosUiState>,
    private val editingStaff: androidx.compose.runtime.MutableState<StaffMember?>,
    private val isStaffDialogOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        Button(
            onClick = { openAddStaffDialog() },
            modifier = m,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
        ) { Text("Add User", fontWeight = FontWeight.Bold) }
    }

    private fun openAddStaffDialog() {
        // The new member starts with empty text fields and the WAITER role. It takes the branchId
        // currently held in the UI state, so a user created on a branch device belongs to that
        // branch.
        editingStaff.value = StaffMember("", "", "", StaffRole.WAITER, "", uiState.value.branchId)
        isStaffDialogOpen.value = true
    }
}
