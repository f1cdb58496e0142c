/*
 * Renders a maroon "Add Branch" button that opens the branch dialog in create mode. Clicking
 * writes a blank Branch of five empty strings into the shared editingBranch state and only then
 * raises the dialog flag, so the dialog reads an empty record instead of whatever branch was last
 * edited.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zennero.app.data.Branch
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon

internal data class AddBranchButton(
    private val editingBranch: androidx.compose.runtime.MutableState<Branch?>,
    private val isBranchDialogOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        Button(
            onClick = {
                editingBranch.value = Branch("", "", "", "", "")
                isBranchDialogOpen.value = true
            },
            modifier = m,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
        ) { Text("Add Branch", fontWeight = FontWeight.Bold) }
    }
}
