/*
 * Shows four tiles in a fixed order: CSV template, bulk item upload, full backup export and backup
 * restore. Each click lambda is kept with `remember`, keyed on the values it reads, so it is
 * rebuilt when the category list, item list or view model changes. Every path ends by writing one
 * readable message into the shared `notificationMsg` state, whether it succeeds or fails. The two
 * upload tiles pick a file through `BulkImport.pickCsvAsync` and set the message later, in its
 * callback. With a null `viewModel`, a bulk upload still parses the file but stores nothing.
 */
package com.zennero.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.zennero.app.data.BulkImport
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.viewmodel.PosViewModel
import java.io.File

// Tiles for the CSV template, bulk item upload, and full backup export and restore.
class BulkTilesContent(private val categoriesList: List<Category>, private val menuItemsList: List<MenuItem>, private val viewModel: PosViewModel?, private val notificationMsg: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // Keyed on `categoriesList` because the template is built from the categories, so a stale
        // lambda would write an outdated file.
        val templateClick: () -> Unit = remember(categoriesList) {
                {
                    // `try` is used as an expression, so an error from writing the template or
                    // opening its folder becomes the message instead of escaping the click.
                    val msg = try {
                        val f = BulkImport.writeTemplate(categoriesList)
                        BulkImport.openFolder(f)
                        "📥 Template saved: " + f.absolutePath
                    } catch (e: Exception) {
                        "Could not save template: " + e.message
                    }
                    notificationMsg.value = msg
                }
            }
        BulkTile(Icons.Default.Download, "CSV Template", "A blank menu file: fill it in Excel, then upload it", Color(4278413729), Color(4292932350), templateClick)
        val uploadClick: () -> Unit = remember(categoriesList, menuItemsList, viewModel) {
                {
                    // The callback gets null when no file was chosen, and that case is reported
                    // before any parsing.
                    BulkImport.pickCsvAsync { picked: File? ->
                        val msg = if (picked == null) "No file selected." else try {
                                val result = BulkImport.parse(picked, categoriesList, menuItemsList)
                                // An empty parse result stores nothing and tells the user that
                                // each row needs a name and a price.
                                if (result.items.isEmpty()) "No valid rows found in " + picked.name + ". Each row needs at least a name and a price (use the CSV template)." else {
                                    // Items and any new categories are stored first, then each
                                    // photo is passed on as its absolute path. A message could
                                    // read "menu.csv: 12 items imported with 3 photos, 1 new
                                    // categories (Drinks), 2 rows skipped (no name or price)."
                                    viewModel?.bulkUploadMenuItems(result.items, result.newCategories)
                                    viewModel?.setItemImages(result.photos.mapValues { it.value.absolutePath })
                                    "🚀 " + picked.name + ": " + result.items.size + " items imported" + (if (result.photos.isNotEmpty()) " with " + result.photos.size + " photos" else "") + (if (result.newCategories.isNotEmpty()) ", " + result.newCategories.size + " new categories (" + result.newCategories.joinToString(", ") { it.name } + ")" else "") + if (result.skipped > 0) ", " + result.skipped + " rows skipped (no name or price)." else "."
                                }
                            } catch (e: Exception) {
                                "Could not read " + picked.name + ": " + e.message
                            }
                        notificationMsg.value = msg
                    }
                }
            }
        BulkTile(Icons.Default.UploadFile, "Bulk Upload Items", "Upload a CSV, or a ZIP with the photos, in 1 click", Color(4280163215), Color(4292929535), uploadClick)
        val downloadAllClick: () -> Unit = remember(viewModel) {
                {
                    // A null `viewModel` falls back to the pair (null, "no data"), giving "Could
                    // not make the backup: no data".
                    val (r, err) = viewModel?.exportFullBackup() ?: (null to "no data")
                    val msg = if (r == null) "Could not make the backup: " + err else {
                        BulkImport.openFolder(r.file)
                        "💾 All Backup saved: " + r.file.absolutePath + "  (" + r.items + " items, " + r.photos + " photos, " + r.categories + " categories, " + r.tables + " tables, " + r.customers + " customers)"
                    }
                    notificationMsg.value = msg
                }
            }
        BulkTile(Icons.Default.Download, "Download ALL Backup", "One ZIP: categories, items + photos, tables, customers", Color(4279599165), Color(4292672743), downloadAllClick)
        val uploadAllClick: () -> Unit = remember(viewModel) {
                {
                    BulkImport.pickCsvAsync { picked: File? ->
                        val msg = if (picked == null) "No file selected." else viewModel?.restoreFullBackup(picked) ?: "No data."
                        notificationMsg.value = msg
                    }
                }
            }
        BulkTile(Icons.Default.UploadFile, "Upload ALL Backup", "Bring everything back, also into a new account", Color(4293548044), Color(4294962645), uploadAllClick)
    }
}
