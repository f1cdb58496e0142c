/*
 * Connects the offer poster preview to the view model, using the shared draft offer and preview
 * path. Palette changes edit the draft directly. Export saves, then renders the shown offer to a
 * PNG on a background thread. Copy-link puts the offer's order URL on the clipboard. Delete is
 * offered only for offers that already exist in the UI state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.zennero.app.data.AppPaths
import com.zennero.app.data.BulkImport
import com.zennero.app.data.Offer
import com.zennero.app.data.TableQr
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.io.File

class OfferPreviewContent(
    private val viewModel: PosViewModel,
    private val ready: Boolean,
    private val shown: Offer,
    private val state: State<PosUiState>,
    private val clipboard: ClipboardManager,
    private val wide: Boolean,
    private val previewPath: MutableState<String>,
    private val draft: MutableState<Offer>,
    private val oldPriceText: MutableState<String>,
    private val priceText: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val previewPathValue = previewPath.value
        // A draft whose id is not among the stored offers has nothing to delete, so onDelete is
        // passed as null in that case.
        val existing = state.value.offers.any { it.id == draft.value.id }

        // onExport and onSave share this helper, so both save with the same ready flag, shown
        // offer and draft.
        fun save(): Boolean = saveCurrent(ready, viewModel, shown, state, draft)

        PosterPreview(
            previewPath = previewPathValue,
            palette = draft.value.palette,
            onPaletteChange = { draft.value = draft.value.copy(palette = it) },
            onExport = {
                // Save first; the poster is only rendered when saving succeeded
                if (save()) {
                    val folder = File(AppPaths.reportsDir(), "RPOS Offers")
                    // Characters not allowed in file names become underscores
                    val fileName =
                        shown.title.replace(Regex("""[\\/:*?"<>|]"""), "_").take(60).ifBlank { "offer" } + ".png"
                    // A title like "A/B: Deal" becomes "A_B_ Deal.png", and a blank title becomes
                    // "offer.png"; titles are cut to 60 characters before the extension.
                    val destination = File(folder, fileName)
                    // The render runs off the thread that invoked onExport, so the callback
                    // returns at once; success and failure are both reported through the snack
                    // bar.
                    Thread {
                        if (viewModel.renderOfferPoster(shown, destination)) {
                            viewModel.showSnackBar("Poster saved: ${destination.absolutePath}")
                            BulkImport.openFolder(destination)
                        } else viewModel.showSnackBar("Could not save the poster.")
                    }.start()
                }
            },
            onCopyLink = {
                viewModel.ensureQrId() // a new store gets its QR id here, as the table cards do
                clipboard.setText(AnnotatedString(TableQr.offerUrl(viewModel.uiState.value.qrId, viewModel.qrBranchKey(), shown.id)))
                viewModel.showSnackBar("Order link copied. Open it to test what customers see.")
            },
            onSave = { save() },
            onDelete = if (existing) {
                {
                    viewModel.deleteOffer(draft.value.id)
                    // The editor is reset to a blank offer with a new id, so the deleted id is no
                    // longer the draft and existing turns false on the next composition.
                    loadOffer(draft, oldPriceText, priceText, Offer(id = viewModel.newOfferId(), title = "", message = ""))
                }
            } else null,
            wide = wide,
        )
    }

}
