/*
 * Reads and writes rows of the meal_entries table for MealEntryDao. Entities are bound into
 * statements through an insert adapter and an update adapter built once in the constructor. Rows
 * are read back column by column, and AppConverters turns dates and meal types into text and back.
 * Writes run as suspending calls inside a write transaction, while the three observe methods
 * return Flows that rerun their query whenever meal_entries changes.
 */
package com.example.studyplanner.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.studyplanner.data.model.DateCount
import com.example.studyplanner.data.model.MealEntryEntity
import com.example.studyplanner.data.model.MealType

import java.time.LocalDate

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Every conversion in this class goes through the single __appConverters instance, so a date or
 * meal type is written in the same text form that the reads parse back.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class MealEntryDao_Impl(
  __db: RoomDatabase,
) : MealEntryDao {
  /**
   * The one database that every method prepares and runs its statements against.
   */
  private val __db: RoomDatabase

  private val __appConverters: AppConverters = AppConverters()

  private val __insertAdapterOfMealEntryEntity: EntityInsertAdapter<MealEntryEntity>

  private val __updateAdapterOfMealEntryEntity: EntityDeleteOrUpdateAdapter<MealEntryEntity>
  /**
   * Property initializers and init run in declaration order, so __appConverters is already set
   * when the adapters below are built and capture it.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMealEntryEntity = object : EntityInsertAdapter<MealEntryEntity>() {
      // nullif(?, 0) binds an id of 0 as SQL NULL instead of the literal key 0, and any other id
      // is inserted as given. OR ABORT makes a constraint conflict throw and undo this statement.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `meal_entries` (`id`,`entryDate`,`note`,`imageUri`,`mealType`,`eatenAt`,`tags`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Positions 1 to 8 follow the INSERT's column list, so any change to that list must be
      // matched here. Only entryDate and imageUri may be bound as NULL; note, eatenAt and tags are
      // always bound as text.
      protected override fun bind(statement: SQLiteStatement, entity: MealEntryEntity) {
        statement.bindLong(1, entity.id)
        val _tmp: String? = __appConverters.localDateToString(entity.entryDate)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
        statement.bindText(3, entity.note)
        val _tmpImageUri: String? = entity.imageUri
        if (_tmpImageUri == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpImageUri)
        }
        val _tmp_1: String = __appConverters.mealTypeToString(entity.mealType)
        statement.bindText(5, _tmp_1)
        statement.bindText(6, entity.eatenAt)
        statement.bindText(7, entity.tags)
        statement.bindLong(8, entity.createdAt)
      }
    }
    this.__updateAdapterOfMealEntryEntity = object : EntityDeleteOrUpdateAdapter<MealEntryEntity>() {
      // id appears in both SET and WHERE, so the row is matched by the entity's id and its id
      // column is rewritten with that same value. If no row has that id, nothing changes and no
      // error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `meal_entries` SET `id` = ?,`entryDate` = ?,`note` = ?,`imageUri` = ?,`mealType` = ?,`eatenAt` = ?,`tags` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MealEntryEntity) {
        statement.bindLong(1, entity.id)
        val _tmp: String? = __appConverters.localDateToString(entity.entryDate)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
        statement.bindText(3, entity.note)
        val _tmpImageUri: String? = entity.imageUri
        if (_tmpImageUri == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpImageUri)
        }
        val _tmp_1: String = __appConverters.mealTypeToString(entity.mealType)
        statement.bindText(5, _tmp_1)
        statement.bindText(6, entity.eatenAt)
        statement.bindText(7, entity.tags)
        statement.bindLong(8, entity.createdAt)
        // Position 9 fills the WHERE clause. Left unbound, it would be NULL in SQLite and match no
        // row.
        statement.bindLong(9, entity.id)
      }
    }
  }

  /**
   * Runs the insert adapter in a write transaction (read-only false, in-transaction true) and
   * returns the rowid of the inserted row.
   */
  public override suspend fun insert(entry: MealEntryEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfMealEntryEntity.insertAndReturnId(_connection, entry)
    _result
  }

  /**
   * Uses the same transaction setup as insert. The count of changed rows is dropped, so a missing
   * row passes silently.
   */
  public override suspend fun update(entry: MealEntryEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfMealEntryEntity.handle(_connection, entry)
  }

  /**
   * Whenever meal_entries is invalidated, the Flow reruns the query and emits a new full list for
   * that date, newest createdAt first. The date is matched as the text that localDateToString
   * returns, so it must agree with how insert stored it.
   */
  public override fun observeEntriesForDate(date: LocalDate): Flow<List<MealEntryEntity>> {
    val _sql: String =
        "SELECT * FROM meal_entries WHERE entryDate = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("meal_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: String? = __appConverters.localDateToString(date)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        // Columns are looked up by name, not position, because SELECT * follows the table's column
        // order. A missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntryDate: Int = getColumnIndexOrThrow(_stmt, "entryDate")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfMealType: Int = getColumnIndexOrThrow(_stmt, "mealType")
        val _columnIndexOfEatenAt: Int = getColumnIndexOrThrow(_stmt, "eatenAt")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MealEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MealEntryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEntryDate: LocalDate
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfEntryDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfEntryDate)
          }
          // entryDate is non-null in the entity. If the converter returns null for a row, error
          // throws IllegalStateException, and the Flow ends with that error instead of skipping
          // the row.
          val _tmp_2: LocalDate? = __appConverters.stringToLocalDate(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpEntryDate = _tmp_2
          }
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpMealType: MealType
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfMealType)
          _tmpMealType = __appConverters.stringToMealType(_tmp_3)
          val _tmpEatenAt: String
          _tmpEatenAt = _stmt.getText(_columnIndexOfEatenAt)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              MealEntryEntity(_tmpId,_tmpEntryDate,_tmpNote,_tmpImageUri,_tmpMealType,_tmpEatenAt,_tmpTags,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a row throws during the loop.
        _stmt.close()
      }
    }
  }

  /**
   * Sorts by the stored date text ascending, then by newest createdAt within each date. The date
   * order is chronological only as far as the converter's text sorts that way.
   */
  public override fun observeAllEntries(): Flow<List<MealEntryEntity>> {
    val _sql: String = "SELECT * FROM meal_entries ORDER BY entryDate ASC, createdAt DESC"
    return createFlow(__db, false, arrayOf("meal_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntryDate: Int = getColumnIndexOrThrow(_stmt, "entryDate")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfMealType: Int = getColumnIndexOrThrow(_stmt, "mealType")
        val _columnIndexOfEatenAt: Int = getColumnIndexOrThrow(_stmt, "eatenAt")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MealEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MealEntryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEntryDate: LocalDate
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEntryDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEntryDate)
          }
          val _tmp_1: LocalDate? = __appConverters.stringToLocalDate(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpEntryDate = _tmp_1
          }
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpMealType: MealType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfMealType)
          _tmpMealType = __appConverters.stringToMealType(_tmp_2)
          val _tmpEatenAt: String
          _tmpEatenAt = _stmt.getText(_columnIndexOfEatenAt)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              MealEntryEntity(_tmpId,_tmpEntryDate,_tmpNote,_tmpImageUri,_tmpMealType,_tmpEatenAt,_tmpTags,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts entries per stored date in the half-open range startDate ≤ entryDate <
   * endDateExclusive, comparing the dates as text. Dates with no entries return no row, so callers
   * see gaps, not zeros. There is no ORDER BY, so the row order is whatever the grouping yields.
   * Example: three entries on one date and one on the next give two DateCount items, with counts 3
   * and 1.
   */
  public override fun observeEntryCountsByDate(startDate: LocalDate, endDateExclusive: LocalDate):
      Flow<List<DateCount>> {
    val _sql: String = """
        |
        |        SELECT entryDate AS date, COUNT(*) AS count
        |        FROM meal_entries
        |        WHERE entryDate >= ? AND entryDate < ?
        |        GROUP BY entryDate
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("meal_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: String? = __appConverters.localDateToString(startDate)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 2
        val _tmp_1: String? = __appConverters.localDateToString(endDateExclusive)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp_1)
        }
        // The positions are fixed because the SELECT lists date first and count second, so no
        // lookup by name is needed.
        val _columnIndexOfDate: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<DateCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: DateCount
          val _tmpDate: LocalDate
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDate)
          }
          val _tmp_3: LocalDate? = __appConverters.stringToLocalDate(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpDate = _tmp_3
          }
          val _tmpCount: Int
          // COUNT is read as a Long and narrowed with toInt(), which wraps for counts beyond the
          // Int range.
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = DateCount(_tmpDate,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single step runs the DELETE inside a write transaction. An id that matches no row deletes
   * nothing and raises no error.
   */
  public override suspend fun deleteById(entryId: Long) {
    val _sql: String = "DELETE FROM meal_entries WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, entryId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list: no converter has to be supplied from outside, because this class
     * creates AppConverters itself.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
