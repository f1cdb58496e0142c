/*
 * Three date modes for order lists: ALL, TODAY and RANGE.
 */
package com.zennero.app.ui.screens

enum class OrderDateMode {
    ALL,
    TODAY,
    RANGE,
}
