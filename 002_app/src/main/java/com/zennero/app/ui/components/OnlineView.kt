/*
 * Seven private view choices, visible only within this file.
 */
package com.zennero.app.ui.components

private enum class OnlineView { ALL, DELIVERY, PICKUP, OUT, DONE, TOTAL, CUSTOMERS }
