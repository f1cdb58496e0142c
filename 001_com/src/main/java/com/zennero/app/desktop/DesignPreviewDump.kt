/*
 * Command-line program that renders sample receipts to PNG files. The first argument is the output
 * folder, defaulting to "invoice-previews", and an optional second argument is a logo path. For
 * each built-in design it renders a paid and an unpaid invoice. It then renders several customer
 * and order-type scenarios on the first design, and finally the KOT in English and in Arabic.
 * Every render at width 576 yields a dot grid, which is copied pixel by pixel into a
 * black-on-white image. A render that returns null writes no file.
 */
package com.zennero.app.desktop

import com.zennero.app.model.InvoiceDesigns
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItem
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer

import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

/**
 * Writes PNG previews of every built-in invoice design, of several order
 * scenarios and of the KOT layout into the given folder.
 */
fun main(args: Array<String>) {
    val out = File(args.firstOrNull() ?: "invoice-previews")
    out.mkdirs()
    // Three items with English and Arabic names, different quantities and a three-decimal price,
    // which exercises name wrapping and price formatting.
    val items = listOf(
        OrderItem(MenuItem("1", "Chicken Tikka Plate", "c", 3.5, nameAr = "تكا دجاج"), 2),
        OrderItem(
            MenuItem("2", "Oasis Family Grill Big", "c", 13.5,
                nameAr = "شواية الواحة العائلية كبيرة"),
            1,
        ),
        OrderItem(MenuItem("3", "Fresh Lime", "c", 0.800, nameAr = "ليمون طازج"), 3),
    )
    val subtotal = items.sumOf { it.totalPrice }
    for (design in InvoiceDesigns.builtIns) {
        val info = ReceiptInfo(
            orderId = "#ORD-261011-120000",
            tableName = "Table 3",
            items = items,
            subtotal = subtotal,
            taxAmount = subtotal * 0.05,
            grandTotal = subtotal * 1.05,
            taxPercentage = 5.0,
            restaurantName = "OASIS GRILL HOUSE",
            arabicName = "مطعم ومقهى الواحة",
            branchName = "downtown",
            phone = "90000000",
            taxId = "1234567",
            footerNote = "Thank you for dining with us! Visit again.",
            logoPath = args.getOrNull(1),
            orderNo = "12",
            design = design,
        )
        // A null render skips this design completely, including its unpaid variant.
        val r = ReceiptRenderer.render(576) { canvas -> ReceiptLayout.drawInvoice(canvas, info) } ?: continue
        val image = BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until r.height) {
            for (x in 0 until r.width) {
                // Dots are row-major, at index y × width + x. A true dot becomes a black pixel and
                // a false dot a white one.
                image.setRGB(x, y, if (r.dots[y * r.width + x]) 0x000000 else 0xFFFFFF)
            }
        }
        // File names use the design id, so two designs sharing an id would overwrite each other's
        // preview.
        ImageIO.write(image, "png", File(out, "invoice-${design.id}.png"))
        // Only the unpaid flag differs from the paid invoice.
        val unpaidInfo = info.copy(unpaid = true)
        ReceiptRenderer.render(576) { canvas -> ReceiptLayout.drawInvoice(canvas, unpaidInfo) }?.let { r ->
            val image = BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until r.height) {
                for (x in 0 until r.width) {
                    image.setRGB(x, y, if (r.dots[y * r.width + x]) 0x000000 else 0xFFFFFF)
                }
            }
            ImageIO.write(image, "png", File(out, "invoice-${design.id}-unpaid.png"))
        }
    }

    // Invoices for different order types and customer details, including a
    // long customer name and an Arabic receipt.
    val base = ReceiptInfo(
        orderId = "#ORD-261011-120000",
        tableName = "Table 3",
        items = items,
        subtotal = subtotal,
        grandTotal = subtotal,
        restaurantName = "OASIS GRILL HOUSE",
        arabicName = "مطعم ومقهى الواحة",
        branchName = "downtown",
        phone = "90000000",
        orderNo = "12",
        design = InvoiceDesigns.builtIns.first(),
    )
    // The base has no tax, so its grand total equals the subtotal. mapOf keeps insertion order,
    // and each key becomes part of a file name.
    val scenarios = mapOf(
        "table-customer" to base.copy(
            customerName = "Ahmed Al Balushi",
            customerPhone = "96812345678",
        ),
        "takeaway-walkin" to base.copy(tableName = "Takeaway"),
        "takeaway-phone-only" to base.copy(tableName = "Takeaway", customerPhone = "96898765432"),
        "car-customer" to base.copy(
            tableName = "Car Delivery",
            carNumber = "12345 AB",
            carMobile = "96811112222",
            customerName = "Sara",
            customerPhone = "96833334444",
        ),
        "arabic-customer" to base.copy(
            customerName = "Ahmed",
            customerPhone = "96812345678",
            arabic = true,
        ),
    )
    for ((name, info) in scenarios) {
        ReceiptRenderer.render(576) { canvas -> ReceiptLayout.drawInvoice(canvas, info) }
            ?.let { r ->
                val image = BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB)
                for (y in 0 until r.height) {
                    for (x in 0 until r.width) {
                        image.setRGB(x, y, if (r.dots[y * r.width + x]) 0x000000 else 0xFFFFFF)
                    }
                }
                ImageIO.write(image, "png", File(out, "scenario-$name.png"))
            }
    }

    // KOT preview, once in English and once in Arabic.
    for (arabic in listOf(false, true)) {
        // Omits totals and design and relies on the ReceiptInfo defaults for them.
        val kot = ReceiptInfo(
            orderId = "#ORD-261011-120000",
            tableName = "Takeaway",
            items = items,
            orderNo = "12",
            arabic = arabic,
        )
        ReceiptRenderer.render(576) { canvas -> ReceiptLayout.drawKot(canvas, kot) }?.let { r ->
            val image = BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until r.height) {
                for (x in 0 until r.width) {
                    image.setRGB(x, y, if (r.dots[y * r.width + x]) 0x000000 else 0xFFFFFF)
                }
            }
            // The arabic flag chooses the file name, so both KOT variants are kept.
            ImageIO.write(image, "png", File(out, if (arabic) "kot-arabic.png" else "kot-english.png"))
        }
    }
    // Prints the absolute path, so the folder can be found even when the default relative name was
    // used.
    println("Wrote previews to ${out.absolutePath}")
}
