/*
 * Records which dates have been deleted for a check-in template, and counts those records for one
 * template and date. Inserts go through one insert adapter, built in init and reused, inside a
 * write transaction. countForDate prepares its own read-only statement on each call. Both paths
 * turn the LocalDate into text with the same AppConverters instance, so a stored row matches a
 * later lookup only when the converter gives identical strings for that date.
 */
package com.example.studyplanner.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.studyplanner.data.model.CheckInDeletedDateEntity

import java.time.LocalDate

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class CheckInDeletedDateDao_Impl(
  __db: RoomDatabase,
) : CheckInDeletedDateDao {
  private val __db: RoomDatabase

  /**
   * The insert binding and the count query share this instance, so both write and compare the same
   * date text.
   */
  private val __appConverters: AppConverters = AppConverters()

  private val __insertAdapterOfCheckInDeletedDateEntity: EntityInsertAdapter<CheckInDeletedDateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCheckInDeletedDateEntity = object : EntityInsertAdapter<CheckInDeletedDateEntity>() {
      // OR REPLACE: the (templateId, date) key makes a repeat a no-op instead of an error.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `check_in_deleted_dates` (`templateId`,`date`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CheckInDeletedDateEntity) {
        statement.bindLong(1, entity.templateId)
        val _tmp: String? = __appConverters.localDateToString(entity.date)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction; the adapter binds templateId first, then
   * the converted date.
   */
  public override suspend fun insert(deletedDate: CheckInDeletedDateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCheckInDeletedDateEntity.insert(_connection, deletedDate)
  }

  /**
   * Counts the matching deleted-date rows. If the converter turns the date into null, the query
   * compares date = NULL, which never matches, so the result is 0.
   */
  public override suspend fun countForDate(templateId: Long, date: LocalDate): Int {
    val _sql: String = "SELECT COUNT(*) FROM check_in_deleted_dates WHERE templateId = ? AND date = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, templateId)
        _argIndex = 2
        val _tmp: String? = __appConverters.localDateToString(date)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _result: Int
        // COUNT(*) yields one row even when nothing matches, holding 0; the else branch covers
        // only a statement that steps no row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
