/*
 * Defines four app tabs, each pairing a Chinese display label with an outlined Material icon.
 */
package com.example.studyplanner.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order below fixes each constant's ordinal and its position in values().
 */
enum class AppTab(val label: String, val icon: ImageVector) {
    Meals("饮食", Icons.Outlined.Restaurant),
    Plan("计划", Icons.Outlined.CalendarMonth),
    Goals("目标", Icons.Outlined.Flag),
    Stats("统计", Icons.Outlined.BarChart)
}
