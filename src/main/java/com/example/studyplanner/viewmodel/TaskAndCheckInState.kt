/*
 * Returns a copy of the task-level StudyUiState with its check-in template list replaced and all
 * other fields kept.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.CheckInTaskTemplateEntity

internal fun taskAndCheckInState(
    state: StudyUiState,
    checkInTemplates: List<CheckInTaskTemplateEntity>,
) = state.copy(
    checkInTemplates = checkInTemplates,
)
