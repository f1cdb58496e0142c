/*
 * Emits one "+ Nuevo" chip and then one outlined chip for each offer in the current UI state, all
 * of them as children of the surrounding FlowRow. Every chip hands the draft and the two
 * price-text states to loadOffer, together with either a blank Offer or the chosen one. The chip
 * whose id equals the draft's id gets a highlighted border.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.zennero.app.data.Offer
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun FlowRowScope.OfferChipsItemContent(
    viewModel: PosViewModel,
    draft: MutableState<Offer>,
    oldPriceText: MutableState<String>,
    priceText: MutableState<String>,
    state: State<PosUiState>,
) {
    // Chip: Nuevo
    Button(
        onClick = remember(viewModel) {
            {
                // The blank offer takes its id from viewModel.newOfferId() at click time, not at
                // composition, so each click asks for a fresh id.
                loadOffer(
                    draft,
                    oldPriceText,
                    priceText,
                    Offer(id = viewModel.newOfferId(), title = "", photoPath = "")
                )
            }
        },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
    ) { Text("+ Nuevo") }
    // Chips: ofertas existentes
    for (o in state.value.offers) {
        // Chips are matched by id only. If the draft's id matches no listed offer, no chip is
        // highlighted.
        val sel = o.id == draft.value.id
        // The lambda is keyed on o, so recomposition reuses it until that offer value changes.
        val offerClick = remember(o) { { loadOffer(draft, oldPriceText, priceText, o) } }
        // A selected chip gets a 2 dp PrimaryMaroon border. Every other chip gets a 1 dp
        // BorderLight border.
        OutlinedButton(
            onClick = offerClick,
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(if (sel) 2.dp else 1.dp, if (sel) PrimaryMaroon else BorderLight),
        ) { ChipLabel(o, sel) }
    }
}
