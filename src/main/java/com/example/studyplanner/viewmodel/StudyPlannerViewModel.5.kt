package com.example.studyplanner.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.studyplanner.StudyReminder
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.repository.StudyRepository
import java.time.LocalDate

class StudyPlannerViewModel(
    application: Application,
    private val repository: StudyRepository
) : AndroidViewModel(application) {
    fun updateTask(
        task: StudyTaskEntity,
        title: String,
        notes: String,
        parentTaskId: Long?,
        goalId: Long?,
        estimatedMinutes: Int,
        scheduledDate: LocalDate?,
        deadline: LocalDate?,
        priority: Int,
        reminderAt: Long?,
        deadlineReminderAt: Long?
    ) = launchSafely("更新任务") {
        repository.updateTask(
            task = task,
            title = title,
            notes = notes,
            parentTaskId = parentTaskId,
            goalId = goalId,
            estimatedMinutes = estimatedMinutes,
            scheduledDate = scheduledDate,
            deadline = deadline,
            priority = priority,
            reminderAt = reminderAt,
            deadlineReminderAt = deadlineReminderAt
        )
        // The incoming task still holds its old values, so the copy applies the edits before
        // scheduling; otherwise the reminder would use the stale title, dates and times. This only
        // runs once the repository update returns.
        StudyReminder.scheduleTask(getApplication(), task.copy(
            title = title.trim(), scheduledDate = scheduledDate, deadline = deadline,
            reminderAt = reminderAt, deadlineReminderAt = deadlineReminderAt
        ))
    }

    fun reorderTasks(tasks: List<StudyTaskEntity>) = launchSafely("调整任务顺序") { repository.reorderTasks(tasks) }
    fun duplicateTask(task: StudyTaskEntity) = launchSafely("复制任务") { repository.duplicateTask(task) }
    fun archiveTask(task: StudyTaskEntity) = launchSafely("归档任务") { repository.setTaskArchived(task, true) }
    fun unarchiveTask(task: StudyTaskEntity) = launchSafely("取消归档") { repository.setTaskArchived(task, false) }
    fun completeTasks(tasks: List<StudyTaskEntity>) = launchSafely("批量完成任务") {
        repository.completeTasks(tasks)
        // Reminders are cancelled only after the repository call returns, so a failed batch leaves
        // every reminder in place.
        tasks.forEach { StudyReminder.cancelTask(getApplication(), it.id) }
    }

    fun postponeTasks(tasks: List<StudyTaskEntity>) = launchSafely("批量推迟任务") {
        repository.postponeTasks(tasks)
        tasks.forEach { task ->
            val newDate = task.scheduledDate?.plusDays(1)
            // Shift the reminder by one day in milliseconds
            val newReminder = task.reminderAt?.plus(86_400_000L)
            // Only the scheduled date and reminder time move in this copy, and null values stay
            // null.
            StudyReminder.scheduleTask(getApplication(), task.copy(scheduledDate = newDate, reminderAt = newReminder))
        }
    }

    fun archiveTasks(tasks: List<StudyTaskEntity>) = launchSafely("批量归档任务") { repository.archiveTasks(tasks) }
    fun deleteTask(task: StudyTaskEntity) = launchSafely("删除任务") {
        repository.deleteTask(task)
        StudyReminder.cancelTask(getApplication(), task.id)
    }
    /**
     * With no actual time given, the task's estimated minutes are recorded as the time spent.
     */
    fun completeTask(task: StudyTaskEntity) { completeTask(task, task.estimatedMinutes) }
    fun completeTask(task: StudyTaskEntity, actualMinutes: Int) = launchSafely("完成任务") {
        repository.completeTask(task, actualMinutes)
        StudyReminder.cancelTask(getApplication(), task.id)
    }

}
