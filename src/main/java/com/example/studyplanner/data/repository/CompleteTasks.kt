package com.example.studyplanner.data.repository

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus

internal suspend fun StudyRepository.completeTasks(tasks: List<StudyTaskEntity>) {
    // Completed tasks are skipped, and each remaining task is completed with its estimated
    // minutes.
    tasks
        .filter { task -> task.status != TaskStatus.Completed }
        .forEach { task -> completeTask(task, task.estimatedMinutes) }
}
