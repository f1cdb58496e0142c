/*
 * Builds the purchase-order buttons. Clear wipes the amounts typed for each item. Send to boss
 * turns the selected items into a PDF and passes it to a background sender. Add item raises a
 * dialog flag. Every piece of state arrives as a Compose state holder, so clicks change the
 * caller's item list, notification text and dialog flag directly. Sending runs in a fixed order:
 * check the selection and phone number on the UI thread, export the PDF, then on a new thread try
 * WhatsApp and then mail, writing each outcome into the notification text.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zennero.app.data.BossMail
import com.zennero.app.data.ReportExporter
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.PurchaseItem
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState

import java.io.File

// Runs on a background thread: sends the PDF to the boss over WhatsApp, then by Telegram or
// e-mail, and reports the results.
private fun sendPurchaseOrderPdf(
    bossDigits: String,
    pdfPath: String,
    autoSend: Boolean,
    uiState: State<PosUiState>,
    notificationMsg: MutableState<String>
) {
    // The returned flag only chooses which notification text is shown; mail is attempted whether
    // or not WhatsApp opened.
    val ok = WhatsApp.sendFile(
        bossDigits,
        File(pdfPath),
        uiState.value.restaurantName + " - Purchase Order",
        autoSend
    )
    notificationMsg.value = if (ok)
        "📲 Purchase order PDF sent to the boss: " + pdfPath
    else
        "⚠️ Could not open WhatsApp. The PDF is saved: " + pdfPath
    val s = uiState.value
    // Each mail result is appended on a new line, so the WhatsApp outcome written above stays
    // visible.
    BossMail.sendPdf(s.savedEmail, s.restaurantName, "Purchase order", "Sent from ${s.branchName}.", pdfPath, listOf(s.mainReportMail)) {
        notificationMsg.value += "\n" + it
    }
}

/**
 * Adds its buttons to the caller's FlowRow, whose scope API needs the experimental opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PurchaseOrderButtons(
    uiState: State<PosUiState>,
    purchaseItems: MutableState<List<PurchaseItem>>,
    notificationMsg: MutableState<String>,
    isAddPurchaseDialogOpen: MutableState<Boolean>
) {
    val sel = purchaseItems.value.isNotEmpty() && purchaseItems.value.all { it.isSelected }
    val isPhone = LocalScreenInfo.current.isPhone
    // On phones each button fills the row width; on larger screens the buttons keep their natural
    // size.
    val poBtn = (if (isPhone) Modifier.fillMaxWidth() else Modifier)
    OutlinedButton(
        onClick = {
            purchaseItems.value = purchaseItems.value.map {
                // Only the selection and the three amount fields are reset; name, quantity, unit
                // and notes are kept.
                it.copy(isSelected = false, fridge = "", box = "", kilo = "")
            }
        },
        modifier = poBtn,
        enabled = purchaseItems.value.any {
            // The button is disabled when nothing is selected and no amount has been typed, since
            // there would be nothing to clear.
            it.isSelected || it.fridge.isNotBlank() || it.box.isNotBlank() || it.kilo.isNotBlank()
        },
        shape = RoundedCornerShape(8.dp)
    ) {
        Text("Clear")
    }
    val sendToBossClick = {
        val selectedToOrder = purchaseItems.value.filter { it.isSelected }
        val whatsAppNum = WhatsApp.normalizePhone(uiState.value.bossWhatsapp, uiState.value.whatsappCountryCode)
        if (selectedToOrder.isEmpty()) {
            notificationMsg.value = "⚠️ Add at least one item to the order first (type Fridge / Box / Kilo, then press Add)."
        } else if (whatsAppNum.length < 8) {
            // A normalized number shorter than eight characters, for example seven digits, counts
            // as not entered.
            notificationMsg.value = "⚠️ Enter the boss WhatsApp number first."
        } else {
            val path = try {
                ReportExporter.exportPurchaseOrderPdf(
                    uiState.value.restaurantName,
                    uiState.value.branchName,
                    selectedToOrder.map { item ->
                        // Items without Fridge / Box / Kilo fall back to their quantity and unit.
                        val legacy = if (item.fridge.isBlank() && item.box.isBlank() && item.kilo.isBlank()) "${item.quantity} ${item.unit}".trim() else ""
                        // Example: quantity 2, unit "kg", notes "fresh" and no amounts give the
                        // note "2 kg - fresh". With Fridge "3" the fallback is blank and dropped,
                        // so the note is just "fresh".
                        ReportExporter.PoRow(
                            item.name,
                            item.fridge.trim(),
                            item.box.trim(),
                            item.kilo.trim(),
                            listOf(legacy, item.notes).filter { it.isNotBlank() }.joinToString(" - ")
                        )
                    }
                )
            } catch (e: Exception) {
                notificationMsg.value = "❌ Could not make the PDF: ${e.message}"
                // A null path means the export failed; the error stays in the notification and
                // nothing is sent.
                null
            }
            if (path != null) {
                // The number, path and auto-send flag are captured as plain values before the
                // thread starts, while the state holders are read and written later from that
                // thread.
                val autoSend = uiState.value.autoSendPurchasePdf
                notificationMsg.value = "📲 Purchase order PDF ready. Opening WhatsApp for the boss..."
                Thread {
                    sendPurchaseOrderPdf(whatsAppNum, path, autoSend, uiState, notificationMsg)
                }.start()
            }
        }
    }
    // Checks run in order: empty selection first, then the phone number, then the PDF export.
    Button(
        onClick = sendToBossClick,
        modifier = poBtn,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF15803D))
    ) {
        Text("Send to boss")
    }
    // This only sets the shared flag to true; nothing in this composable sets it back.
    Button(
        onClick = { isAddPurchaseDialogOpen.value = true },
        modifier = poBtn,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
    ) {
        Text("Add item")
    }
}
