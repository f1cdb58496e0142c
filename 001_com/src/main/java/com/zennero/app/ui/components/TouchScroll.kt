package com.zennero.app.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Desktop scrolling follows the wheel but not a drag, and a touch screen on a desktop often
 * reports its touches as mouse input: this lets a drag of either kind scroll [state] too.
 */
private fun Modifier.dragScroll(state: ScrollableState): Modifier = pointerInput(state) {
    detectVerticalDragGestures { change, dragAmount ->
        change.consume()
        state.dispatchRawDelta(-dragAmount)
    }
}

/** [verticalScroll] that also scrolls when the content is dragged with a finger or the mouse. */
fun Modifier.touchVerticalScroll(state: ScrollState): Modifier = dragScroll(state).verticalScroll(state)

/** [LazyVerticalGrid] that also scrolls when dragged with a finger or the mouse. */
@Composable
fun TouchLazyVerticalGrid(
    cells: GridCells,
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: LazyGridScope.() -> Unit,
) {
    val state = rememberLazyGridState()
    LazyVerticalGrid(
        columns = cells,
        modifier = modifier.dragScroll(state),
        state = state,
        verticalArrangement = verticalArrangement,
        horizontalArrangement = horizontalArrangement,
        content = content,
    )
}
