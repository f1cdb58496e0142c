/*
 * Shows the offer chips as a row that wraps onto new lines, with 8 dp between chips both across
 * and down. The chips themselves come from OfferChipsItemContent, which gets the same draft,
 * price-text and UI states.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.zennero.app.data.Offer
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun OfferChipsContent(
    viewModel: PosViewModel,
    draft: MutableState<Offer>,
    oldPriceText: MutableState<String>,
    priceText: MutableState<String>,
    state: State<PosUiState>,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // OfferChipsItemContent needs a FlowRowScope receiver, so it can only be called inside a
        // FlowRow block such as this one.
        OfferChipsItemContent(viewModel, draft, oldPriceText, priceText, state)
    }
}
