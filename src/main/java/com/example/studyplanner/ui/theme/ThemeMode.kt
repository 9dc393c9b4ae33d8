/*
 * Lists the appearance modes, each carrying a Chinese display label.
 */
package com.example.studyplanner.ui.theme

enum class ThemeMode(val label: String) {
    System("跟随系统"), Light("浅色"), Dark("深色")
}
