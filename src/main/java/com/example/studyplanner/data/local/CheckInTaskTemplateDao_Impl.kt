/*
 * Stores and reads check-in task templates in the check_in_task_templates table of a Room
 * database. Inserts and full-row updates go through two statement adapters built in init. Reads
 * map each row back to a CheckInTaskTemplateEntity, and bulk UPDATE methods stop, reactivate or
 * reassign templates by goal. Every query method runs on the shared __db, and every statement a
 * method prepares itself is closed in a finally block. Dates and the recurrence type pass through
 * one AppConverters instance in both directions, so the bind code and the read code must stay in
 * step with each other and with those converters.
 */
package com.example.studyplanner.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.RecurrenceType
import java.time.LocalDate
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class CheckInTaskTemplateDao_Impl(
  __db: RoomDatabase,
) : CheckInTaskTemplateDao {
  /**
   * Database that every insert, update, query and flow in this class runs against; it is passed
   * straight to performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance shared by both adapters and both readers; it turns LocalDate and
   * RecurrenceType into text for binding and parses that text back when reading.
   */
  private val __appConverters: AppConverters = AppConverters()

  /**
   * Binds all 13 columns of a template for INSERT; used only by insert.
   */
  private val __insertAdapterOfCheckInTaskTemplateEntity: EntityInsertAdapter<CheckInTaskTemplateEntity>

  /**
   * Binds the 13 columns plus the WHERE id for a full-row UPDATE; used only by update.
   */
  private val __updateAdapterOfCheckInTaskTemplateEntity: EntityDeleteOrUpdateAdapter<CheckInTaskTemplateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCheckInTaskTemplateEntity = object : EntityInsertAdapter<CheckInTaskTemplateEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so a new entity with id 0 lets SQLite choose its
      // key while a nonzero id is written as given; OR ABORT makes a constraint violation fail the
      // statement.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `check_in_task_templates` (`id`,`goalId`,`title`,`estimatedMinutes`,`priority`,`startDate`,`endDate`,`recurrenceType`,`weekdaysCsv`,`intervalDays`,`isActive`,`createdAt`,`stoppedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column list in createQuery exactly, so adding
      // or reordering a column means changing both places.
      protected override fun bind(statement: SQLiteStatement, entity: CheckInTaskTemplateEntity) {
        statement.bindLong(1, entity.id)
        val _tmpGoalId: Long? = entity.goalId
        // A template with no goal is stored as SQL NULL rather than a sentinel number, which is
        // what clearGoalFromTemplates also writes.
        if (_tmpGoalId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpGoalId)
        }
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.estimatedMinutes.toLong())
        statement.bindLong(5, entity.priority.toLong())
        // The converter returns a nullable String, so a null result is bound as NULL; the readers
        // later reject a NULL startDate.
        val _tmp: String? = __appConverters.localDateToString(entity.startDate)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp)
        }
        val _tmpEndDate: LocalDate? = entity.endDate
        val _tmp_1: String? = __appConverters.localDateToString(_tmpEndDate)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_1)
        }
        // The recurrence type always converts to non-null text, so no NULL branch is needed here.
        val _tmp_2: String = __appConverters.recurrenceTypeToString(entity.recurrenceType)
        statement.bindText(8, _tmp_2)
        statement.bindText(9, entity.weekdaysCsv)
        statement.bindLong(10, entity.intervalDays.toLong())
        // Booleans are stored as 1 or 0, matching the isActive = 1 and isActive = 0 filters in the
        // bulk queries.
        statement.bindLong(11, if (entity.isActive) 1L else 0L)
        statement.bindLong(12, entity.createdAt)
        val _tmpStoppedAt: Long? = entity.stoppedAt
        if (_tmpStoppedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpStoppedAt)
        }
      }
    }
    this.__updateAdapterOfCheckInTaskTemplateEntity = object : EntityDeleteOrUpdateAdapter<CheckInTaskTemplateEntity>() {
      // Every column is rewritten, including id, and the row is found by id; since both come from
      // entity.id the key itself never changes.
      protected override fun createQuery(): String = "UPDATE OR ABORT `check_in_task_templates` SET `id` = ?,`goalId` = ?,`title` = ?,`estimatedMinutes` = ?,`priority` = ?,`startDate` = ?,`endDate` = ?,`recurrenceType` = ?,`weekdaysCsv` = ?,`intervalDays` = ?,`isActive` = ?,`createdAt` = ?,`stoppedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CheckInTaskTemplateEntity) {
        statement.bindLong(1, entity.id)
        val _tmpGoalId: Long? = entity.goalId
        if (_tmpGoalId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpGoalId)
        }
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.estimatedMinutes.toLong())
        statement.bindLong(5, entity.priority.toLong())
        val _tmp: String? = __appConverters.localDateToString(entity.startDate)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp)
        }
        val _tmpEndDate: LocalDate? = entity.endDate
        val _tmp_1: String? = __appConverters.localDateToString(_tmpEndDate)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_1)
        }
        val _tmp_2: String = __appConverters.recurrenceTypeToString(entity.recurrenceType)
        statement.bindText(8, _tmp_2)
        statement.bindText(9, entity.weekdaysCsv)
        statement.bindLong(10, entity.intervalDays.toLong())
        statement.bindLong(11, if (entity.isActive) 1L else 0L)
        statement.bindLong(12, entity.createdAt)
        val _tmpStoppedAt: Long? = entity.stoppedAt
        if (_tmpStoppedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpStoppedAt)
        }
        // Parameter 14 feeds WHERE `id` = ?, so an entity whose id matches no row changes nothing.
        statement.bindLong(14, entity.id)
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns the row id of the inserted template, which is
   * the key SQLite chose when the entity's id was 0.
   */
  public override suspend fun insert(template: CheckInTaskTemplateEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCheckInTaskTemplateEntity.insertAndReturnId(_connection, template)
    _result
  }

  /**
   * Overwrites the stored row whose id equals template.id with every field of template.
   */
  public override suspend fun update(template: CheckInTaskTemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCheckInTaskTemplateEntity.handle(_connection, template)
  }

  /**
   * Emits the whole table as a list and emits again after each change to it.
   */
  public override fun observeTemplates(): Flow<List<CheckInTaskTemplateEntity>> {
    // Active templates come first, and within each group the newest createdAt comes first; for
    // example active rows created at 30 and 10 are followed by an inactive row created at 50.
    val _sql: String = "SELECT * FROM check_in_task_templates ORDER BY isActive DESC, createdAt DESC"
    // Only check_in_task_templates is tracked, so writes to other tables do not re-run this query.
    return createFlow(__db, false, arrayOf("check_in_task_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name once per run, so the order of columns returned by SELECT *
        // does not matter; a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGoalId: Int = getColumnIndexOrThrow(_stmt, "goalId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfRecurrenceType: Int = getColumnIndexOrThrow(_stmt, "recurrenceType")
        val _columnIndexOfWeekdaysCsv: Int = getColumnIndexOrThrow(_stmt, "weekdaysCsv")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStoppedAt: Int = getColumnIndexOrThrow(_stmt, "stoppedAt")
        val _result: MutableList<CheckInTaskTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CheckInTaskTemplateEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGoalId: Long?
          if (_stmt.isNull(_columnIndexOfGoalId)) {
            _tmpGoalId = null
          } else {
            _tmpGoalId = _stmt.getLong(_columnIndexOfGoalId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEstimatedMinutes: Int
          // Stored integers are read as Long and narrowed to Int, so a value outside the Int range
          // would wrap.
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStartDate: LocalDate
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfStartDate)
          }
          // startDate is required: if the column is NULL or the converter yields null, error()
          // throws IllegalStateException and the whole emission fails instead of skipping the row.
          val _tmp_1: LocalDate? = __appConverters.stringToLocalDate(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpStartDate = _tmp_1
          }
          val _tmpEndDate: LocalDate?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfEndDate)
          }
          // endDate may stay null, which leaves the template open-ended.
          _tmpEndDate = __appConverters.stringToLocalDate(_tmp_2)
          val _tmpRecurrenceType: RecurrenceType
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfRecurrenceType)
          _tmpRecurrenceType = __appConverters.stringToRecurrenceType(_tmp_3)
          val _tmpWeekdaysCsv: String
          _tmpWeekdaysCsv = _stmt.getText(_columnIndexOfWeekdaysCsv)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpIsActive: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          // Any nonzero stored value reads as active, not only 1.
          _tmpIsActive = _tmp_4 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStoppedAt: Long?
          if (_stmt.isNull(_columnIndexOfStoppedAt)) {
            _tmpStoppedAt = null
          } else {
            _tmpStoppedAt = _stmt.getLong(_columnIndexOfStoppedAt)
          }
          // Arguments are positional, so this order must match the CheckInTaskTemplateEntity
          // constructor.
          _item = CheckInTaskTemplateEntity(_tmpId,_tmpGoalId,_tmpTitle,_tmpEstimatedMinutes,_tmpPriority,_tmpStartDate,_tmpEndDate,_tmpRecurrenceType,_tmpWeekdaysCsv,_tmpIntervalDays,_tmpIsActive,_tmpCreatedAt,_tmpStoppedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a row fails to convert.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-time snapshot instead of a flow; the false last flag skips the transaction, and
   * the true flag marks the work read-only.
   */
  public override suspend fun getActiveTemplates(): List<CheckInTaskTemplateEntity> {
    // There is no ORDER BY, so callers must not rely on the order of rows.
    val _sql: String = "SELECT * FROM check_in_task_templates WHERE isActive = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGoalId: Int = getColumnIndexOrThrow(_stmt, "goalId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfRecurrenceType: Int = getColumnIndexOrThrow(_stmt, "recurrenceType")
        val _columnIndexOfWeekdaysCsv: Int = getColumnIndexOrThrow(_stmt, "weekdaysCsv")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStoppedAt: Int = getColumnIndexOrThrow(_stmt, "stoppedAt")
        val _result: MutableList<CheckInTaskTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CheckInTaskTemplateEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGoalId: Long?
          if (_stmt.isNull(_columnIndexOfGoalId)) {
            _tmpGoalId = null
          } else {
            _tmpGoalId = _stmt.getLong(_columnIndexOfGoalId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEstimatedMinutes: Int
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStartDate: LocalDate
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmp_1: LocalDate? = __appConverters.stringToLocalDate(_tmp)
          if (_tmp_1 == null) {
            // Same rule as in observeTemplates: one row with a missing startDate makes the whole
            // call throw.
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpStartDate = _tmp_1
          }
          val _tmpEndDate: LocalDate?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfEndDate)
          }
          _tmpEndDate = __appConverters.stringToLocalDate(_tmp_2)
          val _tmpRecurrenceType: RecurrenceType
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfRecurrenceType)
          _tmpRecurrenceType = __appConverters.stringToRecurrenceType(_tmp_3)
          val _tmpWeekdaysCsv: String
          _tmpWeekdaysCsv = _stmt.getText(_columnIndexOfWeekdaysCsv)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpIsActive: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_4 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStoppedAt: Long?
          if (_stmt.isNull(_columnIndexOfStoppedAt)) {
            _tmpStoppedAt = null
          } else {
            _tmpStoppedAt = _stmt.getLong(_columnIndexOfStoppedAt)
          }
          _item = CheckInTaskTemplateEntity(_tmpId,_tmpGoalId,_tmpTitle,_tmpEstimatedMinutes,_tmpPriority,_tmpStartDate,_tmpEndDate,_tmpRecurrenceType,_tmpWeekdaysCsv,_tmpIntervalDays,_tmpIsActive,_tmpCreatedAt,_tmpStoppedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one template inactive and records when; calling it on an already stopped template
   * overwrites the earlier stoppedAt.
   */
  public override suspend fun stopTemplate(templateId: Long, stoppedAt: Long): Unit {
    val _sql: String = "UPDATE check_in_task_templates SET isActive = 0, stoppedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // stoppedAt fills the SET placeholder (1) and templateId the WHERE placeholder (2), in the
        // order they appear in the SQL.
        _stmt.bindLong(_argIndex, stoppedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, templateId)
        // A single step() runs the UPDATE; the number of changed rows is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Undoes stops that coincide with a task completion, turning such templates back on and clearing
   * stoppedAt.
   */
  public override suspend fun reactivateTemplatesStoppedByCompletedInstance(): Unit {
    // A stopped template is revived only if a Completed study task linked to it has completedAt
    // exactly equal to its stoppedAt; for example, stoppedAt 5000 with a task completed at 5000 is
    // reactivated, while a task completed at 5001 leaves it stopped. Templates stopped by other
    // paths with a different timestamp stay stopped.
    val _sql: String = """
        |
        |        UPDATE check_in_task_templates
        |        SET isActive = 1, stoppedAt = NULL
        |        WHERE isActive = 0 AND stoppedAt IS NOT NULL AND EXISTS (
        |            SELECT 1 FROM study_tasks
        |            WHERE checkInTemplateId = check_in_task_templates.id
        |                AND status = 'Completed'
        |                AND completedAt = check_in_task_templates.stoppedAt
        |        )
        |        
        """.trimMargin()
    // The statement has no parameters, so it is stepped straight away.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stops only templates of this goal that are still active; already stopped ones keep their
   * earlier stoppedAt.
   */
  public override suspend fun stopTemplatesForGoal(goalId: Long, stoppedAt: Long): Unit {
    val _sql: String = "UPDATE check_in_task_templates SET isActive = 0, stoppedAt = ? WHERE goalId = ? AND isActive = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, stoppedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, goalId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun stopTemplatesForUnfinishedTasksInGoal(goalId: Long, stoppedAt: Long):
      Unit {
    // Templates are chosen by the goal of their study tasks, not by the template's own goalId: any
    // active template with a linked task in this goal that is not Completed and not archived is
    // stopped. A template with both finished and unfinished tasks in the goal is still stopped.
    val _sql: String = """
        |
        |        UPDATE check_in_task_templates
        |        SET isActive = 0, stoppedAt = ?
        |        WHERE isActive = 1 AND id IN (
        |            SELECT checkInTemplateId FROM study_tasks
        |            WHERE goalId = ?
        |                AND status != 'Completed'
        |                AND isArchived = 0
        |                AND checkInTemplateId IS NOT NULL
        |        )
        |        
        """.trimMargin()
    // Parameter 1 is stoppedAt in SET and parameter 2 is the goalId inside the subquery, following
    // their order in the SQL text.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, stoppedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, goalId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlinks templates from a goal without stopping them; isActive and stoppedAt are left as they
   * are.
   */
  public override suspend fun clearGoalFromTemplates(goalId: Long): Unit {
    val _sql: String = "UPDATE check_in_task_templates SET goalId = NULL WHERE goalId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, goalId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reassigns every template of sourceGoalId to targetGoalId in one statement; when the two ids
   * are equal the rows end up unchanged.
   */
  public override suspend fun moveTemplatesToGoal(sourceGoalId: Long, targetGoalId: Long): Unit {
    val _sql: String = "UPDATE check_in_task_templates SET goalId = ? WHERE goalId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // targetGoalId is bound first because the SET placeholder comes before the WHERE
        // placeholder.
        _stmt.bindLong(_argIndex, targetGoalId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceGoalId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, so this DAO names no converter classes for callers to supply.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
