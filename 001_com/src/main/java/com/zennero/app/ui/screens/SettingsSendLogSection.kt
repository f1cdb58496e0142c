package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.zennero.app.ui.components.SendLogCard

/** Sent reports: every report and order picture sent by Telegram or e-mail, and whether it arrived. */
@Composable
internal fun ColumnScope.SendLogSection() = SendLogCard()
