package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.importer.GoalTaskImportPayload

/**
 * 合并目标导入预览状态的纯函数逻辑。
 */
fun mergeGoalsUiState(
    state: StudyUiState,
    preview: GoalTaskImportPayload?,
    fileMergePreview: GoalFileMergePreview?,
    inProgress: Boolean
) = state.toGoalsUiState().copy(
    importPreview = preview,
    fileMergePreview = fileMergePreview,
    importInProgress = inProgress
)
