/*
 * Implements GoalDao on Room's connection API. Each call prepares a statement, binds its arguments
 * by position, steps through the rows and closes the statement in a finally block. Writes go
 * through two adapters that are built once in init and reused. Reads map columns back into
 * GoalEntity through AppConverters, which turns the nullable deadline and the status to and from
 * text. The two observe methods return flows that rerun their query whenever one of the listed
 * tables changes, so callers get fresh lists without polling.
 */
package com.example.studyplanner.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalProgress
import com.example.studyplanner.data.model.GoalStatus

import java.time.LocalDate

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class GoalDao_Impl(
  __db: RoomDatabase,
) : GoalDao {
  /**
   * Every method runs its work through this database; it is set once in init.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance serves both the bind paths and the row readers, so deadline and status
   * text round-trip the same way.
   */
  private val __appConverters: AppConverters = AppConverters()

  /**
   * Built once and reused by each insert; the statement text comes from its createQuery.
   */
  private val __insertAdapterOfGoalEntity: EntityInsertAdapter<GoalEntity>

  /**
   * Built once and reused by each update; it writes every column of the row keyed by the entity's
   * id.
   */
  private val __updateAdapterOfGoalEntity: EntityDeleteOrUpdateAdapter<GoalEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGoalEntity = object : EntityInsertAdapter<GoalEntity>() {
      // nullif turns id 0 into NULL so SQLite assigns a fresh rowid.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `goals` (`id`,`name`,`description`,`deadline`,`priority`,`status`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Positions follow the column list in createQuery: 1 id, 2 name, 3 description, 4 deadline,
      // 5 priority, 6 status, 7 createdAt.
      protected override fun bind(statement: SQLiteStatement, entity: GoalEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        val _tmpDeadline: LocalDate? = entity.deadline
        val _tmp: String? = __appConverters.localDateToString(_tmpDeadline)
        // A goal without a deadline stores NULL in the deadline column.
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp)
        }
        // Integers are bound as Long, so the Int priority is widened here and narrowed back with
        // toInt when read.
        statement.bindLong(5, entity.priority.toLong())
        val _tmp_1: String = __appConverters.goalStatusToString(entity.status)
        statement.bindText(6, _tmp_1)
        statement.bindLong(7, entity.createdAt)
      }
    }
    // OR ABORT makes a constraint failure stop this statement and throw, instead of skipping or
    // replacing rows.
    this.__updateAdapterOfGoalEntity = object : EntityDeleteOrUpdateAdapter<GoalEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `goals` SET `id` = ?,`name` = ?,`description` = ?,`deadline` = ?,`priority` = ?,`status` = ?,`createdAt` = ? WHERE `id` = ?"

      // Binds the same seven values as the insert, in the same order, before the key.
      protected override fun bind(statement: SQLiteStatement, entity: GoalEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        val _tmpDeadline: LocalDate? = entity.deadline
        val _tmp: String? = __appConverters.localDateToString(_tmpDeadline)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp)
        }
        statement.bindLong(5, entity.priority.toLong())
        val _tmp_1: String = __appConverters.goalStatusToString(entity.status)
        statement.bindText(6, _tmp_1)
        statement.bindLong(7, entity.createdAt)
        // The eighth placeholder is the WHERE id.
        statement.bindLong(8, entity.id)
      }
    }
  }

  /**
   * Returns the id SQLite stored: for a goal built with id 0 this is the newly assigned rowid,
   * otherwise the given id.
   */
  public override suspend fun insert(goal: GoalEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGoalEntity.insertAndReturnId(_connection, goal)
    _result
  }

  /**
   * Updates the row whose id equals goal.id; if there is none, nothing changes.
   */
  public override suspend fun update(goal: GoalEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGoalEntity.handle(_connection, goal)
  }

  /**
   * Runs on a read-only connection without a transaction and returns null when no row matches.
   */
  public override suspend fun getById(goalId: Long): GoalEntity? {
    val _sql: String = "SELECT * FROM goals WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, goalId)
        // Indices are looked up by name, so the mapping does not depend on the table's column
        // order; a missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // With LIMIT 1 the statement yields at most one row, so the first step decides between a
        // goal and null.
        val _result: GoalEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          // A NULL deadline reaches the converter as null instead of being read as text.
          val _tmpDeadline: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDeadline)
          }
          _tmpDeadline = __appConverters.stringToLocalDate(_tmp)
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStatus: GoalStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __appConverters.stringToGoalStatus(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The arguments go in GoalEntity's constructor order: id, name, description, deadline,
          // priority, status, createdAt.
          _result = GoalEntity(_tmpId,_tmpName,_tmpDescription,_tmpDeadline,_tmpPriority,_tmpStatus,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes at most one goal; an unknown id deletes nothing.
   */
  public override suspend fun deleteById(goalId: Long) {
    val _sql: String = "DELETE FROM goals WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, goalId)
        // step runs the DELETE; its Boolean result is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows whose name equals the given text exactly; 0 means the name is unused.
   */
  public override suspend fun countByName(name: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM goals WHERE name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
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

  /**
   * The flow re-reads the whole list after each change to the goals table, and emits an empty list
   * when there are no goals.
   */
  public override fun observeGoals(): Flow<List<GoalEntity>> {
    val _sql: String = "SELECT * FROM goals ORDER BY priority DESC, createdAt DESC"
    return createFlow(__db, false, arrayOf("goals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // A new list is built on each run, so a list that was already emitted is not changed by
        // later runs.
        val _result: MutableList<GoalEntity> = mutableListOf()
        // Each step yields one goal in priority order; the loop ends when the rows run out.
        while (_stmt.step()) {
          val _item: GoalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDeadline: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDeadline)
          }
          _tmpDeadline = __appConverters.stringToLocalDate(_tmp)
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStatus: GoalStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __appConverters.stringToGoalStatus(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = GoalEntity(_tmpId,_tmpName,_tmpDescription,_tmpDeadline,_tmpPriority,_tmpStatus,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-runs when goals, study_tasks or study_sessions change, since all three feed the counts.
   */
  public override fun observeGoalProgress(): Flow<List<GoalProgress>> {
    // trimMargin strips everything up to each leading bar, leaving the same SQL as the query
    // declared on GoalDao.observeGoalProgress.
    val _sql: String = """
        |
        |        SELECT goals.*,
        |            (SELECT COUNT(*) FROM study_tasks
        |                WHERE study_tasks.goalId = goals.id AND study_tasks.isArchived = 0) AS taskCount,
        |            (SELECT COUNT(*) FROM study_tasks
        |                WHERE study_tasks.goalId = goals.id AND study_tasks.isArchived = 0
        |                    AND study_tasks.status = 'Completed') AS completedCount,
        |            (SELECT COUNT(*) FROM study_tasks
        |                WHERE study_tasks.goalId = goals.id AND study_tasks.isArchived = 1) AS archivedTaskCount,
        |            (SELECT COALESCE(SUM(study_sessions.durationMinutes), 0) FROM study_sessions
        |                WHERE study_sessions.goalId = goals.id) AS studyMinutes
        |        FROM goals
        |        ORDER BY priority DESC, createdAt DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("goals", "study_tasks", "study_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // The four computed columns are found by their AS aliases, so renaming an alias in the SQL
        // needs the same name here.
        val _columnIndexOfTaskCount: Int = getColumnIndexOrThrow(_stmt, "taskCount")
        val _columnIndexOfCompletedCount: Int = getColumnIndexOrThrow(_stmt, "completedCount")
        val _columnIndexOfArchivedTaskCount: Int = getColumnIndexOrThrow(_stmt, "archivedTaskCount")
        val _columnIndexOfStudyMinutes: Int = getColumnIndexOrThrow(_stmt, "studyMinutes")
        val _result: MutableList<GoalProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: GoalProgress
          // Each count comes from a scalar subquery, so it is a plain integer; studyMinutes is 0
          // through COALESCE when a goal has no sessions.
          val _tmpTaskCount: Int
          _tmpTaskCount = _stmt.getLong(_columnIndexOfTaskCount).toInt()
          val _tmpCompletedCount: Int
          _tmpCompletedCount = _stmt.getLong(_columnIndexOfCompletedCount).toInt()
          val _tmpArchivedTaskCount: Int
          _tmpArchivedTaskCount = _stmt.getLong(_columnIndexOfArchivedTaskCount).toInt()
          val _tmpStudyMinutes: Int
          _tmpStudyMinutes = _stmt.getLong(_columnIndexOfStudyMinutes).toInt()
          val _tmpGoal: GoalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDeadline: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDeadline)
          }
          _tmpDeadline = __appConverters.stringToLocalDate(_tmp)
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStatus: GoalStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __appConverters.stringToGoalStatus(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpGoal = GoalEntity(_tmpId,_tmpName,_tmpDescription,_tmpDeadline,_tmpPriority,_tmpStatus,_tmpCreatedAt)
          // Each row becomes a GoalProgress holding the goal and its four totals in the order
          // taskCount, completedCount, archivedTaskCount, studyMinutes.
          _item = GoalProgress(_tmpGoal,_tmpTaskCount,_tmpCompletedCount,_tmpArchivedTaskCount,_tmpStudyMinutes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No converters need to be supplied from outside; AppConverters is created directly in this
   * class.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
