/*
 * Shows the restaurant brand logo setting as an 80 dp preview beside a column of text and actions,
 * both driven by logoImagePath from the observed PosUiState. The preview uses the first image it
 * can get: the bitmap loaded for the stored path, then LogoLoader.defaultLogo, then a restaurant
 * icon. The column shows the stored file name or a size hint. It passes the view model, the path
 * and the shared notification state on to SettingsLogoActions.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.LogoLoader
import com.zennero.app.data.rememberLogoBitmap
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.io.File

/**
 * Restaurant brand logo block — logo preview, upload status and logo actions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SettingsProfileLogoSection(
    uiState: State<PosUiState>,
    viewModel: PosViewModel,
    notificationMsg: MutableState<String>,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Read once per recomposition so the preview, the status text and the actions all see the
        // same path.
        val logoPath = uiState.value.logoImagePath
        // Preview — loads actual file through rememberLogoBitmap
        Box(
            modifier = Modifier.size(80.dp).clip(RoundedCornerShape(12.dp)).background(PrimaryMaroon.copy(alpha = 0.1f)).border(1.dp, PrimaryMaroon.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A null result here sends the preview on to the default logo and then the icon below.
            val customLogoBitmap = rememberLogoBitmap(logoPath)

            if (customLogoBitmap != null) {
                Image(
                    bitmap = customLogoBitmap,
                    contentDescription = "Logo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else if (LogoLoader.defaultLogo != null) {
                // The 6 dp padding insets the default logo inside the box, while a custom logo
                // fills it edge to edge.
                Image(
                    bitmap = LogoLoader.defaultLogo!!,
                    contentDescription = "RPOS",
                    modifier = Modifier.fillMaxSize().padding(6.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                // At 40 dp the icon takes half of the 80 dp box.
                Icon(Icons.Default.Restaurant, "Logo", tint = PrimaryMaroon, modifier = Modifier.size(40.dp))
            }
        }
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives this column all the row width left after the 80 dp preview and the 16
        // dp spacer.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Restaurant Brand Logo (PNG / JPG)", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // Only the last path segment is shown, so with "/" as the separator the path
            // "/data/logos/brand.png" reads "Uploaded: brand.png" in bold green. A null path shows
            // the gray resolution hint instead.
            Text(
                if (logoPath != null) "Uploaded: ${logoPath.substringAfterLast(File.separator)}" else "Recommended resolution: 250x250 px",
                fontSize = 11.sp,
                color = if (logoPath != null) Color(0xFF15803D) else Color.Gray,
                fontWeight = if (logoPath != null) FontWeight.Bold else FontWeight.Normal
            )
            
            // FlowRow moves action buttons onto a new line when the column is too narrow for all
            // of them.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                SettingsLogoActions(
                    viewModel = viewModel,
                    logoImagePath = logoPath,
                    notificationMsg = notificationMsg,
                )
            }
        }
    }
}
