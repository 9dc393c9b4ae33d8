package com.example.studyplanner.data.repository

import com.example.studyplanner.data.model.StudySessionEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalTime
import java.time.ZoneId

internal suspend fun StudyRepository.completeTaskById(
    isCurrentRequest: () -> Boolean,
    taskId: Long,
    expectedCreatedAt: Long?,
    pendingOnly: Boolean,
    actualMinutes: Int?
): StudyRepository.CompletionResult {
    // A stale request returns Unavailable before anything is read or written.
    if (!isCurrentRequest()) {
        return StudyRepository.CompletionResult.Unavailable
    }

    val task = taskDao.getById(taskId) ?: return StudyRepository.CompletionResult.Unavailable
    // A null expectedCreatedAt skips this check; otherwise the stored createdAt must match
    // exactly.
    if (expectedCreatedAt != null && expectedCreatedAt != task.createdAt) {
        return StudyRepository.CompletionResult.Unavailable
    }
    // This runs before the archive and pending checks, so an archived completed task reports
    // AlreadyCompleted.
    if (task.status == TaskStatus.Completed) {
        return StudyRepository.CompletionResult.AlreadyCompleted
    }
    if (task.isArchived || (pendingOnly && task.status != TaskStatus.Pending)) {
        return StudyRepository.CompletionResult.Unavailable
    }

    val duration = actualMinutes ?: task.estimatedMinutes
    // Zero or negative minutes, whether given or estimated, leave the task untouched.
    if (duration <= 0) {
        return StudyRepository.CompletionResult.InvalidMinutes
    }

    val now = System.currentTimeMillis()
    // A scheduled task's session ends on its scheduled date at the current time of day.
    val sessionClock = task.scheduledDate?.let { scheduledDate ->
        scheduledDate
            .atTime(LocalTime.now())
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    } ?: now

    taskDao.updateStatus(task.id, TaskStatus.Completed, now)
    // A duration of 30 puts startedAt 1,800,000 ms before sessionClock.
    sessionDao.insert(
        StudySessionEntity(
            taskId = task.id,
            goalId = task.goalId,
            startedAt = sessionClock - duration * 60_000L,
            endedAt = sessionClock,
            durationMinutes = duration
        )
    )
    return StudyRepository.CompletionResult.Completed
}
