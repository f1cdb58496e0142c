package com.zennero.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.zennero.app.data.FirebaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Continuation of the wipe flow: deletes the selected parts in the cloud,
 * then applies the local reset and reports any parts that could not be
 * deleted. Nothing is deleted when the cloud could not be reached.
 */
internal fun PosViewModel.wipeDataParts(
    ok: Boolean,
    onResult: (String?) -> Unit,
    parts: Set<String>,
    at: Long,
    what: String,
    email: String,
) {
    if (!ok) {
        onResult("Could not reach the cloud. Check the internet and try again; nothing was deleted.")
        return
    }

    // Best-effort cloud deletion of the store nodes matching the chosen parts;
    // deleting orders clears the tableStatus node.
    val failed = mutableListOf<String>()
    var left = 0
    val cloudParts = buildList {
        if ("orders" in parts) add("tableStatus")
        if ("purchases" in parts) add("purchases")
        if ("notices" in parts) add("notices")
    }
    left = cloudParts.size

    fun finish() {
        applyDataReset(at, what, true)
        onResult(
            if (failed.isEmpty()) null
            else "Done, but these could not be deleted in the cloud: ${failed.joinToString()}."
        )
    }

    // With no cloud parts selected there is no callback to wait for, so the reset happens at once.
    if (left == 0) {
        finish()
        return
    }
    cloudParts.forEach { field ->
        FirebaseManager.removeStoreNode(email, field) { ok ->
            // A failure on tableStatus is not reported.
            var done = false
            // The failure list and countdown share one lock in case callbacks run concurrently, so
            // only the callback that brings left to zero sees done.
            synchronized(failed) {
                if (!ok && field != "tableStatus") failed.add(field)
                left -= 1
                done = left == 0
            }
            // finish runs once, on the main thread, after every removal has answered.
            if (done) viewModelScope.launch(Dispatchers.Main) { finish() }
        }
    }
}
