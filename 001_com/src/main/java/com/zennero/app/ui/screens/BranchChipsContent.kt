/*
 * Draws one rounded, clickable chip per branch pair inside a flow row, labelled with the branch
 * name and how many tables in the current UI state carry that branch id. The selected branch lives
 * in a shared MutableState. Tapping a chip writes its id there. Because invoke reads both that
 * state and uiState, the chips restyle and recount on the next recomposition.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.viewmodel.PosUiState

class BranchChipsContent(
    private val branchChoices: List<Pair<String, String>>,
    private val tableBranchId: MutableState<String>,
    private val uiState: State<PosUiState>,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // Each pair is destructured with the first element as the id that is compared and stored,
        // and the second as the visible name.
        for ((id, name) in branchChoices) {
            val selected = (id == tableBranchId.value)
            // The count scans the whole table list once per chip, so 3 branches and 20 tables cost
            // 60 comparisons per recomposition. A branch with no matching tables shows zero.
            val count = uiState.value.tables.count { it.branchId == id }
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) PrimaryMaroon else CardSurface)
                    .border(1.dp, if (selected) PrimaryMaroon else BorderLight, RoundedCornerShape(50))
                    .clickable { tableBranchId.value = id }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                Alignment.TopStart
            ) {
                // A pair named "Main" with 4 matching tables reads "Main (4)".
                Text(
                    name + " (" + count + ")",
                    color = if (selected) Color.White else TextPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
            }
        }
    }
}
