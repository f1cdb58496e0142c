/*
 * Renders the rounded maroon "Add Branch" button that starts the branch dialog on a new record.
 * The click puts a Branch with all five fields empty into the shared editingBranch state, then
 * sets isBranchDialogOpen to true.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.data.Branch
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon

internal class SettingsBranchAddButton(
    private val editingBranch: MutableState<Branch>,
    private val isBranchDialogOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(m: Modifier) {
        // Resetting the draft first means that a branch edited earlier does not carry over into
        // the new one.
        Button(onClick = {
            editingBranch.value = Branch("", "", "", "", "")
            isBranchDialogOpen.value = true
        }, modifier = m, colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon), shape = RoundedCornerShape(10.dp)) { Text("Add Branch") }
    }
}
