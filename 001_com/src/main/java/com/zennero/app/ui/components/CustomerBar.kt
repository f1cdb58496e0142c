/*
 * Shows the customer row of the phone cart. It reads the language from LocalAppLanguage instead of
 * a parameter. The whole row opens the customer picker through onSelectCustomer, whether or not a
 * customer is set. With a customer, it shows an avatar, the name (or the phone when the name is
 * blank) and a close button that calls onDeselectCustomer.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Customer
import com.zennero.app.model.Localization
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary

/**
 * The phone cart's customer row: the bill's customer (a tap picks another, × takes it off), or an
 * "add customer" row when the bill has none.
 */
@Composable
fun CustomerBar(customer: Customer?, onSelectCustomer: () -> Unit, onDeselectCustomer: () -> Unit) {
    val lang = LocalAppLanguage.current
    // The row's click covers the avatar and text too, so a tap anywhere except the close button
    // calls onSelectCustomer.
    Row(
        Modifier.fillMaxWidth().background(CardSurface).clickable(onClick = onSelectCustomer)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (customer == null) {
            Icon(Icons.Default.PersonAdd, contentDescription = null, tint = PrimaryMaroon, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
            Text(Localization.get("Add customer", lang), color = PrimaryMaroon, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        } else {
            Avatar(customer, 32)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // A customer with a blank name is shown by phone number on the first line.
                Text(customer.name.ifBlank { customer.phone }, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1)
                // The second line appears only when the name and phone are both set, so a phone
                // used as the title is not repeated below.
                if (customer.name.isNotBlank() && customer.phone.isNotBlank()) {
                    Text(customer.phone, color = TextSecondary, fontSize = 11.sp, maxLines = 1)
                }
            }
            // This button takes its own tap, so removing the customer does not also open the
            // picker from the row's click.
            IconButton(onClick = onDeselectCustomer, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Close, contentDescription = Localization.get("Remove", lang), tint = TextSecondary)
            }
        }
    }
}
