/*
 * Packages the preferences and selected theme-name state as a function object; invoking it with an
 * AppTheme forwards all three to updateAppTheme.
 */
package com.example.studyplanner.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.studyplanner.ui.theme.AppTheme

internal class AppThemeUpdater(
    private val themePreferences: SharedPreferences,
    private val selectedAppThemeName: MutableState<String>
) : (AppTheme) -> Unit {
    override fun invoke(value: AppTheme) {
        updateAppTheme(themePreferences, selectedAppThemeName, value)
    }
}
