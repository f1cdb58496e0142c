/*
 * Shows a bell button in the top bar that opens a menu of waiters to call. The list is built fresh
 * from the UI state on each composition, and choosing one hands that staff member to the view
 * model's callWaiter. A remembered open flag controls the menu, and every item closes it.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RoomService
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.data.StaffRole
import com.zennero.app.model.Localization
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** Top-bar bell: calls one of the branch's waiters, whose terminal shows the call banner. */
@Composable
fun CallWaiterButton(uiState: PosUiState, viewModel: PosViewModel) {
    var open by remember { mutableStateOf(false) }
    // The waiters of this device's branch (every branch's on the main device), not the caller.
    val me = uiState.activeMember
    val waiters = uiState.staffMembers.filter {
        // Only staff with the WAITER role count, and the active member is left out. On a branch
        // device, only staff whose branchId equals the device's branchId are kept; elsewhere, the
        // branch is not checked.
        it.role == StaffRole.WAITER && it.id != me?.id && (!uiState.isBranchDevice || it.branchId == uiState.branchId)
    }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Filled.RoomService, contentDescription = "Call waiter", tint = Color.White)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // With no waiters, a single "No waiters" row is shown that only closes the menu.
            if (waiters.isEmpty()) {
                DropdownMenuItem(text = { Text(Localization.get("No waiters", uiState.currentLanguage)) }, onClick = { open = false })
            }
            waiters.forEach { w ->
                DropdownMenuItem(text = { Text(w.name) }, onClick = { open = false; viewModel.callWaiter(w) })
            }
        }
    }
}
