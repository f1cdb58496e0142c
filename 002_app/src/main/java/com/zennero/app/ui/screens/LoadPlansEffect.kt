/*
 * Holds the view model so that the suspend effect can request plan loading.
 */
package com.zennero.app.ui.screens

// Loads the available plans when the settings screen is composed
private data class LoadPlansEffect(
    val viewModel: com.zennero.app.viewmodel.PosViewModel,
)

private suspend inline fun LoadPlansEffect.effect() {
    viewModel.loadPlans()
}
