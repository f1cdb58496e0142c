/*
 * Renders sample invoices and kitchen tickets through ReceiptRenderer and ReceiptLayout and writes
 * each one as a PNG into an output folder. The folder comes from the first argument, and the
 * optional second argument is passed through as the logo. Each render yields a width, a height and
 * a flat dot array, and the same loop turns that into black-and-white pixels. The program walks
 * every built-in design in paid and unpaid form, then five customer scenarios on the first design,
 * then the kitchen ticket in English and Arabic.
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

/** Dumps the built-in invoice designs to PNG for visual review. */
fun main(args: Array<String>) {
    // mkdirs also creates missing parent folders, and its result is ignored, so an existing folder
    // is reused as is.
    val out = File(args.firstOrNull() ?: "invoice-previews").apply { mkdirs() }
    // These items are shared by every preview; their quantities of 2, 1 and 3 exercise multi-unit
    // lines.
    val items = listOf(
        OrderItem(MenuItem("1", "Chicken Tikka Plate", "c", 3.500, nameAr = "تكا دجاج"), 2),
        OrderItem(MenuItem("2", "Oasis Family Grill Big", "c", 13.500, nameAr = "شواية الواحة العائلية كبيرة"), 1),
        OrderItem(MenuItem("3", "Fresh Lime", "c", 0.800, nameAr = "ليمون طازج"), 3),
    )
    val subtotal = items.sumOf { it.totalPrice }
    for (d in InvoiceDesigns.builtIns) {
        // Total is subtotal times 1.05 and tax is subtotal times 0.05, so the total equals
        // subtotal plus tax at the 5.0 rate given here.
        val info = ReceiptInfo(
            orderId = "#ORD-261011-120000",
            orderType = "Table 3",
            items = items,
            subtotal = subtotal,
            total = subtotal * 1.05,
            logo = args.getOrNull(1),
            taxNumber = "1234567",
            businessName = "OASIS GRILL",
            businessNameAr = "مطعم ومقهى الواحة",
            shopName = "sample town",
            phone = "90000000",
            footer = "Thank you for dining with us! Visit again.",
            tax = subtotal * 0.05,
            taxRate = 5.0,
            tableName = "12",
            design = d,
        )
        // A null render skips the whole design through continue, so its unpaid variant is skipped
        // too.
        val rendered = ReceiptRenderer.render(576) { ReceiptLayout.drawInvoice(it, info) } ?: continue
        val img = BufferedImage(rendered.width, rendered.height, BufferedImage.TYPE_INT_RGB)
        // The dots are indexed row-major as y * width + x; a set dot becomes black and a clear dot
        // becomes white, with no alpha because the image is TYPE_INT_RGB.
        for (y in 0 until rendered.height) for (x in 0 until rendered.width)
            img.setRGB(x, y, if (rendered.dots[y * rendered.width + x]) 0x000000 else 0xFFFFFF)
        // The design id in the file name gives each design its own file.
        ImageIO.write(img, "png", File(out, "invoice-${d.id}.png"))
        // Unpaid (payment-due) variant for this design.
        val unpaid = ReceiptRenderer.render(576) {
            // copy keeps every other field, so this preview differs from the paid one only in the
            // unpaid flag.
            ReceiptLayout.drawInvoice(it, info.copy(unpaid = true))
        } ?: continue
        val ui = BufferedImage(unpaid.width, unpaid.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until unpaid.height) for (x in 0 until unpaid.width)
            ui.setRGB(x, y, if (unpaid.dots[y * unpaid.width + x]) 0x000000 else 0xFFFFFF)
        ImageIO.write(ui, "png", File(out, "invoice-${d.id}-unpaid.png"))
    }
    // Scenario previews (default design) for phone/car/walk-in/takeaway/arabic.
    val base = ReceiptInfo(
        orderId = "#ORD-261011-120000", orderType = "Table 3", items = items, subtotal = subtotal,
        total = subtotal, businessName = "OASIS GRILL",
        businessNameAr = "مطعم ومقهى الواحة", shopName = "sample town", phone = "90000000",
        tableName = "12", design = InvoiceDesigns.builtIns.first(),
    )
    // The base total equals the subtotal with no tax. mapOf keeps insertion order, so the files
    // are written in the order listed.
    val scenarios = mapOf(
        "table-customer" to base.copy(customerName = "Ahmed Al Balushi", customerPhone = "96812345678"),
        "takeaway-walkin" to base.copy(orderType = "Takeaway"),
        "takeaway-phone-only" to base.copy(orderType = "Takeaway", customerPhone = "96898765432"),
        "car-customer" to base.copy(orderType = "Car Delivery", carNumber = "12345 AB",
            carPhone = "96811112222", customerName = "Sara",
            customerPhone = "96833334444"),
        "arabic-customer" to base.copy(customerName = "Ahmed", customerPhone = "96812345678",
            arabic = true),
    )
    for ((name, sc) in scenarios) {
        val rendered = ReceiptRenderer.render(576) { ReceiptLayout.drawInvoice(it, sc) } ?: continue
        val img = BufferedImage(rendered.width, rendered.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until rendered.height) for (x in 0 until rendered.width)
            img.setRGB(x, y, if (rendered.dots[y * rendered.width + x]) 0x000000 else 0xFFFFFF)
        ImageIO.write(img, "png", File(out, "scenario-$name.png"))
    }
    // Kitchen order ticket, English and Arabic.
    for (ar in listOf(false, true)) {
        // The ticket sets only id, type, items, table and language, and every other field keeps
        // its default.
        val k = ReceiptInfo(orderId = "#ORD-261011-120000", orderType = "Takeaway",
            items = items, tableName = "12",
            arabic = ar)
        val rendered = ReceiptRenderer.render(576) { ReceiptLayout.drawKot(it, k) } ?: continue
        val img = BufferedImage(rendered.width, rendered.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until rendered.height) for (x in 0 until rendered.width)
            img.setRGB(x, y, if (rendered.dots[y * rendered.width + x]) 0x000000 else 0xFFFFFF)
        ImageIO.write(img, "png", File(out, if (ar) "kot-arabic.png" else "kot-english.png"))
    }
    // The absolute path is printed because the default folder name is relative to the working
    // directory.
    println("Wrote previews to ${out.absolutePath}")
}
