/*
 * Emits the question list for the given bank, or one empty list without querying the repository
 * when no bank is selected.
 */
package com.example.studyplanner.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Any?>.collectQuestionsForBank(
    viewModel: StudyPlannerViewModel,
    bankId: Long?,
) {
    emitAll(
        if (bankId == null) {
            flowOf(emptyList<Any?>())
        } else {
            viewModel.repository.observeQuestionsForBank(bankId)
        },
    )
}
