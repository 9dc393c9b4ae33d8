/*
 * Packages the preferences and selected theme-mode state as a function object; invoking it with a
 * ThemeMode forwards all three to updateThemeMode.
 */
package com.example.studyplanner.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.studyplanner.ui.theme.ThemeMode

internal class ThemeModeUpdater(
    private val themePreferences: SharedPreferences,
    private val selectedThemeModeName: MutableState<String>
) : (ThemeMode) -> Unit {
    override fun invoke(value: ThemeMode) {
        updateThemeMode(themePreferences, selectedThemeModeName, value)
    }
}
