/*
 * Lays out the staff section inside a FlowRow. A fixed row for the signed-in account comes first
 * and cannot be edited or deleted. Each staff member then gets a row colored by role. Editing
 * reuses the shared editingStaff and dialog-flag states that the add button also writes, and
 * deletion goes through the view model.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.zennero.app.data.Perm
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon

internal data class StaffList(
    private val uiState: androidx.compose.runtime.State<com.zennero.app.viewmodel.PosUiState>,
    private val viewModel: com.zennero.app.viewmodel.PosViewModel,
    private val editingStaff: androidx.compose.runtime.MutableState<StaffMember?>,
    private val isStaffDialogOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // This row describes the logged-in account itself, a branch login or the owner, so onEdit
        // and onDelete are null.
        StaffRow(
            name = if (uiState.value.isBranchDevice) uiState.value.branchName else "Store Admin",
            subtitle = if (uiState.value.isBranchDevice) uiState.value.branchLoginId else uiState.value.savedEmail,
            role = if (uiState.value.isBranchDevice) "Branch" else "Owner",
            color = Color(0xFF0F172A),
            description = if (uiState.value.isBranchDevice) "Branch login and manager PIN" else "Full access • PIN is set in Restaurant Profile",
            onEdit = null,
            onDelete = null,
        )
        // A branch device lists only staff whose branchId matches its own, while the owner sees
        // everyone.
        val shownStaff = if (uiState.value.isBranchDevice) uiState.value.staffMembers.filter { it.branchId == uiState.value.branchId } else uiState.value.staffMembers
        if (shownStaff.isEmpty()) {
            // The hint appears below the account row when no staff are shown.
            Text("No users added yet. Tap Add User to create a waiter, cashier or manager.", color = Color.Gray, fontSize = 12.sp)
        }
        shownStaff.forEach { staff ->
            val branchName = uiState.value.branches.firstOrNull { it.id == staff.branchId }?.name
            StaffRow(
                name = staff.name,
                subtitle = staff.phone + (branchName?.let { "  •  $it" } ?: ""),
                role = staff.role.label,
                color = when (staff.role) {
                    StaffRole.MANAGER -> PrimaryMaroon
                    StaffRole.CASHIER -> Color(0xFF0284C7)
                    StaffRole.WAITER -> Color(0xFF15803D)
                    StaffRole.KITCHEN -> Color(0xFFB45309)
                },
                description = if (staff.isCustom) "Custom permissions: ${staff.perms.orEmpty().size} of ${Perm.entries.size} allowed" else staff.role.description,
                onEdit = { openEditStaffDialog(staff) },
                onDelete = { viewModel.deleteStaff(staff.id) },
            )
        }
    }

    /**
     * The existing object is handed to the dialog as is, so editingStaff is non-null with a real
     * id, unlike the blank record from the add button.
     */
    private fun openEditStaffDialog(staff: com.zennero.app.data.StaffMember) {
        editingStaff.value = staff
        isStaffDialogOpen.value = true
    }
}
