/*
 * Renders the purchase-order action row inside a flow row: a reset button, an Order button and an
 * Add Item button. All three read and write Compose state holders passed in by the caller. The
 * purchase list drives both button enablement and the PDF rows. The Order path checks the
 * selection and the boss number, builds a PDF through ReportExporter, then hands it to WhatsApp on
 * a background thread, reporting each outcome through the notification message.
 */
package com.zennero.app.ui.screens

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
import com.zennero.app.data.ReportExporter
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.PurchaseItem
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import java.io.File

/**
 * Holds State references rather than copied values, so each click lambda reads the values current
 * at click time.
 */
class SettingsPurchaseOrderButtons(
    private val uiState: State<PosUiState>,
    private val purchaseItems: MutableState<List<PurchaseItem>>,
    private val notificationMsg: MutableState<String>,
    private val isAddPurchaseDialogOpen: MutableState<Boolean>,
) {

    @Composable
    fun FlowRowScope.Buttons() {
        val allSelected = purchaseItems.value.isNotEmpty() && purchaseItems.value.all { it.isSelected }
        val screenInfo = LocalScreenInfo.current
        // On phones every button takes the full row width, so the flow row stacks them; on wider
        // screens they keep their natural width.
        val poBtn = if (screenInfo.isPhone) Modifier.fillMaxWidth() else Modifier

        // Purchase order action buttons
        OutlinedButton(
            onClick = {
                // Clear selection and the Fridge/Box/Kilo entries of every item
                purchaseItems.value = purchaseItems.value.map {
                    // Builds a new list of copies so the MutableState registers a change and
                    // recomposes; name, quantity, unit and notes are kept.
                    it.copy(isSelected = false, fridge = "", box = "", kilo = "")
                }
            },
            modifier = poBtn,
            enabled = purchaseItems.value.any {
                // An empty list, or one with nothing selected and all portion fields blank, leaves
                // the button disabled.
                it.isSelected || it.fridge.isNotBlank() || it.box.isNotBlank() || it.kilo.isNotBlank()
            },
            shape = RoundedCornerShape(8.dp)
        ) { OrderButtonLabel(purchaseItems) }

        // "Order" - generates a purchase order PDF and sends it to the boss on WhatsApp
        Button(
            onClick = {
                val selectedToOrder = purchaseItems.value.filter { it.isSelected }
                val whatsAppNum = WhatsApp.normalizePhone(
                    uiState.value.bossWhatsapp,
                    uiState.value.whatsappCountryCode
                )
                if (selectedToOrder.isEmpty()) {
                    // The selection check comes first, so this message wins even when the number
                    // is also missing.
                    notificationMsg.value = "⚠️ Add at least one item to the order first (type Fridge / Box / Kilo, then press Add)."
                } else if (whatsAppNum.length < 8) {
                    // A normalized number shorter than eight characters is treated as not entered.
                    notificationMsg.value = "⚠️ Enter the boss WhatsApp number first."
                } else {
                    // Generate the PDF
                    val pdfPath = try {
                        // Quantity and unit are used only when Fridge, Box and Kilo are all blank.
                        // For example, quantity 2, unit "kg" and notes "fresh" give "2 kg -
                        // fresh". Blank parts are filtered out before joining, so no stray
                        // separator appears.
                        ReportExporter.exportPurchaseOrderPdf(
                            uiState.value.restaurantName,
                            uiState.value.branchName,
                            selectedToOrder.map { item ->
                                // Portions filled => use Fridge/Box/Kilo only (no legacy qty/unit)
                                val legacy = if (item.fridge.isBlank() && item.box.isBlank() && item.kilo.isBlank())
                                    "${item.quantity} ${item.unit}".trim() else ""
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
                        // The failure becomes null, so the error message stays shown and no send
                        // is attempted.
                        notificationMsg.value = "❌ Could not make the PDF: ${e.message}"
                        null
                    }
                    if (pdfPath != null) {
                        // The auto-send flag is read here, before the thread starts, and passed to
                        // sendFile.
                        val autoSend = uiState.value.autoSendPurchasePdf
                        notificationMsg.value = "📲 Purchase order PDF ready. Opening WhatsApp for the boss..."
                        // The send runs on a new thread, and the notification is replaced with the
                        // outcome once sendFile returns; the saved PDF path is shown either way.
                        Thread {
                            val ok = WhatsApp.sendFile(
                                whatsAppNum,
                                File(pdfPath),
                                "${uiState.value.restaurantName} - Purchase Order",
                                autoSend
                            )
                            notificationMsg.value = if (ok) {
                                "📲 Purchase order PDF sent to the boss: $pdfPath"
                            } else {
                                "⚠️ Could not open WhatsApp. The PDF is saved: $pdfPath"
                            }
                        }.start()
                    }
                }
            },
            modifier = poBtn,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF15803D))
        ) { Text("📲 Order") }

        // Only raises the dialog flag; whatever observes isAddPurchaseDialogOpen shows the dialog.
        Button(
            onClick = { isAddPurchaseDialogOpen.value = true },
            modifier = poBtn,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
        ) { Text("+ Add Item") }
    }
}
