package com.zennero.app.viewmodel

import com.zennero.app.model.KotMark
import com.zennero.app.model.OrderItem
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import com.zennero.app.model.kotPrinterWants

/**
 * Bills and kitchen tickets of the till, sent to the printers set up in Settings: the bill to the
 * printers marked "Prints Cash Bill" (else the first printer), each kitchen ticket to the printers
 * whose categories take its lines. Blocking: call off the UI thread.
 */
internal object BillPrinting {

    /** The printers that print the cash bill and open the drawer. */
    fun cashPrinters(s: PosUiState): List<PrinterConfig> =
        s.printersList.filter { it.isMainCashPrinter }.ifEmpty { s.printersList.take(1) }

    /** The receipt of the state's current bill. */
    fun receiptOf(
        s: PosUiState,
        orderId: String,
        unpaid: Boolean,
        paymentLines: List<Pair<String, String>> = emptyList(),
    ): ReceiptInfo {
        val customer = s.customers.firstOrNull { it.id == s.selectedCustomerId }
        return ReceiptInfo(
            orderId = orderId, tableName = s.selectedTable?.name.orEmpty(), items = s.activeCart,
            subtotal = s.subtotal, taxAmount = s.taxAmount, discountAmount = s.calculatedDiscount,
            grandTotal = s.grandTotal, taxPercentage = s.taxPercentage,
            restaurantName = s.invoiceName, arabicName = s.invoiceNameAr, branchName = s.invoiceBranchLine,
            phone = s.invoicePhone, taxId = s.vatId, footerNote = s.receiptFooterNote, logoPath = s.invoiceLogoPath,
            carNumber = if (s.isCarDelivery) s.carNumber else "", carMobile = if (s.isCarDelivery) s.carMobile else "",
            customerName = customer?.name.orEmpty(), customerPhone = customer?.phone.orEmpty(),
            servedBy = s.activeStaff.name, design = s.activeInvoiceDesign, unpaid = unpaid,
            paymentLines = paymentLines, orderNo = s.ordersList.firstOrNull { it.id == orderId }?.orderNo.orEmpty(),
        )
    }

    /** Prints [info] as a bill on each of [printers]; the number that took it. */
    fun printBill(printers: List<PrinterConfig>, info: ReceiptInfo): Int = printers.count { p ->
        if (p.printMode == "Text") {
            PrinterUtils.sendPrintData(
                p.address,
                PrinterUtils.generateInvoiceText(
                    info.printedOrderNo, info.printedTable, info.items, info.subtotal, info.taxAmount,
                    info.discountAmount, info.grandTotal, info.restaurantName, info.arabicName,
                    info.branchName, info.phone, info.taxId, info.footerNote, info.taxPercentage, p.paperWidth,
                ),
            )
        } else {
            send(p) { ReceiptLayout.drawInvoice(it, info) }
        }
    }

    /**
     * Prints the kitchen ticket of [info]'s lines, each printer getting the lines of its categories;
     * [sentReturns] (lowercased name to units) are the returns an earlier ticket of the order carried.
     */
    fun printKot(s: PosUiState, info: ReceiptInfo, sentReturns: Map<String, Int> = emptyMap()): Int = s.printersList.count { p ->
        val lines = info.items.filter { kotPrinterWants(p, s.printersList, categoryOf(s, it), it.menuItem.subCategory) }
        if (lines.isEmpty()) return@count false
        val kot = info.copy(items = lines, grandTotal = 0.0, kotLines = info.kotLines?.filter { kotPrinterWants(p, s.printersList, categoryOf(s, it.first), it.first.menuItem.subCategory) })
        if (p.printMode == "Text") {
            // An updated order's text ticket has no marks: it carries only the new lines and the returns not sent before.
            val text = kot.kotLines?.mapNotNull { (item, mark) ->
                when (mark) {
                    KotMark.NEW -> item
                    KotMark.CANCELLED -> (item.quantity + (sentReturns[item.menuItem.name.lowercase()] ?: 0)).takeIf { it < 0 }?.let { item.copy(quantity = it) }
                    KotMark.NORMAL -> null
                }
            } ?: lines
            text.isNotEmpty() && PrinterUtils.sendPrintData(
                p.address,
                PrinterUtils.generateKotText(kot.printedOrderNo, kot.printedTable, p.assignedStation, text, p.paperWidth),
            )
        } else {
            send(p) { ReceiptLayout.drawKot(it, kot) }
        }
    }

    private fun categoryOf(s: PosUiState, item: OrderItem): String? =
        (s.rawCategories + s.categories).firstOrNull { it.id == item.menuItem.categoryId }?.name

    internal fun send(p: PrinterConfig, layout: (com.zennero.app.model.ReceiptCanvas) -> Float): Boolean {
        val image = ReceiptRenderer.render(p.dotsWidth, layout) ?: return false
        return PrinterUtils.sendRasterPrintData(p.address, image)
    }
}
