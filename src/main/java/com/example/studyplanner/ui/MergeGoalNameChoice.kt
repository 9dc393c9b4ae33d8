package com.example.studyplanner.ui

/**
 * Declaration order fixes ordinal and entries order, so reordering changes both.
 */
private enum class MergeGoalNameChoice { A, B, Custom }
