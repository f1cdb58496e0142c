/*
 * Renders the WhatsApp panel for an offer, showing the draft message or a generated default when
 * it is blank, and writing edits back into the shared draft state. Sending first calls
 * saveCurrent, then builds a copy of the shown offer with the final text and the selected
 * recipients and hands both to the view model, which also handles stopping and clearing a send.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zennero.app.data.Customer
import com.zennero.app.data.Offer
import com.zennero.app.data.PlatformHooks
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

// WhatsApp panel of the offer posters view: edits the offer message and sends it to the selected customers.
internal class OfferPostersWhatsAppContent(
    private val phoneCustomers: List<Customer>,
    private val selected: SnapshotStateList<String>,
    private val ready: Boolean,
    private val viewModel: PosViewModel,
    private val shown: Offer,
    private val state: State<PosUiState>,
    private val draft: MutableState<Offer>,
    private val send: State<PosViewModel.OfferSendProgress>,
) {
    @Composable
    operator fun invoke() {
        // Reading draft and state during composition means that edits to either one recompose the
        // panel with the new text.
        val message = draft.value.message
        // A blank draft message falls back to the generated default text.
        val text = message.ifBlank { defaultMessage(state.value.restaurantName, shown, state.value.currencySymbol) }
        WhatsAppPanel(
            message = text,
            onMessageChange = remember {
                { newMessage: String -> draft.value = draft.value.copy(message = newMessage) }
            },
            phoneCustomers = phoneCustomers,
            selected = selected,
            progress = send.value,
            desktop = PlatformHooks.isDesktop,
            onSend = remember(ready, viewModel, shown, state, phoneCustomers) {
                {
                    // This runs at click time, and the send goes ahead only when saveCurrent
                    // returns true.
                    if (saveCurrent(ready, viewModel, shown, state, draft)) {
                        // The draft is read again here rather than reusing the composed text, so
                        // the lambda uses the message as it stands at the click.
                        val text =
                            draft.value.message.ifBlank {
                                defaultMessage(state.value.restaurantName, shown, state.value.currencySymbol)
                            }
                        val offer = shown.copy(message = text)
                        // This keeps the order of phoneCustomers and ignores selected ids with no
                        // matching customer; for example, customers a, b, c with selected [c, a]
                        // gives [a, c].
                        val recipients = phoneCustomers.filter { phone -> phone.id in selected }
                        viewModel.sendOfferToCustomers(offer, recipients)
                    }
                }
            },
            onStop = remember(viewModel) { { viewModel.stopOfferSend() } },
            onClear = remember(viewModel) { { viewModel.clearOfferSend() } },
        )
    }
}
