/*
 * Runs the given suspend job and returns its text unchanged.
 */
package com.zennero.app.ui.components

suspend fun telegramRunTask(job: suspend () -> String): String =
    job()
