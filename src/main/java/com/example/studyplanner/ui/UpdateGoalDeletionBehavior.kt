/*
 * Binds a SharedPreferences instance and a Compose string state to the package-level
 * updateGoalDeletionBehavior function. Callers then supply only the next GoalDeletionBehavior
 * value.
 */
package com.example.studyplanner.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class UpdateGoalDeletionBehavior(
    private val behaviorPreferences: SharedPreferences,
    private val goalDeletionBehaviorNameState: MutableState<String>
) : (GoalDeletionBehavior) -> Unit {
    override fun invoke(next: GoalDeletionBehavior) {
        updateGoalDeletionBehavior(
            behaviorPreferences,
            goalDeletionBehaviorNameState,
            next
        )
    }
}
