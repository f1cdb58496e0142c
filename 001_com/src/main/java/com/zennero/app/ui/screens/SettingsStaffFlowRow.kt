/*
 * Fills a FlowRow with the settings staff list from uiState. A fixed row for the signed-in account
 * comes first, then a hint when no staff are shown, then one StaffRow per shown member. Edit
 * copies the member into editingStaff and opens the dialog, while delete calls
 * viewModel.deleteStaff with the member's id.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Perm
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

internal class SettingsStaffFlowRow(
    private val uiState: State<PosUiState>,
    private val viewModel: PosViewModel,
    private val editingStaff: MutableState<StaffMember>,
    private val isStaffDialogOpen: MutableState<Boolean>
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // On a branch device this row shows the branch name and login id; on any other device it
        // shows the store owner and the saved email. Its edit and delete handlers are null.
        StaffRow(
            name = if (uiState.value.isBranchDevice) uiState.value.branchName else "Store Admin",
            subtitle = if (uiState.value.isBranchDevice) uiState.value.branchLoginId else uiState.value.savedEmail,
            role = if (uiState.value.isBranchDevice) "Branch" else "Owner",
            roleColor = Color(0xFF0F172A),
            description = if (uiState.value.isBranchDevice) "Branch login and manager PIN" else "Full access • PIN is set in Restaurant Profile",
            onEdit = null,
            onDelete = null
        )
        // A branch device lists only staff whose branchId matches its own, and other devices list
        // every member.
        val shownStaff = if (uiState.value.isBranchDevice)
            uiState.value.staffMembers.filter { it.branchId == uiState.value.branchId }
        else
            uiState.value.staffMembers
        if (shownStaff.isEmpty()) {
            Text(
                "No users added yet. Tap Add User to create a waiter, cashier or manager.",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
        // The subtitle adds the branch name when s.branchId matches a known branch, so phone
        // "0123" in branch "North" gives "0123  •  North". With no match only the phone is shown.
        // For a custom member, a null perms counts as zero allowed.
        shownStaff.forEach { s ->
            StaffRow(
                name = s.name,
                subtitle = s.phone + (uiState.value.branches.firstOrNull { it.id == s.branchId }
                    ?.let { "  •  ${it.name}" }
                    ?: ""),
                role = s.role.label,
                roleColor = when (s.role) {
                    // This when has no else branch, so adding a StaffRole value requires a colour
                    // here.
                    StaffRole.MANAGER -> PrimaryMaroon
                    StaffRole.CASHIER -> Color(0xFF0284C7)
                    StaffRole.WAITER -> Color(0xFF15803D)
                    StaffRole.KITCHEN -> Color(0xFFB45309)
                },
                description = if (s.isCustom) "Custom permissions: ${(s.perms ?: emptySet()).size} of ${Perm.entries.size} allowed" else s.role.description,
                onEdit = {
                    editingStaff.value = s
                    isStaffDialogOpen.value = true
                },
                onDelete = { viewModel.deleteStaff(s.id) }
            )
        }
    }
}
