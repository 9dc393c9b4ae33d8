/*
 * Adapts the view model's JSON question-bank import into a plain string callback.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal fun questionBankImporter(viewModel: StudyPlannerViewModel): (String) -> Unit =
    viewModel::importQuestionBankFromJson
