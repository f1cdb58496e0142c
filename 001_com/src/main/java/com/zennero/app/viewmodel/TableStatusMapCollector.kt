package com.zennero.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Projects the UI state to an id→status map and forwards it to [downstream]. */
internal class TableStatusMapCollector(private val downstream: FlowCollector<Map<String, String>>) :
    FlowCollector<PosUiState> {
    override suspend fun emit(value: PosUiState) {
        // Status is sent by enum name; a duplicate table id keeps its last entry.
        downstream.emit(value.myTables.associate { it.id to it.status.name })
    }
}
