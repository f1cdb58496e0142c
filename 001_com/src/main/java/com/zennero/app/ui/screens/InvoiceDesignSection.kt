package com.zennero.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.InvoiceDesign
import com.zennero.app.model.InvoiceDesigns
import com.zennero.app.model.MenuItem
import com.zennero.app.model.MonoImage
import com.zennero.app.model.OrderItem
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.image.BufferedImage

/**
 * Settings › Invoice Design: the store's design among the built-in and custom ones, a preview of a
 * sample bill in it, the options of a custom design (a built-in one is customised as a copy) and,
 * with branches, each branch's own design.
 */
@Composable
fun InvoiceDesignSection(viewModel: PosViewModel) {
    val state by viewModel.uiState.collectAsState()
    val design = InvoiceDesigns.find(state.invoiceDesignId, state.invoiceDesigns)
    val all = InvoiceDesigns.all(state.invoiceDesigns)
    val preview by produceState<ImageBitmap?>(
        null, design, state.invoiceName, state.invoiceLogoPath, state.taxPercentage, state.invoicePhone,
        state.vatId, state.invoiceBranchLine, state.invoiceNameAr, state.receiptFooterNote,
    ) {
        value = withContext(Dispatchers.Default) {
            ReceiptRenderer.render(576) { ReceiptLayout.drawInvoice(it, sampleBill(state, design)) }?.toBitmap()
        }
    }
    SectionTitle("Invoice Design")
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                all.forEach { d -> FilterChip(d.id == design.id, { viewModel.selectInvoiceDesign(d.id) }, label = { Text(d.name) }) }
            }
            if (design.builtIn) {
                Text("Built-in designs stay as they are; customise one to change it.", color = TextSecondary, fontSize = 12.sp)
                Button(onClick = {
                    val copy = viewModel.saveInvoiceDesign(design.copy(name = "${design.name} (mine)"))
                    viewModel.selectInvoiceDesign(copy.id)
                }, colors = printerButtonColors(true)) { Text("Customise") }
            } else {
                DesignOptions(design) { viewModel.saveInvoiceDesign(it) }
                TextButton(onClick = {
                    viewModel.deleteInvoiceDesign(design.id)
                    viewModel.selectInvoiceDesign(InvoiceDesigns.CLASSIC.id)
                }) { Text("Delete this design") }
            }
            if (state.branches.isNotEmpty()) {
                Text("Branch designs", fontWeight = FontWeight.Bold)
                state.branches.forEach { b ->
                    Text(b.name, color = TextSecondary)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(b.invoiceDesignId.isBlank(), { viewModel.setBranchInvoiceDesign(b.id, "") }, label = { Text("Store design") })
                        all.forEach { d ->
                            FilterChip(b.invoiceDesignId == d.id, { viewModel.setBranchInvoiceDesign(b.id, d.id) }, label = { Text(d.name) })
                        }
                    }
                }
            }
        }
        Column(Modifier.width(320.dp).background(Color.White)) {
            preview?.let { Image(it, contentDescription = "Invoice preview", modifier = Modifier.width(320.dp)) }
        }
    }
}

/** The options of a custom design; each change is saved at once. */
@Composable
private fun DesignOptions(d: InvoiceDesign, save: (InvoiceDesign) -> Unit) {
    OutlinedTextField(d.name, { save(d.copy(name = it)) }, label = { Text("Design name") }, singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Text size", Modifier.width(110.dp), color = TextSecondary)
        Slider(d.textScale, { save(d.copy(textScale = it)) }, valueRange = 0.7f..1.4f, modifier = Modifier.width(260.dp))
    }
    Choice("Separators", listOf(InvoiceDesign.RULE_THICK, InvoiceDesign.RULE_THIN, InvoiceDesign.RULE_DASHED, InvoiceDesign.RULE_DOUBLE, InvoiceDesign.RULE_NONE), d.rule) { save(d.copy(rule = it)) }
    Choice("Order details", listOf(InvoiceDesign.META_BIG, InvoiceDesign.META_COMPACT, InvoiceDesign.META_CENTERED), d.metaStyle) { save(d.copy(metaStyle = it)) }
    Choice("Items", listOf(InvoiceDesign.ITEMS_COLUMNS, InvoiceDesign.ITEMS_STACKED, InvoiceDesign.ITEMS_COMPACT), d.itemStyle) { save(d.copy(itemStyle = it)) }
    Choice("Total", listOf(InvoiceDesign.TOTAL_BIG, InvoiceDesign.TOTAL_BOX, InvoiceDesign.TOTAL_LINE), d.totalStyle) { save(d.copy(totalStyle = it)) }
    listOf(
        "Logo" to d.showLogo, "Arabic name" to d.showArabicName, "Branch" to d.showBranch, "Phone" to d.showPhone,
        "Tax number" to d.showTaxId, "Arabic item names" to d.showItemArabic, "Footer" to d.showFooter, "Watermark" to d.watermark,
    ).forEach { (label, on) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.width(160.dp))
            Switch(on, { v ->
                save(
                    when (label) {
                        "Logo" -> d.copy(showLogo = v)
                        "Arabic name" -> d.copy(showArabicName = v)
                        "Branch" -> d.copy(showBranch = v)
                        "Phone" -> d.copy(showPhone = v)
                        "Tax number" -> d.copy(showTaxId = v)
                        "Arabic item names" -> d.copy(showItemArabic = v)
                        "Footer" -> d.copy(showFooter = v)
                        else -> d.copy(watermark = v)
                    },
                )
            })
        }
    }
}

@Composable
private fun Choice(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, Modifier.width(110.dp), color = TextSecondary)
        options.forEach { FilterChip(it == selected, { onSelect(it) }, label = { Text(it) }) }
    }
}

/** A short sample bill with this store's own header, in [design]. */
private fun sampleBill(s: PosUiState, design: InvoiceDesign): ReceiptInfo {
    val items = listOf(
        OrderItem(MenuItem("sample-1", "Karak Tea", "", 0.2, nameAr = "شاي كرك"), 2),
        OrderItem(MenuItem("sample-2", "Chicken Shawarma", "", 0.8, nameAr = "شاورما دجاج"), 1),
    )
    val subtotal = items.sumOf { it.totalPrice }
    val tax = subtotal * s.taxPercentage / 100.0
    return ReceiptInfo(
        orderId = "#ORD-000001", tableName = "5", items = items, subtotal = subtotal, taxAmount = tax,
        grandTotal = subtotal + tax, taxPercentage = s.taxPercentage, restaurantName = s.invoiceName,
        arabicName = s.invoiceNameAr, branchName = s.invoiceBranchLine, phone = s.invoicePhone, taxId = s.vatId,
        footerNote = s.receiptFooterNote, logoPath = s.invoiceLogoPath, design = design,
    )
}

/** Black dots on white, for the screen. */
private fun MonoImage.toBitmap(): ImageBitmap {
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) img.setRGB(x, y, if (dots[y * width + x]) 0 else 0xFFFFFF)
    return img.toComposeImageBitmap()
}
