/*
 * Keeps the app's configuration as one Java Properties set, held in memory and mirrored to a
 * properties file plus backup copies. The first read loads the live file, or else the newest
 * set-up backup, into the cache. Every later read and update works on that cached set under the
 * object's lock. Updates change the cache at once and hand the disk write to BackgroundWriter,
 * which serialises the whole set.
 */
package com.zennero.app.data

import java.io.File
import java.io.StringWriter
import java.util.Properties

object LocalStore {
    /**
     * Null until the first props() call; afterwards every read and update shares this one
     * instance, so changes are visible before they reach disk.
     */
    private var cache: Properties? = null
    private val WRITE_KEY = "rpos_config"

    private fun getFile(): File {
        val baseDir = AppPaths.dataDir(".rpos_billing")
        return File(baseDir, "rpos_config.properties")
    }

    fun saveConfig(isSetupComplete: Boolean, email: String, pin: String, restaurantName: String, branchName: String, phone: String, taxNumber: String, address: String, logoPath: String?, password: String = "") {
        updateConfig(mapOf(
            "isSetupComplete" to isSetupComplete.toString(),
            "email" to email,
            "pin" to pin,
            "password" to password,
            "restaurantName" to restaurantName,
            "branchName" to branchName,
            "phone" to phone,
            "taxNumber" to taxNumber,
            "address" to address,
            "logoPath" to (logoPath ?: "")
        ))
    }

    @Synchronized
    private fun props(): Properties {
        cache?.let { return it }
        // A failed read leaves an empty set cached, so later calls don't retry the file during
        // this run.
        val p = try { readProps() } catch (e: Exception) { e.printStackTrace(); Properties() }
        cache = p
        return p
    }

    @Synchronized
    fun updateConfig(values: Map<String, String>) {
        val p = props()
        values.forEach { (k, v) -> p.setProperty(k, v) }
        // The queued job serialises the whole cache when it runs, not just the values passed here.
        BackgroundWriter.submit(WRITE_KEY) { writeToDisk() }
    }

    private fun writeToDisk() {
        try {
            // Serialising under the lock gives a consistent snapshot, and the file writes then run
            // outside the lock.
            val (content, setUp) = synchronized(this) {
                val sw = StringWriter()
                props().store(sw, "RPOS Local State Configuration")
                sw.toString() to isSetUp(props())
            }
            // The live file is always written; backups are only refreshed
            // when the content belongs to a set-up account.
            BackgroundWriter.writeAtomic(getFile(), content)
            // A failure on one backup is ignored so the remaining copies are still tried.
            if (setUp) backupFiles().forEach { try { BackgroundWriter.writeAtomic(it, content) } catch (_: Exception) {} }
        } catch (e: Exception) { e.printStackTrace() }
    }

    // Sibling .bak always; an RPOS-backup copy under LOCALAPPDATA (or APPDATA)
    // only when AppPaths.dataRoot isn't set.
    private fun backupFiles(): List<File> {
        val out = mutableListOf<File>()
        out.add(File(getFile().parentFile, getFile().name + ".bak"))
        try {
            val localAppData = System.getenv("LOCALAPPDATA") ?: System.getenv("APPDATA")
            if (AppPaths.dataRoot == null && !localAppData.isNullOrBlank()) {
                val dir = File(localAppData, "RPOS-backup"); if (!dir.exists()) dir.mkdirs()
                out.add(File(dir, "rpos_config.properties.bak"))
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * For example, isSetupComplete=true with a blank email counts as not set up, so such content
     * is neither backed up nor restored.
     */
    private fun isSetUp(p: Properties) =
        p.getProperty("isSetupComplete") == "true" && !p.getProperty("email").isNullOrBlank()

    @Synchronized
    fun getConfig(key: String): String? = props().getProperty(key)

    /** The e-mail and password of the last saved login; an offline sign-in is checked against them. */
    val cachedEmail: String get() = getConfig("email").orEmpty()
    val cachedPassword: String get() = getConfig("password").orEmpty()

    @Synchronized
    fun loadConfig(): Map<String, String> {
        val p = props()
        return p.stringPropertyNames().associateWith { p.getProperty(it) ?: "" }
    }

    private fun readProps(): Properties {
        val live = loadProps(getFile())
        if (live != null && isSetUp(live)) return live
        // Live config missing/unactivated: fall back to the newest valid backup
        // and promote it so the next load works from the live file.
        val fromBackup = backupFiles().filter { it.exists() }
            .sortedByDescending { it.lastModified() }
            .firstNotNullOfOrNull { loadProps(it)?.takeIf { p -> isSetUp(p) } }
        // Backups are tried newest first by modification time, and the first one that parses and
        // is set up wins. A failed restore write is ignored and the restored set is still
        // returned.
        if (fromBackup != null) {
            try { BackgroundWriter.writeAtomic(getFile(), StringWriter().also { fromBackup.store(it, "RPOS Local State Configuration (restored)") }.toString()) } catch (_: Exception) {}
            return fromBackup
        }
        // With no set-up copy anywhere, an unactivated live file is still used, otherwise an empty
        // set.
        return live ?: Properties()
    }

    private fun loadProps(f: File): Properties? = try {
        // Missing, empty or unreadable files all yield null, and content is decoded as UTF-8.
        if (f.exists() && f.length() > 0) Properties().apply { f.inputStream().use { s -> load(s.reader(Charsets.UTF_8)) } } else null
    } catch (_: Exception) { null }
}
