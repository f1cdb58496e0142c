package com.zennero.app.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Map of table id → status, built off the UI state. */
internal class TableStatusMapFlow(private val upstream: Flow<PosUiState>) :
    Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        // Each collect starts a new collection of upstream; nothing is shared between collectors.
        upstream.collect(TableStatusMapCollector(collector))
    }
}
