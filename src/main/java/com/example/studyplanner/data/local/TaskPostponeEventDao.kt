/*
 * Records task postponements and counts them by the date a task was moved from or moved to.
 */
package com.example.studyplanner.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.example.studyplanner.data.model.TaskPostponeEventEntity

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow

@Dao
interface TaskPostponeEventDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(event: TaskPostponeEventEntity): Long

    /**
     * BETWEEN also counts events whose original date falls exactly on either end date.
     */
    @Query("SELECT COUNT(*) FROM task_postpone_events WHERE originalDate BETWEEN :startDate AND :endDate")
    fun observePostponeCountBetween(startDate: LocalDate, endDate: LocalDate): Flow<Int>

    @Query(
        "SELECT COUNT(*) FROM task_postpone_events WHERE taskId = :taskId AND targetDate = :targetDate"
    )
    /**
     * Counts how many times this task has already been moved to the given date.
     */
    suspend fun countTargetForTask(taskId: Long, targetDate: LocalDate): Int
}
