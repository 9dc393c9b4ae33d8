/*
 * Bundles one theme's colors, its card shape, background start and end colors, and style flags
 * into a single immutable value.
 */
package com.example.studyplanner.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * As a data class, token sets with equal fields compare equal, and copy() can change single
 * fields.
 */
data class StudyThemeTokens(
    val planCalendarColor: Color,
    val todayBorderColor: Color,
    val checkInBadgeColor: Color,
    val checkInBadgeContentColor: Color,
    val dialogContainerColor: Color,
    val drawerContainerColor: Color,
    val pageTitleColor: Color,
    val cardContainerColor: Color,
    val cardBorderColor: Color,
    val actionButtonContainerColor: Color,
    val navigationBarContainerColor: Color,
    val isForest: Boolean,
    val backgroundStart: Color,
    val backgroundEnd: Color,
    val cardShape: Shape,
    val decoratedBackground: Boolean,
    val visualStyle: ThemeVisualStyle
)
