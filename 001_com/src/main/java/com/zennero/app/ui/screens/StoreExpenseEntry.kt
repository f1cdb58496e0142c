/*
 * One expense record; StoreExpenseStore writes each field as a JSON key.
 */
package com.zennero.app.ui.screens

data class StoreExpenseEntry(
    val id: String,
    val title: String,
    val amount: Double,
    val billRef: String,
    val date: String
)
