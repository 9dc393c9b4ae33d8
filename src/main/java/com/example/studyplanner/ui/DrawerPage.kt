/*
 * Lists the drawer's pages, each pairing a display label with an outlined Material icon; the help
 * icon is the auto-mirrored variant, which flips in right-to-left layouts.
 */
package com.example.studyplanner.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Quiz
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class DrawerPage(val label: String, val icon: ImageVector) {
    QuestionBank("题库背题", Icons.Outlined.Quiz),
    Settings("设置", Icons.Outlined.Settings),
    Guide("用户指南", Icons.AutoMirrored.Outlined.HelpOutline)
}
