package com.example.studyplanner.data.repository

import com.example.studyplanner.data.model.CheckInDeletedDateEntity
import com.example.studyplanner.data.model.StudyTaskEntity

suspend fun StudyRepository.deleteTask(task: StudyTaskEntity) {
    // Tasks with both a template and a date record that day as deleted; others record nothing.
    if (task.checkInTemplateId != null && task.scheduledDate != null) {
        checkInDeletedDateDao.insert(
            CheckInDeletedDateEntity(
                templateId = task.checkInTemplateId,
                date = task.scheduledDate
            )
        )
    }
    // Sessions are removed before their task.
    sessionDao.deleteSessionsForTask(task.id)
    taskDao.deleteById(task.id)
}
