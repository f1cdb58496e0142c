/*
 * Draws a customer header inside a lazy list item and drives two boolean flags that the caller
 * owns. The customer and both MutableState holders are fixed at construction. Each invoke draws
 * the avatar, a name and phone column, and two icon buttons. Edit flips its flag on every tap,
 * while delete only ever sets its flag to true.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.Customer
import com.zennero.app.ui.theme.TextSecondary

// Header row of the customer detail: avatar, name and phone, plus edit and delete actions.
class CustomerRowContent(
    private val customer: Customer,
    private val editing: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit {
        // Delegating to the passed-in states makes the click lambdas write to the caller's
        // holders, so whatever reads them recomposes.
        var editing by this.editing
        var confirmDelete by this.confirmDelete
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(customer, 52)
            Spacer(Modifier.width(12.dp))

            // Weight 1f gives this column all width left after the avatar and spacer, keeping both
            // buttons at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A blank name, whether empty or only whitespace, shows "No name", and a long one
                // is cut to one line with an ellipsis.
                Text(
                    customer.name.ifBlank { "No name" },
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(customer.phone, color = TextSecondary, fontSize = 13.sp)
            }
            IconButton(onClick = { editing = !editing }) { EditIcon() }
            IconButton(onClick = { confirmDelete = true }) { DeleteIcon() }
        }
    }
}
