/*
 * Appends ".x" to a subnet string, so "192.168.1" becomes "192.168.1.x".
 */
package com.zennero.app.ui.screens

internal val SubnetSuffixTransform = { it: String -> "$it.x" }
