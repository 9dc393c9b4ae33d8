/*
 * Seven quiz modes, each carrying a fixed display label string.
 */
package com.example.studyplanner.ui

internal enum class QuizMode(val label: String) {
    All("全部练习"),
    Wrong("错题本"),
    Random("随机练习"),
    Unanswered("未做题"),
    Difficult("易错题"),
    Review("今日复习"),
    Favorite("收藏")
}
