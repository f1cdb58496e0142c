/*
 * Hands each emitted map of table id to status name to the view model's pushTableStatusChanges.
 */
package com.zennero.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class TableStatusChangesCollector(private val viewModel: PosViewModel) :
    FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        viewModel.pushTableStatusChanges(value)
    }
}
