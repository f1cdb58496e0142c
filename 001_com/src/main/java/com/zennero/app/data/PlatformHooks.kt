package com.zennero.app.data

import androidx.compose.runtime.mutableStateOf
import com.zennero.app.model.MonoImage

/**
 * Function hooks that let the shared code use platform features. A hook that the platform
 * does not provide stays null.
 */
object PlatformHooks {
    @Volatile var openUrl: ((String) -> Boolean)? = null
    /** Opens a local file with the OS default viewer. */
    @Volatile var openFile: ((java.io.File) -> Boolean)? = null
    @Volatile var shareFile: ((String, java.io.File, String) -> Boolean)? = null
    @Volatile var printViaApp: ((MonoImage, String) -> Boolean)? = null
    /**
     * The picked file goes to the callback instead of being returned.
     */
    @Volatile var pickFile: ((String, (java.io.File) -> Unit) -> Unit)? = null
    /** Installs an update file. Returns null once the installer started, else an error message. */
    @Volatile var installUpdate: ((java.io.File) -> String?)? = null
    /** True on a store build. */
    @Volatile var storeBuild: Boolean = false
    /** Plays a bell sound. */
    @Volatile var playBell: ((String) -> Unit)? = null
    /** Order-alert notification. */
    @Volatile var notifyOrder: ((String, String) -> Unit)? = null
    /** Text-to-speech. */
    @Volatile var speak: ((String, String) -> Unit)? = null
    /** Whether text-to-speech is available. */
    @Volatile var canSpeak: ((String) -> Boolean)? = null
    /** Shows a system notification. */
    @Volatile var notify: ((String, String) -> Unit)? = null
    /** Keeps the device awake while enabled. */
    @Volatile var keepAlive: ((Boolean) -> Unit)? = null
    /** Run-at-login setting. */
    @Volatile var autoStartEnabled: (() -> Boolean)? = null
    @Volatile var setAutoStart: ((Boolean) -> Boolean)? = null
    /** Whether the firewall allows LAN access, and a hook to fix it. */
    @Volatile var lanFirewallOk: (() -> Boolean)? = null
    @Volatile var fixLanFirewall: (() -> Boolean)? = null
    @Volatile var resetGraphics: (() -> Unit)? = null
    /** True on the desktop build. */
    @Volatile var isDesktop: Boolean = false
    /** Shared touch-keyboard flag. */
    val touchKeyboardOn = mutableStateOf(false)
    /** A numeric field currently has focus. */
    val numericFieldFocused = mutableStateOf(false)
    /** Where the focused numeric field sits on screen. */
    val numericFieldRect = mutableStateOf<androidx.compose.ui.geometry.Rect?>(null)
    /**
     * deviceName and deviceKey stay null until the platform sets them, so readers must handle
     * null.
     */
    @Volatile var deviceName: String? = null
    @Volatile var deviceKey: String? = null

    /** Opens a file via [openFile]; false if the hook is absent or fails. */
    fun openDocument(file: java.io.File): Boolean = runCatching { openFile?.invoke(file) ?: false }.getOrDefault(false)

    /** Flips the touch-keyboard flag and persists it to config. */
    fun toggleTouchKeyboard() {
        // The flag flips before the config write, so the UI keeps the new state even if persisting
        // throws. That exception is swallowed.
        touchKeyboardOn.value = !touchKeyboardOn.value
        try {
            // Persisted as "1" or "0", not as a boolean.
            LocalStore.updateConfig(mapOf("touchKeyboard" to if (touchKeyboardOn.value) "1" else "0"))
        } catch (e: Exception) {
        }
    }
}
