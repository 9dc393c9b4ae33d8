/*
 * Declares goal storage: insert, update, lookup by id, delete and name counting, plus two
 * observable lists in priority order, one of them joined with per-goal task and study-time totals.
 */
package com.example.studyplanner.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalProgress

import kotlinx.coroutines.flow.Flow

@Dao
interface GoalDao {
    /**
     * A clashing id makes the insert fail; the returned Long is the row id of the new goal.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(goal: GoalEntity): Long

    @Update
    suspend fun update(goal: GoalEntity)

    /**
     * Returns null when no goal has this id.
     */
    @Query("SELECT * FROM goals WHERE id = :goalId LIMIT 1")
    suspend fun getById(goalId: Long): GoalEntity?

    @Query("DELETE FROM goals WHERE id = :goalId")
    suspend fun deleteById(goalId: Long)

    /**
     * Exact, case-sensitive match; callers trim the name first.
     */
    @Query("SELECT COUNT(*) FROM goals WHERE name = :name")
    suspend fun countByName(name: String): Int

    /**
     * Higher priority comes first; within equal priority, the most recently created goal comes
     * first.
     */
    @Query("SELECT * FROM goals ORDER BY priority DESC, createdAt DESC")
    fun observeGoals(): Flow<List<GoalEntity>>

    /**
     * Same order as observeGoals. taskCount and completedCount leave archived tasks out, which
     * archivedTaskCount counts; studyMinutes sums the goal's sessions.
     */
    @Query(
        """
        SELECT goals.*,
            (SELECT COUNT(*) FROM study_tasks
                WHERE study_tasks.goalId = goals.id AND study_tasks.isArchived = 0) AS taskCount,
            (SELECT COUNT(*) FROM study_tasks
                WHERE study_tasks.goalId = goals.id AND study_tasks.isArchived = 0
                    AND study_tasks.status = 'Completed') AS completedCount,
            (SELECT COUNT(*) FROM study_tasks
                WHERE study_tasks.goalId = goals.id AND study_tasks.isArchived = 1) AS archivedTaskCount,
            (SELECT COALESCE(SUM(study_sessions.durationMinutes), 0) FROM study_sessions
                WHERE study_sessions.goalId = goals.id) AS studyMinutes
        FROM goals
        ORDER BY priority DESC, createdAt DESC
        """
    )
    /**
     * Example: a goal with three unarchived tasks (two Completed), one archived task and sessions
     * of 25 and 40 minutes gives taskCount 3, completedCount 2, archivedTaskCount 1 and
     * studyMinutes 65; with no sessions, COALESCE yields 0 rather than NULL.
     */
    fun observeGoalProgress(): Flow<List<GoalProgress>>
}
