package com.example.studyplanner.data.repository

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus

suspend fun StudyRepository.postponeTasks(tasks: List<StudyTaskEntity>) {
    // Only pending tasks with a scheduled date are postponed, and the rest are skipped.
    tasks
        .filter { it.status == TaskStatus.Pending && it.scheduledDate != null }
        .forEach { postponeTask(it) }
}
