/*
 * Round-trips customers with ledger entries through CustomerCodec and checks the balance they
 * give. It also checks that malformed JSON decodes to nothing, without throwing.
 */
package com.zennero.app.data

import kotlin.test.Test
import kotlin.test.assertEquals

class CustomerCodecTest {
    @Test
    fun `ledger survives the codec and gives the balance`() {
        val c = Customer(
            "c1", "Nasser", "96812345678",
            listOf(
                CustomerEntry("e1", CustomerEntry.KIND_DUE, 10.1, 100, orderId = "o1"),
                CustomerEntry("e2", CustomerEntry.KIND_PAID, 3.05, 200, method = "Cash", by = "Ali"),
            ),
        )
        val back = CustomerCodec.decode(CustomerCodec.encode(listOf(c, Customer("c2", "Mona", ""))))
        assertEquals(listOf(c, Customer("c2", "Mona", "")), back)
        // 10.1 due minus 3.05 paid is expected to give 7.05.
        assertEquals(7.05, back[0].balance)
    }

    @Test
    fun `bad input gives no customers and entries without id get one`() {
        // A customer without an id is dropped.
        assertEquals(emptyList(), CustomerCodec.decode("[{\"name\":\"no id\"}]"))
        assertEquals(emptyList(), CustomerCodec.decode("not json"))
        val e = CustomerCodec.decode("[{\"id\":\"c\",\"entries\":[{\"amount\":2}]}]")[0].entries[0]
        // An entry with no id or kind is expected to get "e0" and the due kind.
        assertEquals("e0" to CustomerEntry.KIND_DUE, e.id to e.kind)
    }
}
