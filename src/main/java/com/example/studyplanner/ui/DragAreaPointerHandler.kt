/*
 * Handles long-press drag gestures for one item of a reorderable list through the mutable states
 * passed in. Drag start marks this item's id as dragged and zeroes the vertical offset. Each drag
 * event adds its y delta to that offset and passes the offset and the displayed list to
 * moveDraggedItemIfNeeded. Drag end compares the displayed order with the original items and
 * reports it only if it changed. Drag cancel puts the original items back.
 */
package com.example.studyplanner.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Long-press drag handling for one item of a reorderable column.
internal class DragAreaPointerHandler(
    private val id: Long,
    private val draggedItemIdState: MutableState<Long?>,
    private val dragOffsetYState: MutableFloatState,
    private val itemKey: (Any?) -> Any,
    private val items: List<Any?>,
    private val onReorder: (List<Any?>) -> Unit,
    private val displayedItemsState: MutableState<List<Any?>>,
    private val itemHeights: Map<Long, Int>,
    private val defaultItemHeightPx: Float,
    private val itemSpacingPx: Float
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // The callbacks run only after a long press. onDrag consumes every change before checking
        // the id, so an event is swallowed even when another id is marked as dragged.
        detectDragGesturesAfterLongPress(
            onDragStart = { _ ->
                draggedItemIdState.value = id
                dragOffsetYState.floatValue = 0f
            },
            onDragEnd = {
                val reorderedItems = displayedItemsState.value
                val orderChanged = reorderedItems.map(itemKey) != items.map(itemKey)
                draggedItemIdState.value = null
                dragOffsetYState.floatValue = 0f
                if (orderChanged) {
                    // Order is compared by itemKey, so keys [1,2,3] versus [2,1,3] trigger this
                    // call, while dropping an item back in place does not. The drag state is
                    // already cleared here.
                    onReorder(reorderedItems)
                }
            },
            onDragCancel = {
                displayedItemsState.value = items
                draggedItemIdState.value = null
                dragOffsetYState.floatValue = 0f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                if (draggedItemIdState.value != id) return@detectDragGesturesAfterLongPress
                dragOffsetYState.floatValue += dragAmount.y
                moveDraggedItemIfNeeded(
                    itemKey = itemKey,
                    draggedItemIdState = draggedItemIdState,
                    displayedItemsState = displayedItemsState,
                    dragOffsetState = dragOffsetYState,
                    itemHeights = itemHeights,
                    defaultItemHeightPx = defaultItemHeightPx,
                    itemSpacingPx = itemSpacingPx
                )
            }
        )
    }
}
