package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon

// Badge that draws a table entry, with its localized table label and an open hint.
@Composable
private fun TableEntryBadge(entry: String, modifier: Modifier = Modifier) {
    // Any language value other than "Arabic" or "Bengali" falls back to the English labels.
    val lang = LocalAppLanguage.current
    // Shadow and background share the same 28.dp shape, so the shadow follows the rounded outline.
    // Padding comes after both, so it insets the content inside the painted pill.
    Row(
        modifier = modifier
            .shadow(elevation = 8.dp, shape = RoundedCornerShape(28.dp))
            .background(primaryMaroon, RoundedCornerShape(28.dp))
            .padding(horizontal = 22.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            if (lang == "Arabic") "طاولة"
            else if (lang == "Bengali") "টেবিল"
            else "Table",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.width(10.dp))
        // The entry is shown as given. An empty string still leaves the label, spacers and hint.
        Text(entry, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(14.dp))
        // "↵ Enter" stays untranslated in every language.
        Text(
            if (lang == "Arabic") "↵ Enter للفتح"
            else if (lang == "Bengali") "↵ Enter চাপুন"
            else "↵ Enter to open",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp
        )
    }
}
