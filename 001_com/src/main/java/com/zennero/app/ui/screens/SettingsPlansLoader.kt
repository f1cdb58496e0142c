/*
 * A suspend call that asks the view model to load plans, callable only with a CoroutineScope
 * receiver.
 */
package com.zennero.app.ui.screens

import com.zennero.app.viewmodel.PosViewModel
import kotlinx.coroutines.CoroutineScope

internal class SettingsPlansLoader(
    private val viewModel: PosViewModel
) {
    suspend operator fun CoroutineScope.invoke() {
        viewModel.loadPlans()
    }
}
