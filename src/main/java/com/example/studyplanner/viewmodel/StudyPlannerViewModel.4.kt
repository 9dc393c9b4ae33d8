package com.example.studyplanner.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.studyplanner.StudyReminder
import com.example.studyplanner.data.AppDatabase
import com.example.studyplanner.data.importer.GoalTaskImportPayload
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.repository.StudyRepository
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class StudyPlannerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = StudyRepository(AppDatabase.get(application))
    private val _events = MutableSharedFlow<UiEvent>()

    private val pendingGoalImport = MutableStateFlow<GoalTaskImportPayload?>(null)
    private val pendingGoalFileMerge = MutableStateFlow<GoalFileMergePreview?>(null)
    private val goalImportInProgress = MutableStateFlow(false)

    fun prepareGoalTaskMerge(targetGoal: GoalEntity, jsonText: String) {
        // Any earlier preview is dropped first, so a failed parse never leaves a stale one to
        // confirm.
        pendingGoalImport.value = null
        pendingGoalFileMerge.value = null
        // The flag is set before launching, so a confirm call made while parsing returns early.
        goalImportInProgress.value = true
        viewModelScope.launch {
            try {
                val parsed = runCatching {
                    withContext(Dispatchers.Default) { parseGoalTaskImport(jsonText) }
                }
                parsed.onSuccess { payload ->
                    pendingGoalFileMerge.value = GoalFileMergePreview(targetGoal, payload)
                }
                parsed.exceptionOrNull()?.let { error ->
                    _events.emit(UiEvent.Message("合并文件校验失败：${error.message ?: "格式不正确"}"))
                }
            } finally {
                // Reset even on a parse failure, so later confirm calls are not blocked.
                goalImportInProgress.value = false
            }
        }
    }

    fun confirmGoalTaskMerge(mergedName: String) {
        val preview = pendingGoalFileMerge.value ?: return
        // Only one merge may run at a time, and never while a file is still being parsed.
        if (goalImportInProgress.value) return
        goalImportInProgress.value = true
        viewModelScope.launch {
            try {
                runCatching {
                    // On failure the preview is kept, so the same merge can be confirmed again.
                    repository.mergeGoalWithImport(preview.targetGoal.id, preview.payload, mergedName)
                }.onSuccess { result ->
                    pendingGoalFileMerge.value = null
                    // A reminder that cannot be scheduled does not stop the others
                    result.tasks.forEach { task ->
                        runCatching { StudyReminder.scheduleTask(getApplication(), task) }
                    }
                    // The count includes tasks whose reminder failed to schedule.
                    _events.emit(UiEvent.Message("已合并文件中的 ${result.tasks.size} 个任务"))
                }.onFailure { error ->
                    _events.emit(UiEvent.Message("合并目标文件失败：${error.message ?: "未知错误"}"))
                }
            } finally {
                goalImportInProgress.value = false
            }
        }
    }

    fun clearGoalTaskMerge() {
        // Cancelling is ignored while work runs; parsing would set a new preview anyway.
        if (!goalImportInProgress.value) pendingGoalFileMerge.value = null
    }

    fun showGoalTaskMergeError(message: String) {
        viewModelScope.launch {
            _events.emit(UiEvent.Message("合并文件读取失败：$message"))
        }
    }

    fun addTask(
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
    ) = launchSafely("添加任务") {
        val task = repository.addTask(title, notes, parentTaskId, goalId, estimatedMinutes, scheduledDate, deadline, priority, reminderAt, deadlineReminderAt)
        // A null result means no task was added, so no reminder is scheduled.
        if (task != null) StudyReminder.scheduleTask(getApplication(), task)
    }

}
