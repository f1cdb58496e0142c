/*
 * Checks that Plans builds a sorted list of packages and finds the newest payment request from
 * JSON.
 */
package com.zennero.app.data

import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PlansTest {
    @Test
    fun `packages drop inactive and nameless ones and sort by order`() {
        // p3 is marked inactive and p4 has no name, so only p1 and p2 should remain.
        val json = JSONObject(
            """{"p1":{"name":"Yearly","price":120,"length":12,"order":2,"features":"A\n\nB"},
               "p2":{"name":"Trial","price":0,"unit":"days","length":0,"order":1},
               "p3":{"name":"Old","active":false},"p4":{"price":5}}""",
        )
        // Destructuring depends on the sort, with order 1 before order 2.
        val (trial, yearly) = Plans.parsePackages(json)
        assertEquals(listOf("p2", "p1"), listOf(trial.id, yearly.id))
        // A length of 0 in days is expected to read "1 day", and 12 with no unit "1 year".
        assertEquals("1 day" to "1 year", trial.lengthText to yearly.lengthText)
        // The blank line between features is dropped.
        assertEquals(listOf("A", "B"), yearly.features)
        // With no currency the price shows three decimals and OMR.
        assertEquals("120.000 OMR", yearly.priceText)
    }

    @Test
    fun `latest payment request is the newest and shows its amount`() {
        val json = JSONObject(
            """{"r1":{"packageName":"A","price":2.5,"createdAt":10},
               "r2":{"packageName":"B","price":12,"currency":"USD","createdAt":20,"status":""}}""",
        )
        // r2 has the larger createdAt, and its empty status is expected to read "pending".
        val r = Plans.latestRequest(json)!!
        assertEquals(listOf("r2", "12.000 USD", "pending"), listOf(r.id, r.amountText, r.status))
        assertNull(Plans.latestRequest(null))
    }
}
