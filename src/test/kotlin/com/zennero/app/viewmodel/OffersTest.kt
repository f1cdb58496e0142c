/*
 * Drives offers, item discounts and delivery jobs through PosViewModel using its default data
 * home. waitFor polls every 50 ms for up to 15 seconds and fails with a label; it is used where
 * the view model works on another thread. The poster tests write PNGs under the user home and read
 * them back, one of them decoding the QR code with ZXing. The campaign test swaps
 * PlatformHooks.shareFile for a recorder and restores it in finally. The delivery test moves a
 * table request through sending, delivery, cancelling and deleting, reading both deliveryJobs and
 * onlineOrders.
 */
package com.zennero.app.viewmodel

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.zennero.app.data.Customer
import com.zennero.app.data.ItemDiscount
import com.zennero.app.data.Offer
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.TableRequest
import com.zennero.app.data.TableRequestItem
import com.zennero.app.model.MenuItem
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.Collections
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** Offers, their campaign, item discounts and delivery drivers through PosViewModel. */
class OffersTest {
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            // When the deadline passes, check throws IllegalStateException with the label.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * getRGB with a null target fills a new width*height ARGB array row by row; it is turned into
     * a list so two images compare by value.
     */
    private fun pixels(f: File) = ImageIO.read(f).let { it.getRGB(0, 0, it.width, it.height, null, 0, it.width).toList() }

    @Test
    fun `an offer's poster is written as a PNG that shows its title`() {
        val vm = PosViewModel()
        val offer = Offer(vm.newOfferId(), "Family Lunch", items = "Rice\nSalad", oldPrice = 5.0, price = 3.9, palette = 2)
        vm.saveOffer(offer)
        assertEquals(offer, vm.uiState.value.offers.single { it.id == offer.id })
        // Nothing here creates the directory, so renderOfferPoster must create it; the nanoTime
        // suffix keeps runs apart, and the directory is removed at the end.
        val dir = File(System.getProperty("user.home"), "poster-${System.nanoTime()}")
        val titled = File(dir, "titled.png")
        val untitled = File(dir, "untitled.png")
        assertTrue(vm.renderOfferPoster(offer, titled))
        // Only the title differs between the two posters, so different pixel lists show that the
        // title is drawn.
        assertTrue(vm.renderOfferPoster(offer.copy(title = ""), untitled))
        assertEquals(1080, ImageIO.read(titled).width)
        assertNotEquals(pixels(untitled), pixels(titled))
        vm.deleteOffer(offer.id)
        assertTrue(vm.uiState.value.offers.none { it.id == offer.id })
        dir.deleteRecursively()
    }

    @Test
    fun `a new store's offer poster carries its QR id in the order link`() {
        val vm = PosViewModel()
        // Blanking qrId makes the store look new, so rendering must give it an id.
        vm._uiState.update { it.copy(qrId = "") }
        val file = File(System.getProperty("user.home"), "qr-${System.nanoTime()}.png")
        assertTrue(vm.renderOfferPoster(Offer(vm.newOfferId(), "Tea", price = 1.0), file))
        val img = ImageIO.read(file)
        val source = RGBLuminanceSource(img.width, img.height, img.getRGB(0, 0, img.width, img.height, null, 0, img.width))
        // The text of the first QR code found is taken; TRY_HARDER makes the decoder search more
        // thoroughly.
        val link = QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).first().text
        assertEquals(20, vm.uiState.value.qrId.length)
        // The assigned 20-character id appears in the link as the q parameter, followed by another
        // parameter.
        assertTrue("?q=${vm.uiState.value.qrId}&" in link, link)
        file.delete()
    }

    @Test
    fun `the campaign sends to customers with phones, numbers given the country code`() {
        val vm = PosViewModel()
        // A synchronized list is used because the recorder may be called from the campaign's own
        // thread.
        val sent = Collections.synchronizedList(mutableListOf<Pair<String, String>>())
        val before = PlatformHooks.shareFile
        // The recorder logs the phone and caption and reports success only if the poster file
        // exists.
        PlatformHooks.shareFile = { phone, file, caption -> sent += phone to caption; file.isFile }
        try {
            val offer = Offer(vm.newOfferId(), "Tea Time", price = 1.0, message = "Tea for two")
            // Expected numbers: "9123 4567" gets 968 in front to give 96891234567; "+971 50 123
            // 4567" loses the plus and spaces; "0096891112222" loses the leading 00; "968 9333
            // 4444" only loses spaces; the empty phone is skipped, so the total is 4.
            val customers = listOf(
                Customer("c1", "Sara", "9123 4567"),
                Customer("c2", "Omar", "+971 50 123 4567"),
                Customer("c3", "Nobody", ""),
                Customer("c4", "Lina", "0096891112222"),
                Customer("c5", "Adil", "968 9333 4444"),
            )
            vm.sendOfferToCustomers(offer, customers)
            // sendOfferToCustomers returns before the sends finish, so the test waits for running
            // to turn false.
            waitFor("the campaign") { !vm.offerSend.value.running }
            assertEquals(listOf("96891234567", "971501234567", "96891112222", "96893334444"), sent.map { it.first })
            // Each caption starts with the offer message on its own line and contains o= followed
            // by the offer id.
            assertTrue(sent.all { it.second.startsWith("Tea for two\n") && "o=${offer.id}" in it.second })
            assertEquals(PosViewModel.OfferSendProgress(total = 4, sent = 4), vm.offerSend.value)
            vm.clearOfferSend()
            assertEquals(0, vm.offerSend.value.total)
        } finally {
            PlatformHooks.shareFile = before
        }
    }

    @Test
    fun `an item discount lowers the item's price in its period and not after`() {
        val vm = PosViewModel()
        // A nanoTime id keeps discounts left in the shared store by earlier runs from matching
        // this item.
        val item = MenuItem("disc-${System.nanoTime()}", "Mint Lemonade", "drinks", 4.0)
        val ends = System.currentTimeMillis() + 60_000
        // 25 percent off a price of 4.0 gives 3.0 until ends.
        vm.addItemDiscounts(listOf(item.id), 25.0, ends)
        val s = vm.uiState.value
        assertEquals(3.0, s.discountedPrice(item), 1e-9)
        // A size variant, the base id plus SIZE_SEPARATOR and a size, gets the base item's
        // discount, and the end instant itself still counts.
        assertEquals(3.0, s.discountedPrice(item.copy(id = item.id + MenuItem.SIZE_SEPARATOR + "Large"), ends), 1e-9)
        // One millisecond after the end, the full 4.0 applies again.
        assertEquals(4.0, s.discountedPrice(item, ends + 1), 1e-9)
        // A new discount on the item replaces the old one.
        vm.addItemDiscounts(listOf(item.id), 50.0, 0L)
        assertEquals(1, vm.uiState.value.itemDiscounts.count { it.itemId == item.id })
        assertEquals(2.0, vm.uiState.value.discountedPrice(item, Long.MAX_VALUE), 1e-9)
        vm.removeItemDiscount(vm.uiState.value.itemDiscounts.single { it.itemId == item.id }.id)
        assertEquals(4.0, vm.uiState.value.discountedPrice(item), 1e-9)
    }

    @Test
    fun `a discount is live up to its end, forever without one, never at zero percent`() {
        // activeAt counts the end instant as live, treats endsAt 0 as never ending, and is false
        // at zero percent at any time.
        assertTrue(ItemDiscount("a", "i", "x", 10.0, endsAt = 1_000).activeAt(1_000))
        assertFalse(ItemDiscount("a", "i", "x", 10.0, endsAt = 1_000).activeAt(1_001))
        assertTrue(ItemDiscount("a", "i", "x", 10.0, endsAt = 0).activeAt(Long.MAX_VALUE))
        assertFalse(ItemDiscount("a", "i", "x", 0.0).activeAt(0))
    }

    @Test
    fun `a driver's job goes from sent to delivered, and a cancelled one takes the order back`() {
        val vm = PosViewModel()
        vm.addDeliveryMan("Driver ${System.nanoTime()}", "9555 6666", 1.5)
        // last() takes the driver just added, because the nanoTime name makes it new.
        val man = vm.uiState.value.deliveryMen.last()
        // Each request has one offer line of 2 at 3.5 and status "new"; only the id changes
        // between calls.
        fun request(id: String) = TableRequest(
            id, "order", "offer", "Offer order", listOf(TableRequestItem("offer:o1", "Lunch", 2, 3.5)), "", System.currentTimeMillis(),
            "new", offerId = "o1", customerName = "Sara", customerPhone = "96890000000", customerLocation = "https://maps.test/x Street 1",
        )
        val first = request("r${System.nanoTime()}")
        // Replacing tableRequests with this one request keeps other pending requests out of the
        // check.
        vm._uiState.update { it.copy(tableRequests = listOf(first)) }
        vm.shareOfferOrderToDelivery(first, man)
        assertTrue(vm.uiState.value.tableRequests.isEmpty())
        val job = vm.uiState.value.deliveryJobs.single { it.id == first.id }
        // The job takes the request's id, and its amount is 2 x 3.5 = 7.0.
        assertEquals(man.id to 7.0, job.manId to job.amount)
        assertFalse(job.delivered)
        assertTrue(vm.onlineOrders.value.first().isWithCourier)

        vm.markDelivered(job.id)
        assertTrue(vm.uiState.value.deliveryJobs.single { it.id == job.id }.delivered)
        assertTrue(vm.onlineOrders.value.single { it.id == first.id }.isDelivered)
        // Sending an already delivered request again does not reset its job.
        vm.shareOfferOrderToDelivery(first, man) // sent again: the delivered job stays
        assertTrue(vm.uiState.value.deliveryJobs.single { it.id == job.id }.delivered)

        val second = request("r${System.nanoTime()}")
        vm.shareOfferOrderToDelivery(second, man)
        vm.cancelDeliveryJob(vm.uiState.value.deliveryJobs.single { it.id == second.id })
        assertTrue(vm.uiState.value.deliveryJobs.none { it.id == second.id })
        val back = vm.onlineOrders.value.single { it.id == second.id }
        // Cancelling clears the online order's courier id and out time, so it is no longer with a
        // courier.
        assertEquals("" to 0L, back.courierId to back.outAt)
        vm.deleteDeliveryJob(job.id)
        // Deleting the delivered job leaves this driver with no jobs.
        assertTrue(vm.uiState.value.deliveryJobs.none { it.manId == man.id })
    }
}
