/*
 * After a failed save, restores the earlier config, or deletes it if absent, then requests a
 * refresh.
 */
package com.example.studyplanner.widget

suspend fun restorePreviousConfigOnError(previous: WidgetConfig?, store: WidgetConfigStore, id: Int) {
    if (previous == null) store.delete(id) else store.save(id, previous)
    WidgetUpdateCoordinator.requestRefresh()
}
