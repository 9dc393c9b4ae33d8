/*
 * Drops archived tasks and keeps completed ones only under the All filter. It then orders open
 * tasks before completed ones, then by higher priority, earlier deadline, newer creation time and
 * higher id.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDate

internal fun filterAndSortGoalTasks(
    tasks: List<StudyTaskEntity>,
    filter: GoalTaskFilter
): List<StudyTaskEntity> {
    return tasks
        .asSequence()
        .filterNot { it.isArchived }
        .filter { filter == GoalTaskFilter.All || it.status != TaskStatus.Completed }
        .sortedWith(
            compareBy<StudyTaskEntity> { if (it.status == TaskStatus.Completed) 1 else 0 }
                .thenByDescending { it.priority }
                .thenBy { it.deadline ?: LocalDate.MAX }
                .thenByDescending { it.createdAt }
                .thenByDescending { it.id }
        )
        .toList()
}
