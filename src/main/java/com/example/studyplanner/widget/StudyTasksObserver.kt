/*
 * Room invalidation observer that watches study_tasks plus any extra tables given, and requests a
 * widget refresh on each change.
 */
package com.example.studyplanner.widget

import androidx.room.InvalidationTracker

class StudyTasksObserver(vararg otherTables: String) :
    InvalidationTracker.Observer(
        "study_tasks",
        *otherTables
    ) {
    /**
     * The tables set is ignored, so a change to any watched table triggers the same refresh.
     */
    override fun onInvalidated(tables: Set<String>) {
        WidgetUpdateCoordinator.requestRefresh()
    }
}
