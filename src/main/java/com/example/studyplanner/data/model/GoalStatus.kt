/*
 * Four states a goal can hold; GoalEntity defaults to Active.
 */
package com.example.studyplanner.data.model

enum class GoalStatus {
    Active,
    Completed,
    Paused,
    Archived
}
