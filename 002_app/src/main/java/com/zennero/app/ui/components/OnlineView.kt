/*
 * Seven view choices of the online orders list.
 */
package com.zennero.app.ui.components

internal enum class OnlineView { ALL, DELIVERY, PICKUP, OUT, DONE, TOTAL, CUSTOMERS }
