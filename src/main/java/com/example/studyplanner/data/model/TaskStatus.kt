/*
 * Defines the three states a study task can be in.
 */
package com.example.studyplanner.data.model

/**
 * StudyTaskEntity defaults new tasks to Pending.
 */
enum class TaskStatus { Pending, Completed, Skipped }
