package com.zennero.app.data

import java.awt.Desktop
import java.awt.Robot
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.KeyEvent
import java.io.File
import java.net.URI
import java.net.URLEncoder

/**
 * Opens WhatsApp chats through wa.me links in the desktop's browser (or the WhatsApp app that
 * claims those links).
 */
object WhatsApp {

    /**
     * The number as digits with its country code: "+" or "00" numbers keep theirs, a number that
     * already starts with [countryCode] and is longer than a local one is kept, any other gets
     * [countryCode] in front (trunk zeros dropped). "" when there are no digits.
     */
    fun normalizePhone(phone: String, countryCode: String): String {
        val digits = phone.filter { it.isDigit() }
        val cc = countryCode.filter { it.isDigit() }
        return when {
            digits.isEmpty() -> ""
            phone.trim().startsWith("+") -> digits
            digits.startsWith("00") -> digits.drop(2)
            cc.isEmpty() || (digits.startsWith(cc) && digits.length > 10) -> digits
            else -> cc + digits.trimStart('0')
        }
    }

    /** Opens the chat with [digits] and [text] typed in; false when no browser can be opened. */
    fun open(digits: String, text: String): Boolean {
        val url = "https://wa.me/$digits?text=" + URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")
        return runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url)); true
            } else false
        }.getOrDefault(false)
    }

    /**
     * Sends [file] to [phone]: through the platform's share hook when there is one; on the desktop
     * the file goes on the clipboard and the chat opens with [caption], and with [autoSend] the
     * file is pasted and sent once the chat had time to load. Blocking; false when nothing opened.
     */
    fun sendFile(phone: String, file: File, caption: String, autoSend: Boolean): Boolean {
        if (!file.isFile) return false
        PlatformHooks.shareFile?.let { share -> return runCatching { share(phone, file, caption) }.getOrDefault(false) }
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(FileSelection(file), null) }
        if (!open(phone, caption)) return false
        if (autoSend) runCatching {
            Thread.sleep(AUTO_SEND_WAIT_MS)
            val robot = Robot()
            // Ctrl+V attaches the file from the clipboard; Enter sends it.
            robot.keyPress(KeyEvent.VK_CONTROL); robot.keyPress(KeyEvent.VK_V)
            robot.keyRelease(KeyEvent.VK_V); robot.keyRelease(KeyEvent.VK_CONTROL)
            Thread.sleep(3_000)
            robot.keyPress(KeyEvent.VK_ENTER); robot.keyRelease(KeyEvent.VK_ENTER)
        }
        return true
    }

    /** How long the chat gets to open before the automatic keys go to it. */
    private const val AUTO_SEND_WAIT_MS = 8_000L

    /** A file on the clipboard, pasted as an attachment. */
    private class FileSelection(private val file: File) : Transferable {
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
        override fun getTransferData(flavor: DataFlavor): Any = listOf(file)
    }
}
