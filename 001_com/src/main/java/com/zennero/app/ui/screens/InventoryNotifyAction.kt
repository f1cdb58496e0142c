package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.MenuItem
import com.zennero.app.viewmodel.PosViewModel

/**
 * The bell on an item card: turns "notify when in stock" on or off and says which. An item in
 * stock is toggled too, but the message says it can be ordered now.
 */
class InventoryNotifyAction(
    private val viewModel: PosViewModel,
    private val item: MenuItem,
    private val notificationMsg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleNotifyWhenAvailable(item.id)
        notificationMsg.value = if (item.isAvailable) {
            "Item is currently In Stock! You can go ahead and order it."
        } else {
            // item holds the value from before the toggle: on before means off now.
            "Notify when in stock turned ${if (item.notifyWhenAvailable) "OFF" else "ON"}"
        }
    }
}
