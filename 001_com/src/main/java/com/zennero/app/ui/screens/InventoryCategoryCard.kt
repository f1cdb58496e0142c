/*
 * Draws one inventory category as a card: a colored icon circle, the category name, an optional
 * second name, and a line of counts, with an edit button over the top-right corner. It is an
 * extension on ColumnScope, so it can only be called inside a Column. The count line picks its
 * wording from the numbers: 1 item and no sub-categories gives "1 item", and 3 items with 2
 * sub-categories gives "3 items · 2 sub". Tapping the button runs the handler built by
 * CategoryEditAction from the view model, the category and the shared notification state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.Category
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel

// Content of a category card in the inventory grid.
@Composable
fun ColumnScope.InventoryCategoryCard(
    viewModel: PosViewModel,
    cat: Category,
    catColor: Color,
    itemCount: Int,
    notificationMsg: MutableState<String?>,
) {
    // The Box fills the space the caller gives it, so the edit button can be pinned to the card's
    // top-right corner on top of the centered column.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The content is centered both ways, and the 8dp side and 10dp top and bottom padding keep
        // the text off the card edges.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Category icon bubble
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape).background(catColor),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description, and it is drawn white at half the circle's
                // 38dp size so it shows on any catColor.
                Icon(Icons.Default.Category, null, modifier = Modifier.size(19.dp), tint = Color.White)
            }
            Spacer(Modifier.height(6.dp))
            // English name
            Text(cat.name, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Arabic name (if different)
            if (cat.nameAr.isNotBlank() && cat.nameAr != cat.name) {
                // This line is skipped when nameAr is blank, not only when it equals name.
                Text(cat.nameAr, fontSize = 12.sp, color = TextSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Item count + sub-categories count
            Text(
                (if (itemCount == 1) "1 item" else "$itemCount items") +
                if (cat.subCategories.isNotEmpty()) " · ${cat.subCategories.size} sub" else "",
                fontSize = 11.sp, color = Color.Gray
            )
        }
        // Action button top-right
        IconButton(
            onClick = remember(viewModel, cat) { CategoryEditAction(viewModel, cat, notificationMsg) },
            modifier = Modifier.align(Alignment.TopEnd).size(30.dp)
        ) {
            // The click handler is remembered with viewModel and cat as keys, so it is rebuilt
            // only when one of them changes.
            Icon(Icons.Default.Edit, null, modifier = Modifier.size(14.dp))
        }
    }
}
