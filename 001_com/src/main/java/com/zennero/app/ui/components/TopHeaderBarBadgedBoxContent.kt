/*
 * Shows the notification count in a red badge within a BoxScope, and shows nothing when there are
 * no notifications.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxScope.TopHeaderBarBadgedBoxContent(notificationCount: Int) {
                    // Zero and negative counts skip the Badge entirely, so no empty dot is drawn.
                    if (notificationCount > 0) {
                        Badge(
                            containerColor = Color(0xFFEF4444),
                            contentColor   = Color.White,
                        ) {
                            // The full number is printed with no cap, so 150 shows as "150".
                            Text(
                                notificationCount.toString(),
                                fontSize = 10.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
}
