package com.example.studyplanner.data.repository

import androidx.room.withTransaction
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.local.CheckInDeletedDateDao
import com.example.studyplanner.data.local.CheckInTaskTemplateDao
import com.example.studyplanner.data.local.MealEntryDao
import com.example.studyplanner.data.local.StudyTaskDao
import com.example.studyplanner.data.local.TaskPostponeEventDao
import com.example.studyplanner.data.model.MealEntryEntity
import com.example.studyplanner.data.model.MealType
import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate

class StudyRepository(
    private val database: AppDatabase,
    private val taskDao: StudyTaskDao,
    private val mealEntryDao: MealEntryDao,
    private val checkInTemplateDao: CheckInTaskTemplateDao,
    private val checkInDeletedDateDao: CheckInDeletedDateDao,
    private val taskPostponeEventDao: TaskPostponeEventDao
) {
    /**
     * Backfills check-in tasks for every active template, from its start date through the earlier
     * of today and its end date. For example, a template that started 3 days ago with no end date
     * is checked on 4 dates.
     */
    suspend fun syncCheckInTasks(today: LocalDate) {
        // One transaction, so the existence checks and inserts for a date cannot interleave with
        // another sync.
        database.withTransaction {
            // Runs first so that reactivated templates are included in the query below.
            checkInTemplateDao.reactivateTemplatesStoppedByCompletedInstance()
            val templates = checkInTemplateDao.getActiveTemplates()
            for (template in templates) {
                // A null end date means today. The list is never empty because today is always
                // present.
                val end = listOfNotNull(today, template.endDate).min()
                if (end.isBefore(template.startDate)) continue
                var checkInDate = template.startDate
                while (!checkInDate.isAfter(end)) {
                    if (shouldOccurOn(template, checkInDate)) {
                        // A date recorded as deleted is never recreated.
                        val deleted = checkInDeletedDateDao.countForDate(template.id, checkInDate) > 0
                        // An instance counts only if it is not the target of a postponement.
                        val hasCompletedInstance =
                            taskDao.getCheckInInstances(template.id, checkInDate).any { task ->
                                taskPostponeEventDao.countTargetForTask(task.id, checkInDate) == 0
                            }
                        // Because an existing instance blocks the insert, repeated syncs add at
                        // most one task per template and date.
                        if (!deleted && !hasCompletedInstance) {
                            taskDao.insert(
                                StudyTaskEntity(
                                    goalId = template.goalId,
                                    title = template.title,
                                    planDate = checkInDate,
                                    estimatedMinutes = template.estimatedMinutes,
                                    priority = template.priority,
                                    checkInTemplateId = template.id,
                                    manualOrder = nextTaskManualOrder(checkInDate)
                                )
                            )
                        }
                    }
                    checkInDate = checkInDate.plusDays(1)
                }
            }
        }
    }

    suspend fun addMealEntry(
        note: String,
        imageUri: String?,
        entryDate: LocalDate,
        mealType: MealType,
        eatenAt: String
    ) {
        val cleanNote = note.trim()
        // An entry needs a note or an image. Whitespace alone counts as nothing, and the call is
        // silently dropped.
        if (cleanNote.isEmpty() && imageUri.isNullOrBlank()) return
        // A blank image URI is stored as null.
        mealEntryDao.insert(
            MealEntryEntity(
                entryDate = entryDate,
                note = cleanNote,
                imagePath = imageUri?.takeIf { it.isNotBlank() },
                mealType = mealType,
                eatenAt = eatenAt,
                aiAnalysis = ""
            )
        )
    }

    suspend fun updateMealEntry(
        entry: MealEntryEntity,
        note: String,
        imageUri: String?,
        mealType: MealType,
        eatenAt: String
    ) {
        val cleanNote = note.trim()
        // When both are empty, the stored entry is left unchanged rather than cleared.
        if (cleanNote.isEmpty() && imageUri.isNullOrBlank()) return
        // The entry date is kept, and the AI analysis is reset because the content may have
        // changed.
        mealEntryDao.update(
            entry.copy(
                note = cleanNote,
                imagePath = imageUri?.takeIf { it.isNotBlank() },
                mealType = mealType,
                eatenAt = eatenAt,
                aiAnalysis = ""
            )
        )
    }

}
