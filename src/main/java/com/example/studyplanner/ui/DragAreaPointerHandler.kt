package com.example.studyplanner.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Long-press drag handling for one item of a reorderable column.
internal class DragAreaPointerHandler(
    private val id: Long,
    private val draggedItemIdDelegate: MutableState<Long?>,
    private val dragOffsetYDelegate: MutableFloatState,
    private val itemKey: (Any?) -> Any,
    private val items: List<Any?>,
    private val onReorder: (List<Any?>) -> Unit,
    private val displayedItemsDelegate: MutableState<List<Any?>>,
    private val itemHeights: Map<Long, Int>,
    private val defaultItemHeightPx: Float,
    private val itemSpacingPx: Float
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Dragging starts only after a long press. Every exit path clears the dragged id and
        // offset, so no stale drag state outlives a gesture. Cancel restores the order from items,
        // dropping any moves made mid-drag. Drag events are consumed even when another item is
        // being dragged, but only the dragged item moves anything.
        detectDragGesturesAfterLongPress(
            onDragStart = { _ ->
                draggedItemIdDelegate.value = id
                dragOffsetYDelegate.floatValue = 0f
            },
            onDragEnd = {
                val reorderedItems = displayedItemsDelegate.value
                val orderChanged = reorderedItems.map(itemKey) != items.map(itemKey)
                draggedItemIdDelegate.value = null
                dragOffsetYDelegate.floatValue = 0f
                if (orderChanged) {
                    // This runs only when the key sequence differs from items, so a drop back in
                    // the starting slot reports nothing. Drag state is already cleared by this
                    // point.
                    onReorder(reorderedItems)
                }
            },
            onDragCancel = {
                displayedItemsDelegate.value = items
                draggedItemIdDelegate.value = null
                dragOffsetYDelegate.floatValue = 0f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                if (draggedItemIdDelegate.value != id) return@detectDragGesturesAfterLongPress
                dragOffsetYDelegate.floatValue += dragAmount.y
                moveDraggedItemIfNeeded(
                    itemKey = itemKey,
                    draggedItemIdState = draggedItemIdDelegate,
                    displayedItemsState = displayedItemsDelegate,
                    dragOffsetState = dragOffsetYDelegate,
                    itemHeights = itemHeights,
                    defaultItemHeightPx = defaultItemHeightPx,
                    itemSpacingPx = itemSpacingPx
                )
            }
        )
    }
}
