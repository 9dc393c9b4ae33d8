/*
 * Two ways to delete a goal, each with a label and a description.
 */
package com.example.studyplanner.ui

enum class GoalDeletionBehavior(val label: String, val description: String) {
    KeepTasks(
        label = "任务变为无目标任务",
        description = "只删除目标，目标内的任务和学习记录都会保留"
    ),
    DeleteTasks("目标和任务一并删除", "删除目标内的全部任务及其学习记录，此操作无法撤销")
}
