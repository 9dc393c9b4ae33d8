/*
 * Holds app-wide UI constants and small helpers shared across screens: navigation tab order,
 * Simplified Chinese date and time formatters, the title font, a composition local for opening the
 * drawer, theme-style checks, preference file and key names, and pomodoro presets. The normalize
 * functions map stored preference strings onto current enum names and fall back to defaults, so a
 * bad stored value never throws.
 */
package com.example.studyplanner.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import com.example.studyplanner.BuildConfig
import com.example.studyplanner.R
import com.example.studyplanner.ui.theme.AppTheme
import com.example.studyplanner.ui.theme.StudyThemeTokens
import com.example.studyplanner.ui.theme.ThemeVisualStyle

import java.time.format.DateTimeFormatter
import java.util.Locale

internal val AppNavigationTabs = listOf(AppTab.Plan, AppTab.Meals, AppTab.Goals, AppTab.Stats)

/**
 * "Today" maps to Plan; otherwise valueOf throws on unknown names and runCatching turns that into
 * Plan, so "Goals" stays "Goals" and "Foo" becomes "Plan".
 */
internal fun normalizedAppTabName(name: String): String =
    if (name == "Today") AppTab.Plan.name else runCatching { AppTab.valueOf(name) }.getOrDefault(AppTab.Plan).name

/**
 * Full weekday names come from the Simplified Chinese locale.
 */
internal val DateFormatter = DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.SIMPLIFIED_CHINESE)
internal val MonthFormatter = DateTimeFormatter.ofPattern("yyyy年M月", Locale.SIMPLIFIED_CHINESE)
internal val CompactDateFormatter = DateTimeFormatter.ofPattern("M月d日", Locale.SIMPLIFIED_CHINESE)
internal val TimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.SIMPLIFIED_CHINESE)
/**
 * Monday-first labels, so index 0 is Monday.
 */
internal val WeekLabels = listOf("一", "二", "三", "四", "五", "六", "日")
internal val PageTitleFontFamily = FontFamily(Font(R.font.simli))
/**
 * Null by default, so composables without a provider must handle having no drawer to open.
 */
internal val LocalOpenDrawer = staticCompositionLocalOf<(() -> Unit)?> { null }
internal val AppVersionLabel = BuildConfig.VERSION_NAME

internal val StudyThemeTokens.isSuJian: Boolean
    get() = visualStyle == ThemeVisualStyle.SuJian
internal val StudyThemeTokens.isZhiYu: Boolean
    get() = visualStyle == ThemeVisualStyle.ZhiYu

internal const val ThemePreferencesName = "study_planner_theme_preferences"
internal const val AppThemePreferenceKey = "app_theme"
internal const val ThemeModePreferenceKey = "theme_mode"
internal const val BehaviorPreferencesName = "study_planner_behavior_preferences"
internal const val GoalDeletionBehaviorPreferenceKey = "goal_deletion_behavior"
internal const val ShowWeeklyPostponeCountPreferenceKey = "show_weekly_postpone_count"
internal const val StatsPreferencesName = "study_planner_stats_preferences"
internal const val QuestionPracticePreferencesName = "study_planner_question_practice_preferences"
internal const val WrongBookAutoNextOnCorrectPreferenceKey = "wrong_book_auto_next_on_correct"
internal const val WrongBookAutoRemoveOnCorrectPreferenceKey = "wrong_book_auto_remove_on_correct"

internal fun normalizeAppThemeName(name: String): String =
    if (name == "Textile") "SuJian" else name

/**
 * Unknown or empty names resolve to AppTheme.Default instead of throwing.
 */
internal fun appThemeFromPreference(name: String): AppTheme =
    runCatching { AppTheme.valueOf(normalizeAppThemeName(name)) }.getOrDefault(AppTheme.Default)
internal const val CustomPomodoroOption = -1
internal val PomodoroPresetMinutes = listOf(15, 25, 45, 50, 90)
