/*
 * Process-wide shared state: a volatile three-number array and an ID set.
 */
package com.zennero.app.viewmodel

internal object CashSnapState { @Volatile var snap: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0); val logIds = java.util.HashSet<String>() }
