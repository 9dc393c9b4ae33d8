/*
 * Lists the app's themes, with each constant holding a fixed label string.
 */
package com.example.studyplanner.ui.theme

enum class AppTheme(val label: String) {
    Default("默认"),
    Forest("森息"),
    SuJian("素笺"),
    ZhiYu("织屿")
}
