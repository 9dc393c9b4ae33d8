/*
 * Picks and orders the pending, unarchived tasks a widget shows. It also builds the Chinese date
 * text for each row from the task's scheduled date and deadline.
 */
package com.example.studyplanner.widget

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDate

/**
 * Returns a new list; empty input or no matching task yields an empty list.
 */
fun selectWidgetTasks(tasks: List<StudyTaskEntity>, config: WidgetConfig, today: LocalDate): List<StudyTaskEntity> {
    return tasks
        .asSequence()
        .filter { it.status == TaskStatus.Pending && !it.isArchived }
        .filter {
            when (config.scope) {
                WidgetScope.Today -> it.scheduledDate == today
                WidgetScope.All -> true
                // Goal scope with a null goalId selects nothing, not even tasks whose own goalId
                // is null.
                WidgetScope.Goal -> config.goalId != null && it.goalId == config.goalId
            }
        }
        // Undated tasks last, manually ordered tasks first, then newest and highest priority first.
        .sortedWith(
            compareBy<StudyTaskEntity> { it.scheduledDate ?: LocalDate.MAX }
                .thenBy { it.manualOrder == null }
                .thenBy { it.manualOrder }
                .thenByDescending { it.priority }
                .thenByDescending { it.createdAt }
                .thenByDescending { it.id },
        )
        .toList()
}

/**
 * Relative words for today and tomorrow; otherwise month and day, with the year prefixed only when
 * it differs from today's year.
 */
private fun dateLabel(today: LocalDate, date: LocalDate): String = when {
    date == today -> "今天"
    date == today.plusDays(1) -> "明天"
    date.year == today.year -> "${date.monthValue}月${date.dayOfMonth}日"
    else -> "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
}

fun widgetTaskDate(task: StudyTaskEntity, today: LocalDate): String {
    val scheduled = task.scheduledDate?.let { dateLabel(today, it) }
    val deadline = task.deadline?.let {
        val label = "截止 ${dateLabel(today, it)}"
        // Overdue only when the deadline is strictly before today; a deadline of today is not
        // flagged.
        if (it < today) "$label · 已逾期" else label
    }
    // Example: on 3月2日, scheduled today with deadline yesterday gives "今天 · 截止 3月1日 · 已逾期";
    // with neither date, the placeholder is returned.
    return listOfNotNull(scheduled, deadline).joinToString(" · ").ifEmpty { "未安排日期" }
}
