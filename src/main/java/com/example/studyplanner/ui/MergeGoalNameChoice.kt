/*
 * Three fixed options, A, B and Custom, for a merge name.
 */
package com.example.studyplanner.ui

internal enum class MergeGoalNameChoice { A, B, Custom }
