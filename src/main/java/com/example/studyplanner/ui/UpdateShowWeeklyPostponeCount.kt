/*
 * Binds a SharedPreferences store and a Compose Boolean state holder into a Boolean callback that
 * passes both, with the new flag, to updateShowWeeklyPostponeCount.
 */
package com.example.studyplanner.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class UpdateShowWeeklyPostponeCount(
    private val statsPreferences: SharedPreferences,
    private val showWeeklyPostponeCount: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        updateShowWeeklyPostponeCount(
            statsPreferences = statsPreferences,
            showWeeklyPostponeCount = showWeeklyPostponeCount,
            enabled = enabled,
        )
    }
}
