/*
 * Resolves the data and report-export directories from injected roots, otherwise from the user
 * home, and creates each directory when it is requested.
 */
package com.zennero.app.data

import java.io.File

/**
 * 跨平台目录约定。默认取用户家目录；Android 等平台可注入 [dataRoot]/[reportsRoot] 覆盖。
 */
object AppPaths {
    @Volatile var dataRoot: File? = null
    @Volatile var reportsRoot: File? = null

    /**
     * A missing or blank user.home falls back to the working directory.
     */
    private fun userHome(): File =
        File(System.getProperty("user.home")?.takeIf { it.isNotBlank() } ?: ".")

    /** 数据目录 */
    fun dataDir(name: String): File = File(dataRoot ?: userHome(), name).apply { if (!exists()) mkdirs() }

    /** 报表导出目录 */
    fun reportsDir(): File = (reportsRoot ?: File(userHome(), "Downloads")).apply { if (!exists()) mkdirs() }
}
