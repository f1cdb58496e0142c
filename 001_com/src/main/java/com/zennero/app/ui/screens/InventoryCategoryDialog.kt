package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Category
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel

/** The colours a category can take (the bulk import's palette). */
private val CATEGORY_COLORS = listOf(
    0xFF7F1D1D, 0xFF0369A1, 0xFF15803D, 0xFFB45309, 0xFF7C3AED, 0xFFBE185D, 0xFF0F766E, 0xFF1E293B,
)

/**
 * Adds or edits a category: names (Arabic by auto-translate), colour, sub-categories (comma
 * separated) and its place in the till's order; an existing one can be deleted.
 */
@Composable
fun InventoryCategoryDialog(
    viewModel: PosViewModel,
    cat: Category,
    isNew: Boolean,
    lang: String,
    notificationMsg: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    fun t(text: String) = Localization.get(text, lang)
    var name by remember { mutableStateOf(cat.name) }
    var nameAr by remember { mutableStateOf(cat.nameAr) }
    var color by remember { mutableStateOf(cat.colorHex) }
    var subs by remember { mutableStateOf(cat.subCategories.joinToString(", ")) }
    var error by remember { mutableStateOf<String?>(null) }

    fun save() {
        if (name.isBlank()) {
            error = t("Enter the category name")
            return
        }
        val subList = subs.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        viewModel.saveCategory(cat.copy(name = name.trim(), nameAr = nameAr.trim(), colorHex = color, subCategories = subList))
        notificationMsg.value = if (isNew) "Category '${name.trim()}' added." else "Category '${name.trim()}' saved."
        onDismiss()
    }

    InventoryEditorDialog(
        if (isNew) "Add Category" else "Edit Category", lang, error, ::save,
        if (!isNew) DeleteCategoryAction(viewModel, cat, notificationMsg) else null, onDismiss,
    ) {
        OutlinedTextField(name, { name = it }, label = { Text(t("Category name")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        ArabicNameRow(viewModel, name, nameAr, lang) { nameAr = it }
        Text(t("Colour"), fontSize = 12.sp, color = TextSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CATEGORY_COLORS.forEach { c ->
                Box(
                    Modifier.size(30.dp).clip(CircleShape).background(Color(c))
                        .border(BorderStroke(3.dp, if (c == color) TextPrimary else Color.Transparent), CircleShape)
                        .clickable { color = c },
                )
            }
        }
        OutlinedTextField(
            subs, { subs = it }, label = { Text(t("Sub-categories (comma separated)")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        if (!isNew) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t("Order"), fontSize = 12.sp, color = TextSecondary)
                OutlinedButton(onClick = { viewModel.moveCategory(cat.id, -1) }) { Icon(Icons.Default.ArrowBack, t("Earlier")) }
                OutlinedButton(onClick = { viewModel.moveCategory(cat.id, 1) }) { Icon(Icons.Default.ArrowForward, t("Later")) }
            }
        }
    }
}
