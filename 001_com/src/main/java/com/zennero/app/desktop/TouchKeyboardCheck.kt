package com.zennero.app.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Looks for a touch screen off the UI thread. */
internal suspend fun touchKeyboardCheck(): Boolean = withContext(Dispatchers.IO) { hasTouchScreen() }
