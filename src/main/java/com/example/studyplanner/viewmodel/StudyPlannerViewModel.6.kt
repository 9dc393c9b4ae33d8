package com.example.studyplanner.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.studyplanner.FocusTimerStore
import com.example.studyplanner.PomodoroAlarm
import com.example.studyplanner.StudyReminder
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import com.example.studyplanner.data.repository.StudyRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableSharedFlow

// Actions that change study tasks and goals: recording focus sessions, postponing and
// restoring tasks, and updating, deleting and merging goals. Each action runs through
// launchSafely.
class StudyPlannerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: StudyRepository

    /**
     * There is no replay or buffer, so a message emitted while nothing collects is dropped.
     */
    private val _events = MutableSharedFlow<UiEvent>()

    fun recordFocusSession(task: StudyTaskEntity, actualMinutes: Int) {
        launchSafely("保存专注记录") {
            repository.recordFocusSession(task, actualMinutes)
        }
    }

    fun postponeTask(task: StudyTaskEntity) {
        launchSafely("推迟任务") {
            repository.postponeTask(task)
            // 86,400,000 ms is 24 hours. A null reminder time stays null, so only tasks that had a
            // reminder get a shifted one.
            val newTime = task.reminderAt?.let { it + 86_400_000L }
            val newDate = task.scheduledDate?.plusDays(1)
            // The task passed in still holds its old reminder and date, so the reminder is
            // scheduled from a copy with both moved forward one day.
            StudyReminder.scheduleTask(
                getApplication(),
                task.copy(reminderAt = newTime, scheduledDate = newDate)
            )
        }
    }

    fun restoreTask(task: StudyTaskEntity) {
        launchSafely("恢复任务") {
            repository.restoreTask(task.id)
            // The task object still carries its previous status, so the copy is marked Pending
            // before its reminder is scheduled again.
            StudyReminder.scheduleTask(
                getApplication(),
                task.copy(status = TaskStatus.Pending)
            )
        }
    }

    fun updateGoal(
        goal: GoalEntity,
        name: String,
        description: String,
        deadline: LocalDate?,
        priority: Int,
        status: GoalStatus
    ) {
        launchSafely("更新目标") {
            repository.updateGoal(goal, name, description, deadline, priority, status)
        }
    }

    fun deleteGoal(goal: GoalEntity, deleteTasks: Boolean) {
        launchSafely("删除目标") {
            val deletedTaskIds = repository.deleteGoal(goal.id, deleteTasks)
            deletedTaskIds.forEach { StudyReminder.cancelTask(getApplication(), it) }
            // With no stored timer, the id is null and never matches, so the timer is left
            // running.
            val activeTimerTaskId = FocusTimerStore.read(getApplication(), false)?.taskId
            if (activeTimerTaskId in deletedTaskIds) PomodoroAlarm.stop(getApplication())
        }
    }

    fun deleteUnfinishedTasksForGoal(goal: GoalEntity) {
        launchSafely("删除目标内未完成任务") {
            val deletedTaskIds = repository.deleteUnfinishedTasksForGoal(goal.id)
            deletedTaskIds.forEach { StudyReminder.cancelTask(getApplication(), it) }
            val activeTimerTaskId = FocusTimerStore.read(getApplication(), false)?.taskId
            if (activeTimerTaskId in deletedTaskIds) PomodoroAlarm.stop(getApplication())
            _events.emit(UiEvent.Message("已删除“${goal.name}”中的 ${deletedTaskIds.size} 个未完成任务"))
        }
    }

    fun mergeGoals(targetGoal: GoalEntity, sourceGoal: GoalEntity, mergedName: String) {
        launchSafely("合并目标") {
            val movedTaskCount = repository.mergeGoals(targetGoal.id, sourceGoal.id, mergedName)
            _events.emit(UiEvent.Message("目标已合并，并入 $movedTaskCount 个任务"))
        }
    }

}
