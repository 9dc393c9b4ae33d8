/*
 * Binds a SharedPreferences instance and a Compose boolean state to the package-level
 * updateWrongBookAutoRemoveOnCorrect function. Callers then pass only the new boolean flag.
 */
package com.example.studyplanner.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class UpdateWrongBookAutoRemoveOnCorrect(
    private val questionPracticePreferences: SharedPreferences,
    private val wrongBookAutoRemoveOnCorrectState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(next: Boolean) {
        updateWrongBookAutoRemoveOnCorrect(
            questionPracticePreferences,
            wrongBookAutoRemoveOnCorrectState,
            next
        )
    }
}
