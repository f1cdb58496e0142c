/*
 * Renders an inline edit form whose name, phone, error and editing flags live in caller-owned
 * MutableState holders, so the text survives recomposition and the caller decides what opens the
 * form. Save sends the current text to PosViewModel.updateCustomer, which returns null on success
 * or an error message. Cancel and a successful save both close the form and clear the error.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.zennero.app.ui.theme.StatusOccupiedRed as Red
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Customer
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

/**
 * Inline edit form for a customer's name and phone, shown as a list item of the customer detail.
 * Saving closes the form on success, otherwise shows the error returned by the view model.
 */
@Composable
internal fun LazyItemScope.CustomerDetailContent(
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    errState: MutableState<String>,
    viewModel: PosViewModel,
    customer: Customer,
    editingState: MutableState<Boolean>,
) {
    // The rounded shape is applied to both clip and border so their corners match, and the padding
    // comes last so the fields sit inside the border.
    Column(
      modifier =
          Modifier
              .fillMaxWidth()
              .clip(RoundedCornerShape(12.dp))
              .border(1.dp, PrimaryMaroon.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
              .padding(10.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // component1 reads the current value and component2 returns its setter, so each keystroke
      // writes straight into the caller's state.
      OutlinedTextField(value = nameState.component1(), onValueChange = { nameState.component2().invoke(it) }, modifier = Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
      // KeyboardType.Phone only picks the soft keyboard layout; the field still accepts any text.
      OutlinedTextField(value = phoneState.component1(), onValueChange = { phoneState.component2().invoke(it) }, modifier = Modifier.fillMaxWidth(), label = { Text("Phone") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
      // A blank string means "no error", which is why both exit paths reset errState to "".
      if (errState.component1().isNotBlank()) {
        Text(errState.component1(), color = Red, fontSize = 12.sp)
      }

      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // The text is passed as typed, with no trimming; a null result is treated as success.
        Button(onClick = {
          val err = viewModel.updateCustomer(customer.id, nameState.component1(), phoneState.component1())
          if (err == null) {
            editingState.component2().invoke(false)
            errState.component2().invoke("")
          } else {
            // On failure the form stays open with the user's text intact, so they can correct it
            // and retry.
            errState.component2().invoke(err)
          }
        }, colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon), content = { Text("Save") })
        // Cancel does not reset nameState or phoneState, so the unsaved text stays in the caller's
        // state.
        TextButton(onClick = {
          editingState.component2().invoke(false)
          errState.component2().invoke("")
        }, content = { Text("Cancel") })
      }
    }
}
