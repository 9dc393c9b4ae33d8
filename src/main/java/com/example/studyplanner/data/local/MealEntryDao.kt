/*
 * Declares meal-entry storage: insert, update and delete by id, plus flows over one day's entries,
 * over all entries, and over per-day entry counts in a date range.
 */
package com.example.studyplanner.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.example.studyplanner.data.model.DateCount
import com.example.studyplanner.data.model.MealEntryEntity

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow

@Dao
interface MealEntryDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entry: MealEntryEntity): Long

    @Update
    suspend fun update(entry: MealEntryEntity)

    @Query("SELECT * FROM meal_entries WHERE entryDate = :date ORDER BY createdAt DESC")
    fun observeEntriesForDate(date: LocalDate): Flow<List<MealEntryEntity>>

    /**
     * Dates ascend, while the entries inside one day run newest first.
     */
    @Query("SELECT * FROM meal_entries ORDER BY entryDate ASC, createdAt DESC")
    fun observeAllEntries(): Flow<List<MealEntryEntity>>

    /**
     * The range includes startDate and excludes endDateExclusive.
     */
    @Query(
        """
        SELECT entryDate AS date, COUNT(*) AS count
        FROM meal_entries
        WHERE entryDate >= :startDate AND entryDate < :endDateExclusive
        GROUP BY entryDate
        """
    )
    /**
     * Example: a startDate on a Monday and an endDateExclusive on the following Monday cover
     * Monday to Sunday; a day with no entries yields no row rather than a zero count.
     */
    fun observeEntryCountsByDate(startDate: LocalDate, endDateExclusive: LocalDate): Flow<List<DateCount>>

    @Query("DELETE FROM meal_entries WHERE id = :entryId")
    suspend fun deleteById(entryId: Long)
}
