package com.zennero.app.data

import java.io.File

/** Branch logos stored as hex and cached as PNG files. */
object BranchLogos {

    /**
     * Expects two hex digits per byte; an odd trailing character is ignored, and a non-hex pair
     * throws.
     */
    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * Each byte becomes two lowercase digits, so -1 gives "ff", matching hexToBytes.
     */
    fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /** Absolute path to a cached PNG of this branch's logo, or null. */
    fun pathFor(branch: Branch): String? {
        if (branch.logoHex.isBlank()) return null
        return try {
            // The name comes from the hex's hash, so an existing file is reused and never
            // rewritten.
            val f = File(AppPaths.dataDir("logo"), "branch_${branch.logoHex.hashCode().let { kotlin.math.abs(it) }}.png")
            if (!f.exists()) f.writeBytes(hexToBytes(branch.logoHex))
            f.absolutePath
        } catch (_: Exception) { null }
    }
}
