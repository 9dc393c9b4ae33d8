/*
 * Suspend function object that forwards only the vertical part of a drag offset to
 * LazyReorderState.dragBy; the x part is dropped.
 */
package com.example.studyplanner.ui

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

internal class LazyReorderDragAction(
    private val state: LazyReorderState<*>,
    private val dragAmount: Offset
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        state.dragBy(dragAmount.y)
    }
}
