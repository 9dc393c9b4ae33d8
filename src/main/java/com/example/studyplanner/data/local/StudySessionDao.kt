package com.example.studyplanner.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.example.studyplanner.data.model.DateCount
import com.example.studyplanner.data.model.DateMinutes
import com.example.studyplanner.data.model.GoalMinutes
import com.example.studyplanner.data.model.StudySessionEntity

import kotlinx.coroutines.flow.Flow

/**
 * 学习记录 DAO。
 */
@Dao
interface StudySessionDao {
    @Insert
    suspend fun insert(session: StudySessionEntity): Long

    @Query("DELETE FROM study_sessions WHERE taskId = :taskId")
    suspend fun deleteSessionsForTask(taskId: Long)

    @Query("UPDATE study_sessions SET goalId = NULL WHERE goalId = :goalId")
    suspend fun clearGoalFromSessions(goalId: Long)

    /**
     * Sessions of the source goal's tasks move too, even when their own goalId differs.
     */
    @Query(
        """
        UPDATE study_sessions
        SET goalId = :targetGoalId
        WHERE goalId = :sourceGoalId
            OR taskId IN (SELECT id FROM study_tasks WHERE goalId = :sourceGoalId)
        """
    )
    suspend fun moveSessionsToGoal(sourceGoalId: Long, targetGoalId: Long)

    @Query("DELETE FROM study_sessions WHERE goalId = :goalId OR taskId IN (SELECT id FROM study_tasks WHERE goalId = :goalId)")
    suspend fun deleteSessionsForGoal(goalId: Long)

    /**
     * Sessions with a null taskId or belonging to finished or archived tasks are kept.
     */
    @Query(
        """
        DELETE FROM study_sessions
        WHERE taskId IN (
            SELECT id FROM study_tasks
            WHERE goalId = :goalId AND status != 'Completed' AND isArchived = 0
        )
        """
    )
    suspend fun deleteSessionsForUnfinishedTasksInGoal(goalId: Long)

    @Query("UPDATE study_sessions SET goalId = :goalId WHERE taskId = :taskId")
    suspend fun updateGoalForTaskSessions(taskId: Long, goalId: Long?)

    /**
     * endedAt (startedAt when still open) is epoch milliseconds; days are bucketed in the device's
     * local time zone, one row per day with count 1, newest first.
     */
    @Query(
        """
        SELECT date(COALESCE(endedAt, startedAt) / 1000, 'unixepoch', 'localtime') AS date,
               1 AS count
        FROM study_sessions
        GROUP BY date
        ORDER BY date DESC
        """
    )
    fun observeStudyDates(): Flow<List<DateCount>>

    /**
     * Whole minutes are summed per local day. The range includes its start and excludes its end.
     */
    @Query(
        """
        SELECT date(COALESCE(endedAt, startedAt) / 1000, 'unixepoch', 'localtime') AS date,
               COALESCE(SUM(durationMinutes), 0) AS minutes
        FROM study_sessions
        WHERE COALESCE(endedAt, startedAt) >= :startMillis
          AND COALESCE(endedAt, startedAt) < :endMillis
        GROUP BY date
        ORDER BY date
        """
    )
    fun observeDailyMinutesBetween(startMillis: Long, endMillis: Long): Flow<List<DateMinutes>>

    /**
     * SUM over no rows is NULL, so COALESCE yields 0.
     */
    @Query(
        """
        SELECT COALESCE(SUM(durationMinutes), 0)
        FROM study_sessions
        WHERE COALESCE(endedAt, startedAt) >= :startMillis
            AND COALESCE(endedAt, startedAt) < :endMillis
        """
    )
    fun observeMinutesBetween(startMillis: Long, endMillis: Long): Flow<Int>

    /**
     * Sessions without a goal are grouped under the name 无目标.
     */
    @Query(
        """
        SELECT study_sessions.goalId AS goalId,
               COALESCE(goals.name, '无目标') AS goalName,
               COALESCE(SUM(study_sessions.durationMinutes), 0) AS minutes
        FROM study_sessions
        LEFT JOIN goals ON goals.id = study_sessions.goalId
        WHERE COALESCE(study_sessions.endedAt, study_sessions.startedAt) >= :startMillis
          AND COALESCE(study_sessions.endedAt, study_sessions.startedAt) < :endMillis
        GROUP BY study_sessions.goalId, goals.name
        ORDER BY minutes DESC
        """
    )
    fun observeGoalMinutesBetween(startMillis: Long, endMillis: Long): Flow<List<GoalMinutes>>
}
