/*
 * Shows a preview of a customer receipt in a dialog and lets the user print it or close it.
 * InvoicePreviewDialog turns the cart, table and totals it is given into a ReceiptData value and
 * passes it to ReceiptView. ReceiptView lays the receipt out from top to bottom: the shop header,
 * the order and table line, the item rows, the discount and VAT rows, the total, and a closing
 * thank-you. Black bars drawn by ThickLine separate these sections. Every money amount goes
 * through omr.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.OrderItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.theme.PrimaryMaroon
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats an amount with exactly three decimals. Locale.US keeps a dot as the decimal separator
 * whatever the device locale is, so 1.5 becomes "OMR 1.500" and -0.25 becomes "OMR -0.250".
 */
private fun omr(v: Double) = "OMR %.3f".format(Locale.US, v)

@Composable
private fun ThickLine() {
    // Draws a full-width black bar 4dp tall with 8dp of space above and below it, used as the
    // section divider on the receipt.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 8.dp).height(4.dp).background(Color.Black),
    )
}

/** A label and its amount, such as the discount or the VAT above the TOTAL. */
@Composable
private fun AmountRow(label: String, amount: Double) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Text(omr(amount), color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

/**
 * Draws the receipt as black text on white so the preview looks like the paper bill. It reads
 * everything from data and does no arithmetic except the per-line totals.
 */
@Composable
fun ReceiptView(data: ReceiptData, modifier: Modifier = Modifier, logo: Painter? = null) {
    Column(
        modifier = modifier.background(Color.White).padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header lines are centred as blocks inside this column. The address has no textAlign,
        // so if it wraps, its lines stay start-aligned inside the centred block.
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {

            Text(
                data.nameAr,
                color = Color.Black,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 24.sp,
                textAlign = TextAlign.Center
            )
            Text(
                data.nameEn,
                color = Color.Black,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 28.sp,
                textAlign = TextAlign.Center
            )
            Text(
                data.address,
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp
            )
            // The "GSM " and "C.R " prefixes are added here. This is why the dialog strips those
            // same words from the inputs, so a prefix is not printed twice.
            Text(
                "GSM ${data.phone}",
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
            Text("C.R ${data.cr}", color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }

        ThickLine()

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            Text("Order ID: ${data.orderId}", color = Color.Black, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
            Text("Table ${data.table}", color = Color.Black, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
        }
        Text("Date: ${data.date}", color = Color.Black, fontSize = 15.sp)

        ThickLine()

        // Each item row gives the name all leftover width through weight, puts the quantity in a
        // fixed 56dp column, and shows quantity times unit price. For example, 3 items at 0.75
        // show "OMR 2.250".
        data.items.forEach { it ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    it.name,
                    modifier = Modifier.weight(1f),
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
                Text(
                    it.qty.toString(),
                    modifier = Modifier.width(56.dp),
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
                Text(
                    omr(it.qty * it.price),
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    textAlign = TextAlign.End
                )
            }
        }

        ThickLine()

        // As on the printed bill: a discount shows negated, and a 5.0 rate labels the tax "VAT 5%".
        if (data.discount > 0) AmountRow("Discount", -data.discount)
        // %.0f rounds half up, so a rate of 5.5 prints as " 6%". A rate of zero or below gives an
        // empty suffix and a plain "VAT" label. The VAT row appears only when the tax amount is
        // above zero, whatever the rate.
        val rateLabel = if (data.taxPercentage > 0) " %.0f%%".format(Locale.ENGLISH, data.taxPercentage) else ""
        if (data.tax > 0) AmountRow("VAT$rateLabel", data.tax)

        // The TOTAL row is always shown, even when the discount and VAT rows are hidden.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            Text("TOTAL", color = Color.Black, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp)
            Text(omr(data.total), color = Color.Black, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp)
        }

        Spacer(Modifier.height(20.dp))
        Text(
            "THANK YOU!",
            modifier = Modifier.fillMaxWidth(),
            color = Color.Black,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Builds the receipt data from the caller's order state and shows it in a dialog with Print and
 * Close actions.
 */
@Composable
fun InvoicePreviewDialog(
    restaurantName: String,
    arabicName: String? = "",
    branchName: String,
    contactPhone: String,
    vatId: String,
    orderId: String,
    selectedTable: RestaurantTable?,
    activeCart: List<OrderItem>,
    subtotal: Double,
    taxPercentage: Double,
    taxAmount: Double,
    discountAmount: Double,
    grandTotal: Double,
    onDismiss: () -> Unit,
    onPrintReceipt: () -> Unit
) {

    // The time is read each time this composable runs, because it is not remembered. The pattern
    // gives two-digit day and month, a four-digit year, and then hour and minute separated by " :
    // " with spaces. Locale.ENGLISH keeps the digits Western.
    val now = SimpleDateFormat("dd/MM/yyyy HH : mm", Locale.ENGLISH).format(Date())
    // Each cart line becomes one receipt item holding the menu item's name, the quantity ordered
    // and the unit price.
    val receiptItems = activeCart.map { ReceiptItem(it.menuItem.name, it.quantity, it.menuItem.price) }

    // A null arabicName or a null table becomes an empty string. replace removes every "GSM" or
    // "C.R" anywhere in the input, not just at the start, and trim then drops the spaces left
    // behind; for example, "GSM 1234" becomes "1234".
    val data = ReceiptData(
        nameAr = arabicName.orEmpty(),
        nameEn = restaurantName,
        address = branchName,
        phone = contactPhone.replace("GSM", "").trim(),
        cr = vatId.replace("C.R", "").trim(),
        orderId = orderId,
        table = selectedTable?.number?.toString() ?: "",

        date = now,
        items = receiptItems,
        discount = discountAmount,
        taxPercentage = taxPercentage,
        tax = taxAmount,
        grandTotal = grandTotal,
    )

    // Print calls onPrintReceipt first and then onDismiss, so the print callback runs before the
    // dialog is asked to close. Close and a tap outside only dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onPrintReceipt()
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
            ) {
                Text("Print")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = {},
        text = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(480.dp)
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(8.dp))
                    .touchVerticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart
            ) {
                // The receipt is drawn inside a fixed 480dp-tall white box with rounded, bordered
                // edges, using the same ReceiptView the rest of the app can place elsewhere.
                ReceiptView(data = data)
            }
        }
    )
}
