/*
 * Declares the storage for check-in task templates: single inserts and updates, reads of all or
 * only active templates, and bulk statements that stop or restart templates. Stopping writes
 * isActive = 0 together with a stoppedAt timestamp. Reactivation restores only templates whose
 * stoppedAt equals a completed task's completedAt. The goal-wide statements stop, detach or move
 * the templates tied to one goal.
 */
package com.example.studyplanner.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.example.studyplanner.data.model.CheckInTaskTemplateEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface CheckInTaskTemplateDao {
    /**
     * An id that already exists makes the insert fail rather than replace the row; the returned
     * Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(template: CheckInTaskTemplateEntity): Long

    @Update
    suspend fun update(template: CheckInTaskTemplateEntity)

    /**
     * isActive 1 sorts before 0, so active templates come first, and each group runs newest first.
     */
    @Query("SELECT * FROM check_in_task_templates ORDER BY isActive DESC, createdAt DESC")
    fun observeTemplates(): Flow<List<CheckInTaskTemplateEntity>>

    @Query("SELECT * FROM check_in_task_templates WHERE isActive = 1")
    suspend fun getActiveTemplates(): List<CheckInTaskTemplateEntity>

    @Query("UPDATE check_in_task_templates SET isActive = 0, stoppedAt = :stoppedAt WHERE id = :templateId")
    suspend fun stopTemplate(templateId: Long, stoppedAt: Long)

    /**
     * Matches only when the task's completedAt equals the template's stoppedAt, so both must be
     * written with the same timestamp.
     */
    @Query(
        """
        UPDATE check_in_task_templates
        SET isActive = 1, stoppedAt = NULL
        WHERE isActive = 0 AND stoppedAt IS NOT NULL AND EXISTS (
            SELECT 1 FROM study_tasks
            WHERE checkInTemplateId = check_in_task_templates.id
                AND status = 'Completed'
                AND completedAt = check_in_task_templates.stoppedAt
        )
        """
    )
    /**
     * Example: a template stopped at 5000 comes back if one of its tasks is Completed with
     * completedAt 5000, but not if that completedAt is 5001.
     */
    suspend fun reactivateTemplatesStoppedByCompletedInstance()

    /**
     * The isActive = 1 filter leaves already stopped templates with their earlier stoppedAt, which
     * reactivation compares against.
     */
    @Query("UPDATE check_in_task_templates SET isActive = 0, stoppedAt = :stoppedAt WHERE goalId = :goalId AND isActive = 1")
    suspend fun stopTemplatesForGoal(goalId: Long, stoppedAt: Long)

    @Query(
        """
        UPDATE check_in_task_templates
        SET isActive = 0, stoppedAt = :stoppedAt
        WHERE isActive = 1 AND id IN (
            SELECT checkInTemplateId FROM study_tasks
            WHERE goalId = :goalId
                AND status != 'Completed'
                AND isArchived = 0
                AND checkInTemplateId IS NOT NULL
        )
        """
    )
    /**
     * Stops only templates that still have an unfinished, unarchived task in this goal; templates
     * whose tasks here are all completed or archived stay active.
     */
    suspend fun stopTemplatesForUnfinishedTasksInGoal(goalId: Long, stoppedAt: Long)

    @Query("UPDATE check_in_task_templates SET goalId = NULL WHERE goalId = :goalId")
    suspend fun clearGoalFromTemplates(goalId: Long)

    @Query("UPDATE check_in_task_templates SET goalId = :targetGoalId WHERE goalId = :sourceGoalId")
    suspend fun moveTemplatesToGoal(sourceGoalId: Long, targetGoalId: Long)
}
