/*
 * Wraps tasks and check-in templates in one type, so a mixed overview list can be sorted by shared
 * keys: status group, deadline, schedule date and creation time.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDate

internal sealed class OverviewListItem {
    abstract val statusGroup: Int
    abstract val deadlineSortDate: LocalDate
    abstract val scheduleSortDate: LocalDate
    abstract val createdAt: Long

    data class TaskItem(val task: StudyTaskEntity) : OverviewListItem() {
        /**
         * Completed tasks and inactive templates share group 1, and everything else is 0.
         */
        override val statusGroup = if (task.status == TaskStatus.Completed) 1 else 0
        override val deadlineSortDate: LocalDate = task.deadline ?: LocalDate.MAX
        override val scheduleSortDate: LocalDate = task.scheduledDate ?: LocalDate.MAX
        override val createdAt = task.createdAt
    }

    data class CheckInItem(val template: CheckInTaskTemplateEntity) : OverviewListItem() {
        override val statusGroup = if (template.isActive) 0 else 1
        /**
         * Templates have no dates, so they use LocalDate.MAX, the same value an undated task gets.
         */
        override val deadlineSortDate: LocalDate = LocalDate.MAX
        override val scheduleSortDate: LocalDate = LocalDate.MAX
        override val createdAt = template.createdAt
    }
}
