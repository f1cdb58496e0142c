package com.zennero.app.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.zennero.app.data.PlatformHooks
import com.zennero.app.ui.components.Text
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

/**
 * On-screen keypad for touch tills (F7 turns it on and off): each key is typed into the field
 * that has the keyboard focus.
 */
@Composable
internal fun TouchKeypad(modifier: Modifier = Modifier) = Window(
    onCloseRequest = { PlatformHooks.touchKeyboardOn.value = false },
    // Bottom right of the screen, the size of its keys.
    state = rememberWindowState(position = WindowPosition(Alignment.BottomEnd), size = DpSize(244.dp, 304.dp)),
    title = "Keypad",
    undecorated = true,
    resizable = false,
    // A window that never takes the focus, so its keys leave it with the field they type into, and
    // that stays above the dialogs, whose backdrop would otherwise take the click and close them.
    focusable = false,
    alwaysOnTop = true,
) { TouchKeypadKeys(modifier) }

@Composable
private fun TouchKeypadKeys(modifier: Modifier) {
    Card(modifier.padding(12.dp)) {
        // Digits keep their places in right-to-left languages.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("789", "456", "123", ".0⌫").forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { k ->
                            FilledTonalButton(onClick = { typeKey(k) }, modifier = Modifier.size(64.dp, 48.dp)) {
                                Text(k.toString(), fontSize = 18.sp)
                            }
                        }
                    }
                }
                FilledTonalButton(onClick = { typeKey('\n') }, modifier = Modifier.size(204.dp, 48.dp)) { Text("Enter", fontSize = 16.sp) }
            }
        }
    }
}

/** Sends one key to the focused window component, as the physical keyboard would. */
private fun typeKey(k: Char) {
    val target = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return
    val code = when (k) {
        '⌫' -> KeyEvent.VK_BACK_SPACE
        '\n' -> KeyEvent.VK_ENTER
        else -> KeyEvent.getExtendedKeyCodeForChar(k.code)
    }
    val ch = if (k == '⌫') '\b' else k
    val now = System.currentTimeMillis()
    target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_PRESSED, now, 0, code, ch))
    if (k != '⌫' && k != '\n') target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, ch))
    target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_RELEASED, now, 0, code, ch))
}
