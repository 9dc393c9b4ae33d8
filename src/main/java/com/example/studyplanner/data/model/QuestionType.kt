/*
 * Fixed set of question kinds, each carrying a display label string.
 */
package com.example.studyplanner.data.model

enum class QuestionType(val label: String) {
    Single("单选"),
    Multiple("多选"),
    Indeterminate("不定项")
}
