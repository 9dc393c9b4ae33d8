/*
 * Declares the Room queries over study_tasks: inserts and updates, day-list and reminder lookups,
 * counts and minute sums for statistics, and bulk goal cleanups. Most reads skip archived rows
 * (isArchived = 0), but getById, getCheckInInstances, getIdsByGoalId and observeAllTasks do not.
 * Date ranges differ: observeTaskCountsByDate excludes its end date, while the BETWEEN queries
 * include both ends. The goal cleanups pair with the session DAO's goal methods, and queries that
 * find tasks by goalId must run before those task rows are deleted or moved.
 */
package com.example.studyplanner.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.example.studyplanner.data.model.DateCount
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow

@Dao
interface StudyTaskDao {
    /**
     * Aborts with an exception on a key clash and returns the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(task: StudyTaskEntity): Long

    /**
     * Matches the row by primary key and overwrites all of its columns.
     */
    @Update
    suspend fun update(task: StudyTaskEntity)

    @Query("SELECT * FROM study_tasks WHERE id = :taskId LIMIT 1")
    suspend fun getById(taskId: Long): StudyTaskEntity?

    @Query(
        """
        SELECT * FROM study_tasks
        WHERE scheduledDate = :date AND isArchived = 0
        ORDER BY COALESCE(manualOrder, 999999), priority DESC, createdAt DESC
        """
    )
    /**
     * Tasks without a manualOrder sort as 999999, after explicitly ordered ones, then by higher
     * priority and then newer createdAt. For example, manualOrder values 1, null, 2 come out as 1,
     * 2, null.
     */
    fun observeTasksForDate(date: LocalDate): Flow<List<StudyTaskEntity>>

    @Query(
        """
        SELECT * FROM study_tasks
        WHERE scheduledDate = :date AND isArchived = 0
        ORDER BY COALESCE(manualOrder, 999999), priority DESC, createdAt DESC
        """
    )
    /**
     * One-shot read with the same filter and order as observeTasksForDate; keep the two ORDER BY
     * clauses in step.
     */
    suspend fun getTasksForDate(date: LocalDate): List<StudyTaskEntity>

    @Query(
        """
        SELECT * FROM study_tasks
        WHERE reminderAt IS NOT NULL
            AND status IN ('Pending', 'Overdue')
            AND isArchived = 0
        """
    )
    /**
     * Reminder candidates are any unarchived task with a reminder time that is still Pending or
     * Overdue, whatever its date.
     */
    suspend fun getPendingReminderTasks(): List<StudyTaskEntity>

    @Query(
        """
        SELECT scheduledDate as date, COUNT(*) as count FROM study_tasks
        WHERE scheduledDate >= :startDate AND scheduledDate < :endDateExclusive AND isArchived = 0
        GROUP BY scheduledDate
        ORDER BY scheduledDate
        """
    )
    /**
     * The end date is exclusive here, unlike the BETWEEN queries below, and days without tasks
     * produce no row.
     */
    fun observeTaskCountsByDate(startDate: LocalDate, endDateExclusive: LocalDate): Flow<List<DateCount>>

    @Query(
        """
        SELECT COUNT(*) FROM study_tasks
        WHERE scheduledDate BETWEEN :startDate AND :endDate AND isArchived = 0
        """
    )
    /**
     * BETWEEN includes both dates, so a seven-day span runs from the start date to the start date
     * plus six days.
     */
    fun observeScheduledCountBetween(startDate: LocalDate, endDate: LocalDate): Flow<Int>

    @Query(
        """
        SELECT COUNT(*) FROM study_tasks
        WHERE scheduledDate BETWEEN :startDate AND :endDate
            AND status = 'Completed'
            AND isArchived = 0
        """
    )
    fun observeCompletedScheduledCountBetween(startDate: LocalDate, endDate: LocalDate): Flow<Int>

    @Query(
        """
        SELECT COALESCE(SUM(estimatedMinutes), 0) FROM study_tasks
        WHERE scheduledDate BETWEEN :startDate AND :endDate AND isArchived = 0
        """
    )
    /**
     * COALESCE returns 0 instead of NULL when no task matches.
     */
    fun observeEstimatedMinutesBetween(startDate: LocalDate, endDate: LocalDate): Flow<Int>

    @Query(
        """
        SELECT COUNT(*) FROM study_tasks
        WHERE completedAt >= :startMillis
            AND completedAt < :endMillis
            AND status = 'Completed'
            AND isArchived = 0
        """
    )
    /**
     * Filters on completion time in milliseconds over [startMillis, endMillis), not on
     * scheduledDate.
     */
    fun observeCompletedCountBetween(startMillis: Long, endMillis: Long): Flow<Int>

    /**
     * The caller supplies completedAt, and passing null clears it.
     */
    @Query("UPDATE study_tasks SET status = :status, completedAt = :completedAt WHERE id = :taskId")
    suspend fun updateStatus(taskId: Long, status: TaskStatus, completedAt: Long?)

    @Query(
        """
        UPDATE study_tasks
        SET scheduledDate = :scheduledDate,
            status = :status,
            completedAt = :completedAt,
            manualOrder = :manualOrder,
            reminderAt = :reminderAt
        WHERE id = :taskId
        """
    )
    /**
     * Writes all five columns at once, so any null argument clears that column.
     */
    suspend fun updateScheduleAndStatus(
        taskId: Long,
        scheduledDate: LocalDate,
        status: TaskStatus,
        completedAt: Long?,
        manualOrder: Int?,
        reminderAt: Long?
    )

    @Query("UPDATE study_tasks SET manualOrder = :manualOrder WHERE id = :taskId")
    suspend fun updateManualOrder(taskId: Long, manualOrder: Int?)

    @Query(
        """
        SELECT * FROM study_tasks
        WHERE status IN ('Pending', 'Overdue') AND isArchived = 0
        ORDER BY scheduledDate ASC, COALESCE(manualOrder, 999999), priority DESC
        """
    )
    /**
     * Oldest scheduled date first, then the same manual order and priority rules as the day list.
     */
    suspend fun getPendingTasks(): List<StudyTaskEntity>

    @Query(
        """
        SELECT * FROM study_tasks
        WHERE checkInTemplateId = :templateId AND scheduledDate = :date
        """
    )
    /**
     * No isArchived filter, so archived instances for the template and date are returned too.
     */
    suspend fun getCheckInInstances(templateId: Long, date: LocalDate): List<StudyTaskEntity>

    @Query("DELETE FROM study_tasks WHERE id = :taskId")
    suspend fun deleteById(taskId: Long)

    @Query("SELECT id FROM study_tasks WHERE goalId = :goalId")
    suspend fun getIdsByGoalId(goalId: Long): List<Long>

    /**
     * Same unfinished filter as deleteUnfinishedByGoalId, so the ids match the rows that call
     * removes.
     */
    @Query("SELECT id FROM study_tasks WHERE goalId = :goalId AND status != 'Completed' AND isArchived = 0")
    suspend fun getUnfinishedIdsByGoalId(goalId: Long): List<Long>

    /**
     * Also removes archived and completed tasks. Delete their sessions and clear parent references
     * first, because those queries find tasks by goalId.
     */
    @Query("DELETE FROM study_tasks WHERE goalId = :goalId")
    suspend fun deleteByGoalId(goalId: Long)

    @Query("DELETE FROM study_tasks WHERE goalId = :goalId AND status != 'Completed' AND isArchived = 0")
    suspend fun deleteUnfinishedByGoalId(goalId: Long)

    @Query("UPDATE study_tasks SET goalId = NULL WHERE goalId = :goalId")
    suspend fun clearGoalFromTasks(goalId: Long)

    @Query("UPDATE study_tasks SET goalId = :targetGoalId WHERE goalId = :sourceGoalId")
    suspend fun moveTasksToGoal(sourceGoalId: Long, targetGoalId: Long)

    @Query(
        """
        UPDATE study_tasks
        SET parentTaskId = NULL
        WHERE parentTaskId IN (SELECT id FROM study_tasks WHERE goalId = :goalId)
        """
    )
    /**
     * Unlinks child tasks whose parent belongs to the goal, including children that sit in other
     * goals.
     */
    suspend fun clearParentReferencesToGoalTasks(goalId: Long)

    @Query(
        """
        UPDATE study_tasks
        SET parentTaskId = NULL
        WHERE parentTaskId IN (
            SELECT id FROM study_tasks
            WHERE goalId = :goalId AND status != 'Completed' AND isArchived = 0
        )
        """
    )
    /**
     * Narrower counterpart using the unfinished filter, to run before deleteUnfinishedByGoalId.
     */
    suspend fun clearParentReferencesToUnfinishedGoalTasks(goalId: Long)

    @Query(
        """
        SELECT * FROM study_tasks
        ORDER BY scheduledDate DESC, createdAt DESC
        """
    )
    /**
     * Includes archived tasks, with the newest scheduled date first.
     */
    fun observeAllTasks(): Flow<List<StudyTaskEntity>>
}
