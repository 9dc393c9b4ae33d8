/*
 * Binds a SharedPreferences instance and a Compose boolean state to the package-level
 * updateWrongBookAutoNextOnCorrect function. Callers then pass only the new flag value.
 */
package com.example.studyplanner.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class UpdateWrongBookAutoNextOnCorrect(
    private val questionPracticePreferences: SharedPreferences,
    private val wrongBookAutoNextOnCorrectState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(next: Boolean) {
        updateWrongBookAutoNextOnCorrect(
            questionPracticePreferences,
            wrongBookAutoNextOnCorrectState,
            next
        )
    }
}
