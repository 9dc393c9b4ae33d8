package com.example.studyplanner.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.studyplanner.StudyReminder
import com.example.studyplanner.data.importer.GoalTaskImportPayload
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.data.repository.StudyRepository
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StudyPlannerViewModel(application: Application) : AndroidViewModel(application) {
    private val pendingGoalImport = MutableStateFlow<GoalTaskImportPayload?>(null)
    private val pendingGoalFileMerge = MutableStateFlow<GoalFileMergePreview?>(null)
    private val goalImportInProgress = MutableStateFlow(false)
    /**
     * No replay, so messages emitted while nothing collects are lost.
     */
    private val _events = MutableSharedFlow<UiEvent>()
    private val repository: StudyRepository

    fun addGoal(name: String, description: String, deadline: LocalDate?, priority: Int, status: GoalStatus) {
        launchSafely("添加目标") { repository.addGoal(name, description, deadline, priority, status) }
    }

    fun prepareGoalTaskImport(jsonText: String) {
        // Any earlier preview is dropped before validating, so a stale payload cannot be confirmed
        // while the new file is checked.
        pendingGoalImport.value = null
        pendingGoalFileMerge.value = null
        // Set before launching so confirm is already blocked when the coroutine starts.
        goalImportInProgress.value = true
        viewModelScope.launch {
            try {
                runCatching {
                    val payload = withContext(Dispatchers.Default) {
                        readGoalTaskImportPayload(jsonText, getApplication())
                    }
                    // A duplicate goal name is thrown here so it reaches the same failure message
                    // as a parse error.
                    if (repository.hasGoalNamed(payload.goalName)) {
                        throw IllegalArgumentException(
                            "已存在同名目标“${payload.goalName}”，请修改文件中的 goal.name"
                        )
                    }
                    payload
                }.onSuccess { payload ->
                    pendingGoalImport.value = payload
                }.onFailure { error ->
                    _events.emit(UiEvent.Message("目标任务文件校验失败：${error.message ?: "格式不正确"}"))
                }
            } finally {
                goalImportInProgress.value = false
            }
        }
    }

    fun confirmGoalTaskImport() {
        val payload = pendingGoalImport.value ?: return
        // Validation and import share this flag, so a confirm while either is running is ignored
        // and the same payload is never imported twice.
        if (goalImportInProgress.value) return
        goalImportInProgress.value = true
        viewModelScope.launch {
            try {
                runCatching {
                    repository.importGoalWithTasks(payload)
                }.onSuccess { result ->
                    pendingGoalImport.value = null
                    // A reminder that cannot be scheduled does not fail the import.
                    result.tasks.forEach { task ->
                        runCatching { StudyReminder.scheduleTask(getApplication(), task) }
                    }
                    // The count includes tasks whose reminder failed to schedule.
                    _events.emit(UiEvent.Message("已导入“${payload.goalName}”，共 ${result.tasks.size} 个任务"))
                }.onFailure { error ->
                    _events.emit(UiEvent.Message("导入目标失败：${error.message ?: "未知错误"}"))
                }
            } finally {
                goalImportInProgress.value = false
            }
        }
    }

    fun clearGoalTaskImport() {
        // Ignored while validating or importing, since a finishing validation would set the
        // payload again anyway.
        if (!goalImportInProgress.value) {
            pendingGoalImport.value = null
        }
    }

    fun showGoalTaskImportError(message: String) {
        viewModelScope.launch {
            _events.emit(UiEvent.Message("目标任务文件读取失败：$message"))
        }
    }

}
