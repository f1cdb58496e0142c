/*
 * Keeps app settings in a properties file and caches them in memory after the first read. Every
 * update merges keys into the cache and then queues a rewrite of the whole file. All reads and
 * merges lock on the object, so they see one shared Properties instance.
 */
package com.zennero.app.data

import java.io.File
import java.io.StringWriter
import java.util.Properties

object LocalStore {

    /**
     * The path is worked out again on each access, through AppPaths.
     */
    private val file get() = File(AppPaths.dataDir(".rpos_billing"), "rpos_config.properties")

    fun saveConfig(
        isSetupComplete: Boolean,
        email: String,
        pin: String,
        restaurantName: String,
        branchName: String,
        phone: String,
        taxNumber: String,
        address: String,
        logoPath: String?,
        password: String = ""
    ) {
        updateConfig(
            mapOf(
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
            )
        )
    }

    /**
     * Null until the first props() call; after that the same object serves every read and is never
     * reloaded from disk.
     */
    private var cache: Properties? = null

    @Synchronized
    private fun props(): Properties {
        cache?.let { return it }
        val loaded = try {
            readProps()
        } catch (e: Exception) {
            e.printStackTrace()
            Properties()
        }
        cache = loaded
        return loaded
    }

    /** Merge keys in memory, write the file on a background thread. */
    @Synchronized
    fun updateConfig(values: Map<String, String>) {
        val p = props()
        values.forEach { (k, v) -> p.setProperty(k, v) }
        // The writer serialises the cache as it stands when it runs, so it also includes keys
        // merged after this call.
        BackgroundWriter.submit("rpos_config") { writeToDisk() }
    }

    private fun writeToDisk() {
        try {
            // The snapshot is taken under the lock so that no merge can change the properties
            // while store() iterates them; the disk write then happens outside the lock.
            val snapshot = synchronized(this) {
                StringWriter().also { props().store(it, "RPOS Local State Configuration") }.toString()
            }
            BackgroundWriter.writeAtomic(file, snapshot)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun getConfig(key: String): String? = props().getProperty(key)

    @Synchronized
    fun loadConfig(): Map<String, String> {
        val p = props()
        // Any null value is returned as an empty string.
        return p.stringPropertyNames().associateWith { p.getProperty(it) ?: "" }
    }

    private fun readProps(): Properties = Properties().apply {
        val f = file
        // A missing file gives empty properties rather than an error.
        if (f.exists()) f.reader().use { load(it) }
    }
}
