/*
 * Looks up fixed Arabic counterparts for English receipt labels and table names, returning the
 * input unchanged whenever no entry matches, so unmapped text still prints as given.
 */
package com.zennero.app.model

object ReceiptText {
    private val words = mapOf(
        "Kitchen KOT" to "طلب المطبخ",
        "Order ID" to "رقم الطلب",
        "Date" to "التاريخ",
        "pcs" to "قطعة",
        "TOTAL" to "المجموع",
        "Subtotal" to "المجموع الفرعي",
        "Discount" to "الخصم",
        "VAT" to "الضريبة",
        "Car No" to "رقم السيارة",
        "By" to "بواسطة",
        "Mobile" to "الجوال",
        "Customer" to "العميل",
        "Phone" to "الهاتف",
        "Note" to "ملاحظة",
        "RETURN" to "مرتجع",
        "CANCELLED" to "ملغي",
        "NEW" to "جديد",
        "ORDER UPDATED" to "تم تحديث الطلب"
    )

    /**
     * Lookup is exact and case-sensitive, so "Total" misses the "TOTAL" key and comes back as
     * "Total".
     */
    fun ar(key: String): String = words[key] ?: key

    fun table(name: String): String = when (name) {
        "Takeaway" -> "سفري"
        "Car Delivery" -> "توصيل للسيارة"
        else -> name
    }
}
