/*
 * Renders a full-width green button inside a lazy list item that either hands the customer to a
 * bill callback or starts a new order through the view model. Whether onUseForBill is null decides
 * both the click action and the label, so the two describe the same action.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zennero.app.ui.theme.StatusAvailableGreen as Green
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.Customer
import com.zennero.app.viewmodel.PosViewModel

/**
 * onUseForBill acts as the mode switch. When it is set, the click passes the whole customer object
 * to it. When it is null, only customer.id reaches the view model.
 */
internal class CustomerUseButtonItem(
    private val onUseForBill: ((Customer) -> Unit)?,
    private val customer: Customer,
    private val viewModel: PosViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        val green = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = Green)
        val shape = RoundedCornerShape(12.dp)
        // The button fills the row's width at a fixed 48dp height, so it does not grow taller with
        // its label.
        val modifier = Modifier.fillMaxWidth().height(48.dp)

        Button(
            onClick = {
                // Without a bill callback, start a fresh order for this customer
                if (onUseForBill != null) onUseForBill(customer)
                else viewModel.startOrderForCustomer(customer.id)
            },
            modifier = modifier,
            shape = shape,
            colors = green,
        ) {
            // The content description is null, so screen readers depend on the label text alone to
            // describe the button.
            Icon(Icons.Default.Add, null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            // The label repeats the null check used in onClick. If one branch changes without the
            // other, the text will name an action the button does not perform.
            Text(
                if (onUseForBill != null) "Use for this bill"
                else "New order for this customer",
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}
