/*
 * Adapts the StudyUiState flow into a QuestionBankUiState flow by passing each upstream value
 * through toQuestionBankUiState as it is collected.
 */
package com.example.studyplanner.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class QuestionBankUiStateFlow(
    private val upstream: Flow<StudyUiState>,
) : Flow<QuestionBankUiState> {
    override suspend fun collect(collector: FlowCollector<QuestionBankUiState>) {
        upstream.collect { value -> collector.emit(value.toQuestionBankUiState()) }
    }
}
