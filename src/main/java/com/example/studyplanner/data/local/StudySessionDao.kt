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

    @Query("UPDATE study_sessions SET goalId = :targetGoalId WHERE goalId = :sourceGoalId")
    suspend fun moveSessionsToGoal(sourceGoalId: Long, targetGoalId: Long)

    @Query("DELETE FROM study_sessions WHERE goalId = :goalId")
    suspend fun deleteSessionsForGoal(goalId: Long)

    /**
     * Sessions with a null taskId or belonging to finished tasks are kept.
     */
    @Query("DELETE FROM study_sessions WHERE goalId = :goalId AND taskId IN (SELECT id FROM checklist_tasks WHERE isDone = 0)")
    suspend fun deleteSessionsForUnfinishedTasksInGoal(goalId: Long)

    @Query("UPDATE study_sessions SET goalId = :goalId WHERE taskId = :taskId")
    suspend fun updateGoalForTaskSessions(taskId: Long, goalId: Long?)

    /**
     * endTime is epoch milliseconds; days are bucketed in the device's local time zone by when a
     * session ended.
     */
    @Query("SELECT date(endTime / 1000, 'unixepoch', 'localtime') AS date, COUNT(*) AS count FROM study_sessions GROUP BY date(endTime / 1000, 'unixepoch', 'localtime') ORDER BY date")
    fun observeStudyDates(): Flow<List<DateCount>>

    /**
     * Seconds are summed before dividing, and integer division truncates: three 50-second sessions
     * give 150 / 60 = 2 minutes. The range includes its start and excludes its end.
     */
    @Query("SELECT date(endTime / 1000, 'unixepoch', 'localtime') AS date, SUM(durationSeconds) / 60 AS minutes FROM study_sessions WHERE endTime >= :startMillis AND endTime < :endMillis GROUP BY date(endTime / 1000, 'unixepoch', 'localtime') ORDER BY date")
    fun observeDailyMinutesBetween(startMillis: Long, endMillis: Long): Flow<List<DateMinutes>>

    /**
     * SUM over no rows is NULL, so COALESCE yields 0.
     */
    @Query("SELECT COALESCE(SUM(durationSeconds) / 60, 0) FROM study_sessions WHERE endTime >= :startMillis AND endTime < :endMillis")
    fun observeMinutesBetween(startMillis: Long, endMillis: Long): Flow<Int>

    /**
     * Sessions without a goal are left out.
     */
    @Query("SELECT goalId, SUM(durationSeconds) / 60 AS minutes FROM study_sessions WHERE endTime >= :startMillis AND endTime < :endMillis AND goalId IS NOT NULL GROUP BY goalId")
    fun observeGoalMinutesBetween(startMillis: Long, endMillis: Long): Flow<List<GoalMinutes>>
}
