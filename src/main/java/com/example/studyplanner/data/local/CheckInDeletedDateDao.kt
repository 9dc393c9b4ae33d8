/*
 * Inserts and counts rows of check_in_deleted_dates, keyed by template id and date.
 */
package com.example.studyplanner.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.studyplanner.data.model.CheckInDeletedDateEntity
import java.time.LocalDate

@Dao
interface CheckInDeletedDateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(deletedDate: CheckInDeletedDateEntity)

    /**
     * The date is passed as ISO text through the converter. REPLACE keeps repeated dates to one
     * row, so the count is 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM check_in_deleted_dates WHERE templateId = :templateId AND date = :date")
    suspend fun countForDate(templateId: Long, date: LocalDate): Int
}
