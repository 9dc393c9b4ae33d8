/*
 * Holds drag-to-reorder state for a lazy list. displayedItems is a working copy that a drag
 * rearranges, while sourceItems tracks the latest list supplied from outside. Callers call
 * startDrag, then dragBy for each pointer delta, then finishDrag. Swaps are decided against the
 * list's current visible layout, and dragOffsetY is how far the dragged row is drawn from its
 * laid-out slot.
 */
package com.example.studyplanner.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs

internal class LazyReorderState<T>(
    initialItems: List<T>,
    private var itemKey: (T) -> Long,
    private var lazyItemKey: (T) -> Any,
    private var onReorder: (List<T>) -> Unit,
    val listState: LazyListState
) {
    private var sourceItems: List<T> = initialItems

    var displayedItems by mutableStateOf(initialItems)
        private set

    var draggedItemId by mutableStateOf<Long?>(null)
        private set

    var dragOffsetY by mutableFloatStateOf(0f)
        private set

    fun sync(items: List<T>) {
        sourceItems = items
        // During a drag, outside updates only refresh sourceItems, so the working order isn't
        // overwritten mid-gesture.
        if (draggedItemId == null && displayedItems != items) displayedItems = items
    }

    fun updateCallbacks(itemKey: (T) -> Long, lazyItemKey: (T) -> Any, onReorder: (List<T>) -> Unit) {
        this.itemKey = itemKey
        this.lazyItemKey = lazyItemKey
        this.onReorder = onReorder
    }

    fun startDrag(itemId: Long) {
        draggedItemId = itemId
        dragOffsetY = 0f
    }

    suspend fun dragBy(deltaY: Float) {
        val draggingId = draggedItemId ?: return
        dragOffsetY += deltaY
        val visibleItems = listState.layoutInfo.visibleItemsInfo
        val dragged = displayedItems.firstOrNull { itemKey(it) == draggingId } ?: return
        // Returns early if the dragged row is outside the visible layout, though the offset has
        // already accumulated.
        val draggedInfo = visibleItems.firstOrNull { it.key == lazyItemKey(dragged) } ?: return
        val draggedCenter = draggedInfo.offset + draggedInfo.size / 2f + dragOffsetY
        val displayedKeys = displayedItems.map(lazyItemKey).toHashSet()
        val target = visibleItems
            .filter { it.key in displayedKeys && it.key != draggedInfo.key }
            .minByOrNull { abs(it.offset + it.size / 2f - draggedCenter) }
        if (target != null) {
            val from = displayedItems.indexOfFirst { itemKey(it) == draggingId }
            val to = displayedItems.indexOfFirst { lazyItemKey(it) == target.key }
            // Move only once the dragged center has passed the target's center
            val crossed = when {
                to > from -> draggedCenter > target.offset + target.size / 2f
                to < from -> draggedCenter < target.offset + target.size / 2f
                else -> false
            }
            if (from >= 0 && to >= 0 && crossed) {
                displayedItems = moveItem(displayedItems, from, to)
                // Rebases the offset onto the row's new slot, taken to be where the target was
                // laid out; for example, an offset of 70 with the target 60 lower leaves 10.
                dragOffsetY -= target.offset - draggedInfo.offset
            }
        }
        // Auto-scroll when the dragged item nears either edge of the viewport
        val layout = listState.layoutInfo
        val edge = 72f
        // Scrolls 24 pixels per dragBy call while the center is within 72 of an edge, using the
        // center from before any move.
        val autoScroll = when {
            draggedCenter < layout.viewportStartOffset + edge -> -24f
            draggedCenter > layout.viewportEndOffset - edge -> 24f
            else -> 0f
        }
        if (autoScroll != 0f) listState.scrollBy(autoScroll)
    }

    fun finishDrag(commit: Boolean) {
        val reordered = displayedItems
        draggedItemId = null
        dragOffsetY = 0f
        // A commit notifies only when the order actually changed, and a cancel restores the last
        // synced list; after a commit, displayedItems keeps the new order until sync.
        when {
            commit && reordered != sourceItems -> onReorder(reordered)
            !commit -> displayedItems = sourceItems
        }
    }
}

/**
 * Returns a copy with the item at from moved to to; the items between shift by one.
 */
internal fun <T> moveItem(items: List<T>, from: Int, to: Int): List<T> =
    items.toMutableList().apply { add(to, removeAt(from)) }
