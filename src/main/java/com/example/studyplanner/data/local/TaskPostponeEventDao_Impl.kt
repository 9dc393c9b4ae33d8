/*
 * Records task-postpone events and counts them through a RoomDatabase. LocalDate values pass
 * through AppConverters.localDateToString into text columns, with NULL bound whenever the
 * converter returns null. insert writes one row and returns its id. observePostponeCountBetween
 * emits a live count over a date range, and countTargetForTask counts once for one task and target
 * date.
 */
package com.example.studyplanner.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.studyplanner.data.model.TaskPostponeEventEntity

import java.time.LocalDate

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class TaskPostponeEventDao_Impl(
  __db: RoomDatabase,
) : TaskPostponeEventDao {
  private val __db: RoomDatabase

  /**
   * One converter instance is shared by the insert adapter and both queries.
   */
  private val __appConverters: AppConverters = AppConverters()

  private val __insertAdapterOfTaskPostponeEventEntity: EntityInsertAdapter<TaskPostponeEventEntity>
  init {
    this.__db = __db
    // The adapter binds fields by position, so the order in bind must match the column list in
    // createQuery.
    this.__insertAdapterOfTaskPostponeEventEntity = object : EntityInsertAdapter<TaskPostponeEventEntity>() {
      // nullif turns id 0 into NULL so SQLite assigns a fresh rowid.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `task_postpone_events` (`id`,`taskId`,`originalDate`,`targetDate`,`postponedAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaskPostponeEventEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.taskId)
        val _tmp: String? = __appConverters.localDateToString(entity.originalDate)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        val _tmp_1: String? = __appConverters.localDateToString(entity.targetDate)
        if (_tmp_1 == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp_1)
        }
        statement.bindLong(5, entity.postponedAt)
      }
    }
  }

  public override suspend fun insert(event: TaskPostponeEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTaskPostponeEventEntity.insertAndReturnId(_connection, event)
    _result
  }

  /**
   * Both ends are inclusive, since BETWEEN compares the ISO date text.
   */
  public override fun observePostponeCountBetween(startDate: LocalDate, endDate: LocalDate): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM task_postpone_events WHERE originalDate BETWEEN ? AND ?"
    // The table list makes the Flow re-run the query and emit a new count whenever
    // task_postpone_events changes; false keeps it out of a transaction.
    return createFlow(__db, false, arrayOf("task_postpone_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __appConverters.localDateToString(startDate)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 2
        val _tmp_1: String? = __appConverters.localDateToString(endDate)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp_1)
        }
        val _result: Int
        // COUNT(*) always yields one row, so the 0 branch covers only a statement that returns
        // nothing.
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

  public override suspend fun countTargetForTask(taskId: Long, targetDate: LocalDate): Int {
    // Counts recorded postponements that moved this task to exactly this date, in one read-only
    // query without a transaction.
    val _sql: String = "SELECT COUNT(*) FROM task_postpone_events WHERE taskId = ? AND targetDate = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 2
        val _tmp: String? = __appConverters.localDateToString(targetDate)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _result: Int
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
    /**
     * Empty because this class creates its AppConverters itself and does not need one supplied by
     * the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
