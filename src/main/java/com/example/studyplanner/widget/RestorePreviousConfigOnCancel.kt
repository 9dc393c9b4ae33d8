/*
 * Restores the widget's earlier config, deleting it when none existed, then requests a refresh.
 */
package com.example.studyplanner.widget

suspend fun restorePreviousConfigOnCancel(previous: WidgetConfig?, store: WidgetConfigStore, id: Int) {
    if (previous == null) store.delete(id) else store.save(id, previous)
    WidgetUpdateCoordinator.requestRefresh()
}
