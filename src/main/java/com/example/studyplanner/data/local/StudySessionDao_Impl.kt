/*
 * Implements StudySessionDao on a Room database by preparing SQLite statements by hand against the
 * study_sessions table. Writes go through performSuspending, which runs each block on a writable
 * connection inside a transaction. The observe methods wrap their queries in createFlow, so they
 * re-run whenever the listed tables change. Every range query filters on the session's end time
 * over a half-open window [start, end), falling back to the start time while endedAt is null.
 * Several deletes and moves read study_tasks in subqueries, so they must run before the matching
 * StudyTaskDao calls change those task rows.
 */
package com.example.studyplanner.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.studyplanner.data.model.DateCount
import com.example.studyplanner.data.model.DateMinutes
import com.example.studyplanner.data.model.GoalMinutes
import com.example.studyplanner.data.model.StudySessionEntity

import java.time.LocalDate

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
class StudySessionDao_Impl(
  __db: RoomDatabase,
) : StudySessionDao {
  private val __db: RoomDatabase

  /**
   * Turns the text produced by SQLite date() into LocalDate; one instance is shared by every read
   * method that returns dates.
   */
  private val __appConverters: AppConverters = AppConverters()

  /**
   * Built once in init and reused for every insert; it holds the SQL and the per-field binding.
   */
  private val __insertAdapterOfStudySessionEntity: EntityInsertAdapter<StudySessionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfStudySessionEntity = object : EntityInsertAdapter<StudySessionEntity>() {
      // nullif turns an id of 0 into NULL so SQLite assigns a new rowid: id 0 inserts as the next
      // rowid, while id 5 is kept as 5. OR ABORT makes a key clash fail the statement with an
      // exception instead of replacing the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `study_sessions` (`id`,`taskId`,`goalId`,`startedAt`,`endedAt`,`durationMinutes`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Parameter positions 1 to 6 follow the column list in createQuery, and nullable fields bind
      // SQL NULL instead of a number.
      protected override fun bind(statement: SQLiteStatement, entity: StudySessionEntity) {
        statement.bindLong(1, entity.id)
        val _tmpTaskId: Long? = entity.taskId
        if (_tmpTaskId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpTaskId)
        }
        val _tmpGoalId: Long? = entity.goalId
        if (_tmpGoalId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpGoalId)
        }
        statement.bindLong(4, entity.startedAt)
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndedAt)
        }
        // The Int duration is widened to Long because the statement binds integers only as Long.
        statement.bindLong(6, entity.durationMinutes.toLong())
      }
    }
  }

  /**
   * Returns the rowid of the new row, which is the assigned id when the entity came in with id 0.
   */
  public override suspend fun insert(session: StudySessionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfStudySessionEntity.insertAndReturnId(_connection, session)
    _result
  }

  /**
   * Sums minutes for sessions ending in [startMillis, endMillis), and a session with a null
   * endedAt counts by startedAt. With start 1000 and end 2000, a session ending at 1999 counts,
   * while one ending at 2000 belongs to the next window.
   */
  public override fun observeMinutesBetween(startMillis: Long, endMillis: Long): Flow<Int> {
    val _sql: String = """
        |
        |        SELECT COALESCE(SUM(durationMinutes), 0)
        |        FROM study_sessions
        |        WHERE COALESCE(endedAt, startedAt) >= ?
        |            AND COALESCE(endedAt, startedAt) < ?
        |        
        """.trimMargin()
    // Only study_sessions is watched, so each change to that table re-runs the block and emits a
    // fresh total.
    return createFlow(__db, false, arrayOf("study_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, startMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endMillis)
        val _result: Int
        // An aggregate without GROUP BY yields one row, and COALESCE makes an empty range read 0
        // rather than NULL; the else branch also reports 0 when no row comes back.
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
   * Buckets the same window by calendar day in the device's local time zone, one row per day that
   * has sessions, oldest first. Days without sessions are absent rather than reported as zero.
   */
  public override fun observeDailyMinutesBetween(startMillis: Long, endMillis: Long): Flow<List<DateMinutes>> {
    // Milliseconds are divided by 1000 because 'unixepoch' expects seconds: 86_400_000 ms becomes
    // 86_400 s, which is 1970-01-02 in UTC before the localtime shift.
    val _sql: String = """
        |
        |        SELECT date(COALESCE(endedAt, startedAt) / 1000, 'unixepoch', 'localtime') AS date,
        |               COALESCE(SUM(durationMinutes), 0) AS minutes
        |        FROM study_sessions
        |        WHERE COALESCE(endedAt, startedAt) >= ?
        |          AND COALESCE(endedAt, startedAt) < ?
        |        GROUP BY date
        |        ORDER BY date
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("study_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, startMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endMillis)
        val _columnIndexOfDate: Int = 0
        val _columnIndexOfMinutes: Int = 1
        val _result: MutableList<DateMinutes> = mutableListOf()
        while (_stmt.step()) {
          val _item: DateMinutes
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDate)
          }
          // If the converter returns null, error() throws IllegalStateException, which fails the
          // flow for its collector.
          val _tmpDate: LocalDate? = __appConverters.stringToLocalDate(_tmp)
          if (_tmpDate == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          }
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          _item = DateMinutes(_tmpDate, _tmpMinutes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Totals minutes per goal in the window, largest first. The LEFT JOIN keeps sessions with no
   * goalId or with a goal row that no longer exists, and their name falls back to a fixed
   * placeholder string. All sessions with a null goalId fall into a single group.
   */
  public override fun observeGoalMinutesBetween(startMillis: Long, endMillis: Long): Flow<List<GoalMinutes>> {
    val _sql: String = """
        |
        |        SELECT study_sessions.goalId AS goalId,
        |               COALESCE(goals.name, '无目标') AS goalName,
        |               COALESCE(SUM(study_sessions.durationMinutes), 0) AS minutes
        |        FROM study_sessions
        |        LEFT JOIN goals ON goals.id = study_sessions.goalId
        |        WHERE COALESCE(study_sessions.endedAt, study_sessions.startedAt) >= ?
        |          AND COALESCE(study_sessions.endedAt, study_sessions.startedAt) < ?
        |        GROUP BY study_sessions.goalId, goals.name
        |        ORDER BY minutes DESC
        |        
        """.trimMargin()
    // goals is watched as well, so renaming a goal re-emits the list even when no session changed.
    return createFlow(__db, false, arrayOf("study_sessions", "goals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, startMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endMillis)
        val _columnIndexOfGoalId: Int = 0
        val _columnIndexOfGoalName: Int = 1
        val _columnIndexOfMinutes: Int = 2
        val _result: MutableList<GoalMinutes> = mutableListOf()
        while (_stmt.step()) {
          val _item: GoalMinutes
          val _tmpGoalId: Long?
          if (_stmt.isNull(_columnIndexOfGoalId)) {
            _tmpGoalId = null
          } else {
            _tmpGoalId = _stmt.getLong(_columnIndexOfGoalId)
          }
          val _tmpGoalName: String
          // Read without a null check because COALESCE always supplies a name.
          _tmpGoalName = _stmt.getText(_columnIndexOfGoalName)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          _item = GoalMinutes(_tmpGoalId, _tmpGoalName, _tmpMinutes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists each local calendar day that has any session, newest first, over all time. count is the
   * constant 1, not the number of sessions on that day.
   */
  public override fun observeStudyDates(): Flow<List<DateCount>> {
    val _sql: String = """
        |
        |        SELECT date(COALESCE(endedAt, startedAt) / 1000, 'unixepoch', 'localtime') AS date,
        |               1 AS count
        |        FROM study_sessions
        |        GROUP BY date
        |        ORDER BY date DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("study_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDate: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<DateCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: DateCount
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpDate: LocalDate? = __appConverters.stringToLocalDate(_tmp)
          if (_tmpDate == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          }
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = DateCount(_tmpDate, _tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only sessions linked directly to the task; `taskId = ?` never matches rows whose
   * taskId is NULL.
   */
  public override suspend fun deleteSessionsForTask(taskId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM study_sessions WHERE taskId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, taskId)
      _stmt.step()
    }
  }

  /**
   * Removes sessions tagged with the goal, and also sessions of any task under the goal even if
   * the session's own goalId differs. The subquery reads study_tasks, so calling this after
   * StudyTaskDao.deleteByGoalId would miss the task-linked sessions.
   */
  public override suspend fun deleteSessionsForGoal(goalId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM study_sessions WHERE goalId = ? OR taskId IN (SELECT id FROM study_tasks WHERE goalId = ?)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, goalId)
      _argIndex = 2
      // The same goalId fills both placeholders.
      _stmt.bindLong(_argIndex, goalId)
      _stmt.step()
    }
  }

  /**
   * Uses the same task filter as StudyTaskDao.deleteUnfinishedByGoalId (status other than
   * 'Completed', not archived) and must run before it, while those task rows still exist. Sessions
   * that are tagged with the goal but have no matching task are kept.
   */
  public override suspend fun deleteSessionsForUnfinishedTasksInGoal(goalId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM study_sessions
        |        WHERE taskId IN (
        |            SELECT id FROM study_tasks
        |            WHERE goalId = ? AND status != 'Completed' AND isArchived = 0
        |        )
        |        
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, goalId)
      _stmt.step()
    }
  }

  /**
   * Retags every session of the task; a null goalId binds SQL NULL and leaves those sessions with
   * no goal.
   */
  public override suspend fun updateGoalForTaskSessions(taskId: Long, goalId: Long?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE study_sessions SET goalId = ? WHERE taskId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (goalId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, goalId)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, taskId)
      _stmt.step()
    }
  }

  /**
   * Detaches sessions from the goal without deleting them, so their minutes then fall into the
   * no-goal group of observeGoalMinutesBetween.
   */
  public override suspend fun clearGoalFromSessions(goalId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE study_sessions SET goalId = NULL WHERE goalId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, goalId)
      _stmt.step()
    }
  }

  /**
   * Retargets sessions tagged with the source goal or belonging to its tasks. Run it before
   * StudyTaskDao.moveTasksToGoal, because afterwards the subquery finds no tasks under the source
   * goal.
   */
  public override suspend fun moveSessionsToGoal(sourceGoalId: Long, targetGoalId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE study_sessions
        |        SET goalId = ?
        |        WHERE goalId = ?
        |            OR taskId IN (SELECT id FROM study_tasks WHERE goalId = ?)
        |        
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Placeholders are bound target first, then source twice, matching the SET clause followed
      // by the two WHERE conditions.
      _stmt.bindLong(_argIndex, targetGoalId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, sourceGoalId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, sourceGoalId)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because AppConverters is constructed directly in the field rather than passed in.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
