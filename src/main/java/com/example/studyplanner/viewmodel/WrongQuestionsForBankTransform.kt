/*
 * Emits the repository's wrong questions for the given bank, or one empty list without a query
 * when bankId is null.
 */
package com.example.studyplanner.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Any?>.collectWrongQuestionsForBank(
    viewModel: StudyPlannerViewModel,
    bankId: Long?,
) {
    emitAll(
        if (bankId == null) {
            flowOf(emptyList<Any?>())
        } else {
            viewModel.repository.observeWrongQuestionsForBank(bankId)
        },
    )
}
