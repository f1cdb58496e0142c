package com.zennero.app.desktop

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application

import com.zennero.app.data.AppPaths
import com.zennero.app.data.DeviceLocation
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.HealthLog
import com.zennero.app.data.ItemImages
import com.zennero.app.data.LocalStore
import com.zennero.app.data.LogoLoader
import com.zennero.app.data.PlatformHooks
import com.zennero.app.viewmodel.PosViewModel

import java.awt.Color
import java.awt.Desktop
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import org.jetbrains.skia.Image

// Acción que ejecuta esta instancia cuando otro arranque le pide mostrarse.
@Volatile
internal var showWindow: () -> Unit = {}

fun main() {
    // Instancia única: si ya corre otra, esta sale; un arranque posterior
    // llama a `showWindow` en la instancia que sigue viva.
    if (!SingleInstance.acquire(AppPaths.dataDir(".rpos")) { showWindow() }) return
    // Render por software forzado con RPOS_SOFTWARE_RENDER=1.
    if (System.getenv("RPOS_SOFTWARE_RENDER") == "1") {
        // Must be set before any window is created, so it comes before `application`.
        System.setProperty("skiko.renderApi", "SOFTWARE")
    }
    RenderSafety.choose()
    // Decodificador de logos desde archivo con Skia.
    LogoLoader.decoder = { path -> Image.makeFromEncoded(File(path).readBytes()).toComposeImageBitmap() }
    // Logo de respaldo incluido en los recursos.
    LogoLoader.defaultLogo = runCatching {
        // A missing resource gives null through `?.`, and decode errors also become null.
        object {}.javaClass.classLoader.getResourceAsStream("rpos_logo.png")?.use { ImageIO.read(it).toComposeImageBitmap() }
    }.getOrNull()
    // Miniaturas de artículo con Java2D: redimensiona la imagen y la guarda
    // como JPEG.
    ItemImages.thumbnailer = { src, dest, maxSide ->
        val img = ImageIO.read(src)
        if (img == null) false
        else {
            // Scale factor is capped at 1, so images are only shrunk, never enlarged. Example:
            // 3000x2000 with maxSide 400 gives f≈0.133, so the output is 400x266.
            val f = minOf(1.0, maxSide.toDouble() / maxOf(img.width, img.height))
            // The floor of 1 keeps very thin images valid: 4000x10 at maxSide 400 would otherwise
            // get a height of 0.
            val w = maxOf(1, (img.width * f).toInt()); val h = maxOf(1, (img.height * f).toInt())
            val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = out.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.color = Color.WHITE; g.fillRect(0, 0, w, h)   // evita fondo negro por canal alfa
            g.drawImage(img, 0, 0, w, h, null); g.dispose()
            ImageIO.write(out, "jpg", dest)
        }
    }
    // Campana de pedido: reproduce el archivo indicado.
    PlatformHooks.playBell = { path -> BellPlayer.play(path) }
    PlatformHooks.speak = { text, lang -> Speaker.say(text, lang) }
    PlatformHooks.canSpeak = { lang -> Speaker.hasVoice(lang) }
    Speaker.scanVoices()
    // Instalador descargado: se lanza, se pide reabrir RPOS cuando termine y
    // se cierra la app para que pueda reemplazar los archivos en uso.
    PlatformHooks.installUpdate = { file ->
        try {
            // The download is saved without execute permission, which a Linux or macOS start needs.
            file.setExecutable(true)
            val installer = ProcessBuilder(file.absolutePath).start()
            WindowsAutoStart.reopenAfter(installer.pid())
            // Returns null (success) right away. Exit is delayed 1.5 s so the caller and the
            // reopen request can finish first.
            Thread { Thread.sleep(1500); kotlin.system.exitProcess(0) }.start()
            null
        } catch (e: Exception) {
            "Could not start the installer: ${e.message}"
        }
    }
    PlatformHooks.isDesktop = true
    // Restablece la elección de render.
    PlatformHooks.resetGraphics = { RenderSafety.reset() }
    // Ubicación del equipo. Ver DeviceLocation.kt.
    DeviceLocation.start()
    HealthLog.installCrashCapture()
    // Abrir archivos guardados con la app predeterminada del sistema.
    PlatformHooks.openFile = { f ->
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) { Desktop.getDesktop().open(f); true } else false
    }
    // Regla del firewall para la red local (manual + chequeo al inicio).
    PlatformHooks.lanFirewallOk = { LanFirewall.isOk() }
    PlatformHooks.fixLanFirewall = { LanFirewall.fix() }
    // En Windows, a los 20 s del arranque revisamos el firewall en segundo plano:
    // si falta la regla, se intenta arreglar. Como mucho una vez al día.
    Thread {
        // Any failure in the check is swallowed, and the daemon thread does not keep the JVM alive
        // on exit.
        runCatching {
            Thread.sleep(20_000)
            val cfg = LocalStore.loadConfig()
            val asked = cfg["fwAskedAt"]?.toLongOrNull() ?: 0L
            val win = System.getProperty("os.name").orEmpty().startsWith("Windows")
            // 86_400_000 ms is 24 h. The timestamp is saved before calling fix, so a fix that
            // fails or hangs is not retried until the next day.
            if (win && !LanFirewall.isOk() && System.currentTimeMillis() - asked > 86_400_000L) {
                LocalStore.updateConfig(mapOf("fwAskedAt" to System.currentTimeMillis().toString()))
                LanFirewall.fix()
            }
        }
    }.apply { isDaemon = true }.start()
    // Autoarranque con Windows.
    PlatformHooks.autoStartEnabled = { WindowsAutoStart.isEnabled() }
    // The choice is saved to config only when the OS change succeeded.
    PlatformHooks.setAutoStart = { on -> WindowsAutoStart.set(on).also { ok -> if (ok) LocalStore.updateConfig(mapOf("autoStart" to on.toString())) } }
    // Activado por defecto, salvo `autoStart=false` explícito en la configuración.
    if (WindowsAutoStart.launcherPath() != null &&
        LocalStore.loadConfig()["autoStart"] != "false") {
        // Runs off the main thread. Its result is not saved, so an explicit user choice stays the
        // only stored value.
        Thread { WindowsAutoStart.set(true) }.start()
    }
    // Reanuda las escrituras pendientes de Firebase.
    FirebaseManager.resumePendingWrites()
    // Icono de la ventana.
    val appIcon = runCatching {
        object {}.javaClass.classLoader.getResourceAsStream("app_icon.png")?.use { BitmapPainter(ImageIO.read(it).toComposeImageBitmap()) }
    }.getOrNull()
    // Vista previa de teléfono con RPOS_PHONE_PREVIEW=1 (ancho con RPOS_PHONE_WIDTH).
    val phonePreview = System.getenv("RPOS_PHONE_PREVIEW") == "1"
    application {
        // `remember` keeps one view model for the whole application composition.
        val vm = remember { PosViewModel() }
        // Nombre del negocio en el título de la ventana ("RPOS — Nombre").
        // `distinctUntilChanged`: solo recompone cuando cambia el nombre.
        val nombreTienda by remember { vm.uiState.map { it.restaurantName.trim() }.distinctUntilChanged() }
            .collectAsState(
                vm.uiState.value.restaurantName.trim(),
        )
        val estado = remember {
            // Falls back to 412 dp wide when RPOS_PHONE_WIDTH is unset or not an integer.
            if (phonePreview) WindowState(size = DpSize((System.getenv("RPOS_PHONE_WIDTH")?.toIntOrNull() ?: 412).dp, 860.dp))
            else WindowState(placement = WindowPlacement.Maximized, size = DpSize(1280.dp, 800.dp))
        }
        Window(
            onCloseRequest = { RenderSafety.started(); exitApplication() },
            state = estado,
            title = nombreTienda.takeIf { it.isNotBlank() && it != "RPOS Billing System" }?.let { "RPOS — $it" } ?: "RPOS",
            icon = appIcon,
            // F7 alterna el teclado táctil.
            onPreviewKeyEvent = { e ->
                if (e.type == KeyEventType.KeyDown && e.key == Key.F7) { PlatformHooks.toggleTouchKeyboard(); true } else false
            },
        ) { App(vm, desktop = true, simulatePhone = phonePreview) }
    }
}
