package com.zennero.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Perm
import com.zennero.app.data.StaffAccess
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

/** User Management: this device's login, its staff (a branch device lists its branch only) and Add User. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.UserManagementSection(viewModel: PosViewModel) {
    val uiState = viewModel.uiState.collectAsState()
    val editingStaff = remember { mutableStateOf<StaffMember?>(null) }
    val isStaffDialogOpen = remember { mutableStateOf(false) }
    TitleWithAction(
        { SectionTitle("User Management") },
        { AddStaffButton(uiState, editingStaff, isStaffDialogOpen)(Modifier) },
    )
    FlowRow(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        with(StaffList(uiState, viewModel, editingStaff, isStaffDialogOpen)) { invoke() }
    }
    val member = editingStaff.value
    if (isStaffDialogOpen.value && member != null) StaffDialog(viewModel, member, isStaffDialogOpen)
}

/** Add / edit one staff member: name, phone, PIN, role, branch and, if set, own permissions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StaffDialog(viewModel: PosViewModel, member: StaffMember, isOpen: MutableState<Boolean>) {
    val state = viewModel.uiState.collectAsState().value
    val name = remember { mutableStateOf(member.name) }
    val phone = remember { mutableStateOf(member.phone) }
    val pin = remember { mutableStateOf(member.pin) }
    val role = remember { mutableStateOf(member.role) }
    val branchId = remember { mutableStateOf(member.branchId) }
    val perms = remember { mutableStateOf(member.perms) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { isOpen.value = false },
        title = { Text(if (member.id.isBlank()) "Add User" else "Edit User", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shown first: the list below can be longer than the dialog.
                error.value?.let { Text(it, color = Color(0xFFB91C1C), fontSize = 12.sp) }
                SettingsField(name, "Name", Modifier.fillMaxWidth())
                FieldPair { fm ->
                    SettingsField(phone, "Phone", fm, KeyboardType.Phone)
                    SettingsField(pin, "PIN", fm, KeyboardType.NumberPassword)
                }
                Text("Role", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StaffRole.entries.forEach { r ->
                        SettingsChip(r.label, role.value == r) { role.value = r }
                    }
                }
                Text(role.value.description, fontSize = 11.sp, color = Color.Gray)
                if (!state.isBranchDevice && state.branches.isNotEmpty()) {
                    Text("Branch", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (listOf("" to state.branchName) + state.branches.map { it.id to it.name }).forEach { (id, label) ->
                            SettingsChip(label, branchId.value == id) { branchId.value = id }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Own permissions", fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Switch(
                        checked = perms.value != null,
                        onCheckedChange = { on -> perms.value = if (on) StaffAccess.permsFor(role.value.label).keys() else null },
                        colors = SwitchDefaults.colors(checkedTrackColor = PrimaryMaroon),
                    )
                }
                perms.value?.let { granted ->
                    Perm.entries.forEach { p ->
                        Row(
                            Modifier.fillMaxWidth().clickable { perms.value = if (p.key in granted) granted - p.key else granted + p.key },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(p.key in granted, onCheckedChange = null, colors = CheckboxDefaults.colors(checkedColor = PrimaryMaroon))
                            Text(p.label, fontSize = 13.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val edited = member.copy(
                    name = name.value, phone = phone.value, pin = pin.value, role = role.value,
                    branchId = branchId.value, perms = perms.value,
                )
                error.value = viewModel.saveStaff(edited)
                if (error.value == null) isOpen.value = false
            }) { Text("Save", fontWeight = FontWeight.Bold, color = PrimaryMaroon) }
        },
        dismissButton = { TextButton(onClick = { isOpen.value = false }) { Text("Cancel") } },
    )
}
