/*
 * Callback that takes two Int arguments and does nothing with them.
 */
package com.zennero.app.ui.screens

internal val NoOpStatusCallback = { _: Int, _: Int -> }
