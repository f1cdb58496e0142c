/*
 * Lets a discount percent be typed into a narrow field or picked from preset chips; both paths
 * write the same percentText state and clear the error state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PercentFieldContent(
    percentText: MutableState<String>,
    error: MutableState<String?>,
) {
    // Typing "12.5%" stores "12.5", and typing "1234567" is cut to "12345".
    OutlinedTextField(
        value = percentText.value,

        onValueChange = {

            // Keep only digits and dots, at most 5 characters
            percentText.value =
                it.filter { c ->
                    c.isDigit() ||
                            c == '.'
                }.take(5)

            error.value = null
        },

        placeholder = {
            Text("Discount percent")
        },

        singleLine = true,

        shape = RoundedCornerShape(12.dp),

        modifier = Modifier.width(150.dp),
    )

    // FlowRow wraps the chips onto extra lines when the width runs out, and it is the reason for
    // the layout opt-in above.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        listOf(
            5,
            10,
            15,
            20,
            25,
            30,
            50
        ).forEach { p ->

            QuickChip(
                label = "$p%",
                selected =
                    percentText.value ==
                            p.toString(),
            ) {

                // Stores the plain number without the percent sign, so this chip's selected check
                // then matches; typed text such as "05" or "5.0" does not.
                percentText.value =
                    p.toString()

                error.value = null
            }
        }
    }
}
