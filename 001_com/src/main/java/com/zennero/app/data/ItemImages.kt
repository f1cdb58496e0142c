package com.zennero.app.data

import java.io.File
import org.json.JSONObject

/**
 * Фото товара на диске: `itemimages/<itemId>_<version>.jpg` в каталоге данных.
 *
 * Версия в имени файла меняется при каждой замене фото, так что новое фото
 * получает новый адрес.
 */
object ItemImages {

    /**
     * Уменьшение картинки: (исходный файл, куда писать, размер в пикселях).
     * Возвращает true, если файл записан.
     */
    @Volatile
    var thumbnailer: ((src: File, dest: File, basePx: Int) -> Boolean)? = null

    /**
     * Кладёт [source] в хранилище под [itemId]. Новая версия = новое имя файла,
     * прежние фото этого товара удаляются. Картинка уменьшается через
     * [thumbnailer] до 640 px.
     */
    fun store(source: File, itemId: String): File {
        // The version is the current time in milliseconds, 13 digits, so versionOf's pattern of 10
        // or more digits reads it back.
        val out = File(AppPaths.dataDir("itemimages"), "${itemId}_${System.currentTimeMillis()}.jpg")
        // A thrown exception counts the same as a false result, and the original is then copied
        // instead.
        val shrunk = runCatching { thumbnailer?.invoke(source, out, 640) }
            .getOrDefault(false) == true
        // Без thumbnailer или при его отказе кладём исходник как есть.
        if (!shrunk) source.copyTo(out, overwrite = true)
        // Удаляем прежние версии фото этого товара.
        out.parentFile?.listFiles { f -> f.name.startsWith("${itemId}_") && f != out }
            ?.forEach { it.delete() }
        return out
    }

    /** Версия из имени файла; если её там нет — время изменения файла. */
    fun versionOf(file: File): Long =
        Regex("""_(\d{10,})\.jpg$""").find(file.name)?.groupValues?.get(1)?.toLongOrNull()
            ?: file.lastModified()

    /** Пишет фото под заданной [version], удаляя прочие версии этого товара. */
    fun storeBytes(itemId: String, version: Long, bytes: ByteArray): File {
        // The given version is kept in the name; versionOf returns it only if it has at least 10
        // digits, otherwise the file's modification time.
        val out = File(AppPaths.dataDir("itemimages"), "${itemId}_$version.jpg")
        out.writeBytes(bytes)
        // Old versions are deleted only after the write succeeds, so a failed write leaves the
        // previous photo in place.
        out.parentFile?.listFiles { f -> f.name.startsWith("${itemId}_") && f != out }
            ?.forEach { it.delete() }
        return out
    }

    /** Удаляет все версии фото товара. */
    fun deleteFiles(itemId: String) {
        AppPaths.dataDir("itemimages").listFiles { f -> f.name.startsWith("${itemId}_") }
            ?.forEach { it.delete() }
    }

    /** Кодирует карту itemId → путь к картинке в JSON. */
    fun encode(map: Map<String, String>): String {
        val o = JSONObject()
        map.forEach { (k, v) -> o.put(k, v) }
        return o.toString()
    }

    /**
     * Читает карту обратно, отбрасывая записи, чьи файлы не существуют.
     * Ошибка разбора даёт пустую карту.
     */
    fun decode(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val o = JSONObject(raw)
            val keys = o.keys()
            // The sequence ends when the key iterator runs out, so every key is read once.
            generateSequence { if (keys.hasNext()) keys.next() else null }
                .associateWith { o.optString(it) }
                .filterValues { File(it).exists() }
        } catch (e: Exception) {
            emptyMap()
        }
    }
}
