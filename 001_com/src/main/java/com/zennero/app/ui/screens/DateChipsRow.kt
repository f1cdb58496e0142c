/*
 * Offers preset end dates as chips that overwrite the shared date text and clear any shared error,
 * passing day offsets 0, 3, 7 and 30 through inDays and endText.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.text.isBlank

@Composable
fun FlowRowScope.DateChipsRow(
    dateText: MutableState<String>,
    error: MutableState<String?>,
) {

    QuickChip(
        "Today",
        false
    ) {
        dateText.value =
            endText(inDays(0))

        error.value = null
    }

    QuickChip(
        "3 days",
        false
    ) {

        dateText.value =
            endText(inDays(3))

        error.value = null
    }

    QuickChip(
        "1 week",
        false
    ) {

        dateText.value =
            endText(inDays(7))

        error.value = null
    }

    QuickChip(
        "1 month",
        false
    ) {

        dateText.value =
            endText(inDays(30))

        error.value = null
    }

    // Only this chip can appear selected, and only while the text is blank, which is the state its
    // click restores.
    QuickChip(
        "No end date",
        dateText.value.isBlank()
    ) {

        dateText.value = ""

        error.value = null
    }
}
