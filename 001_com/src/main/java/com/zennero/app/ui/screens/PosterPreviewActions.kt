/*
 * Emits the poster preview's action buttons in a fixed order: Save, Save offer, Copy link, and
 * then an optional Delete. Each button fires the callback the class was built with. It is called
 * with a FlowRowScope, and the buttons go into whichever layout calls it.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.zennero.app.ui.theme.PrimaryMaroon

// Action buttons shown in the poster preview's flow row; the delete button only appears when a handler is given.
@OptIn(ExperimentalLayoutApi::class)
internal class PosterPreviewActions(
    private val onSave: () -> Unit,
    private val onSaveOffer: () -> Unit,
    private val onCopyLink: () -> Unit,
    private val onDelete: (() -> Unit)?,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // Save is the only filled button, coloured PrimaryMaroon as the main action, and the two
        // outlined buttons share its 10 dp corner radius.
        Button(
            onClick = onSave,
            shape = RoundedCornerShape(10.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = PrimaryMaroon
                    ),
            content = { Text("Save") },
        )
        OutlinedButton(
            onClick = onSaveOffer,
            shape = RoundedCornerShape(10.dp),
            content = { Text("Save offer") },
        )
        OutlinedButton(
            onClick = onCopyLink,
            shape = RoundedCornerShape(10.dp),
            content = { Text("Copy link") },
        )
        // Copying the nullable property into a local lets the null check narrow its type, so it
        // can be passed as a non-null onClick.
        val onDelete = onDelete
        if (onDelete != null) {
            // TextButton gives Delete the least visual weight, and it keeps the default shape
            // instead of the 10 dp corners.
            TextButton(
                onClick = onDelete,
                content = { Text("Delete") },
            )
        }
    }
}
