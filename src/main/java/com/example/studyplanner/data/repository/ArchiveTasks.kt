package com.example.studyplanner.data.repository

import com.example.studyplanner.data.model.StudyTaskEntity

internal suspend fun StudyRepository.archiveTasks(tasks: List<StudyTaskEntity>) {
    // Each task is updated on its own, so an empty list writes nothing.
    tasks.forEach { task ->
        taskDao.update(task.copy(isArchived = true))
    }
}
