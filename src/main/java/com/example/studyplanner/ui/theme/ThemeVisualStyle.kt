/*
 * Lists the fixed set of visual styles a theme can take.
 */
package com.example.studyplanner.ui.theme

enum class ThemeVisualStyle {
    Default,
    Forest,
    SuJian,
    ZhiYu,
}
