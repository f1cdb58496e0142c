package com.zennero.app.desktop

import java.io.File

/**
 * Picks the Skiko render API for this launch from marker files in ~/.rpos.
 *
 * A launch that never reached its first screen leaves the starting marker
 * behind; the next launch then steps down: default → OPENGL → SOFTWARE
 * (old Windows goes straight from OPENGL to SOFTWARE). After
 * SOFTWARE_RETRY_MS in software, OpenGL is tried again.
 */
object RenderSafety {

    /**
     * The directory is created at object init so the marker writes below do not fail on a missing
     * folder.
     */
    private val dir = File(System.getProperty("user.home"), ".rpos").also { it.mkdirs() }

    /** Marks a launch in progress; removed by started() once the first screen shows. */
    private val starting = File(dir, "render-starting")

    /** Forces software rendering; mtime = when the fallback was chosen. */
    private val software = File(dir, "render-software")

    /** Forces OpenGL rendering. */
    private val opengl = File(dir, "render-opengl")

    /**
     * 3 days = 259,200,000 ms. The L suffix keeps the product in Long.
     */
    private const val SOFTWARE_RETRY_MS = 3L * 24 * 3600 * 1000

    private val oldWindows: Boolean by lazy {
        val name = System.getProperty("os.name") ?: ""
        // An unparseable or missing version defaults to 10, so such a system is never treated as
        // old.
        val major = (System.getProperty("os.version") ?: "").substringBefore('.').toIntOrNull() ?: 10
        name.startsWith("Windows", ignoreCase = true) && major < 10
    }

    /**
     * Sets skiko.renderApi for THIS launch: SOFTWARE or OPENGL when a marker
     * asks for it (OPENGL always on old Windows), nothing (Skiko auto-detect)
     * otherwise.
     */
    fun choose() {
        // An explicit setting wins, and the starting marker is not written, so a failed launch
        // then never triggers a step-down.
        if (System.getProperty("skiko.renderApi") != null) return // set explicitly

        if (software.exists()) {
            // After a few days in software, try the GPU path again with OpenGL.
            if (System.currentTimeMillis() - software.lastModified() > SOFTWARE_RETRY_MS) {
                // Swapping software for the opengl marker makes this launch try OpenGL. If it
                // fails, the next launch finds opengl and drops back to SOFTWARE.
                runCatching { software.delete() }
                runCatching { opengl.writeText("retry after software") }
            }
        }

        // Last launch never reached the first screen: step down one level.
        if (starting.exists()) when {
            software.exists() -> {} // already the last rung
            // Old Windows already runs OPENGL without a marker, so its only lower rung is
            // SOFTWARE.
            opengl.exists() || oldWindows -> runCatching { software.writeText("last start failed before the first screen") }
            else -> runCatching { opengl.writeText("last start failed before the first screen") }
        }

        when {
            software.exists() -> System.setProperty("skiko.renderApi", "SOFTWARE")
            opengl.exists() || oldWindows -> System.setProperty("skiko.renderApi", "OPENGL")
            // else: leave unset so Skiko's normal device picker runs untouched.
        }
        // Armed last: if this launch dies before started(), the next one steps down.
        runCatching { starting.writeText(System.currentTimeMillis().toString()) }
    }

    /** First frame onscreen: this launch started fine. */
    fun started() = runCatching { starting.delete() }.let { }

    /**
     * Clears every marker; the next launch uses Skiko's own choice again, or OPENGL on old
     * Windows.
     */
    fun reset() {
        runCatching { starting.delete() }
        runCatching { software.delete() }
        runCatching { opengl.delete() }
    }

    /** True on Windows before version 10. */
    fun isOldWindows() = oldWindows
}
