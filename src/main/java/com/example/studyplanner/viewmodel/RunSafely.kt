package com.example.studyplanner.viewmodel

/**
 * Runs the block and emits any thrown error's message, prefixed by action, as a UI event.
 */
internal suspend fun StudyPlannerViewModel.runSafely(action: String, block: suspend () -> Unit) {
    runCatching { block() }
        .onFailure { error -> _events.emit(UiEvent.Message("${action}失败：${error.message ?: "未知错误"}")) }
}
