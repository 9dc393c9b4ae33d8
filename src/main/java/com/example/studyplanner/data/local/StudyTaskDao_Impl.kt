/*
 * Maps StudyTaskEntity objects to and from rows of the study_tasks table through Room's connection
 * API. It offers one-shot suspend reads and writes, plus Flow queries that re-run when that table
 * changes. Every write goes through performSuspending on a writable connection inside a
 * transaction, and every one-shot read uses a read-only connection. Dates and task status pass
 * through one shared AppConverters instance, so the text the bind code stores must be the text
 * that the SQL status literals and date range tests compare against. Each query resolves its
 * column indexes by name once, then builds entities field by field in constructor order.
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
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDate
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements StudyTaskDao over the given RoomDatabase. One database handle backs every query and
 * adapter below, so a single instance serves all task reads and writes.
 */
@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_EARLY_DECLARATION")
public class StudyTaskDao_Impl(
  __db: RoomDatabase,
) : StudyTaskDao {
  /**
   * Database handle passed to performSuspending and createFlow. It supplies connections and, for
   * the Flow queries, the change signal on study_tasks that makes them re-run.
   */
  private val __db: RoomDatabase

  /**
   * Single converter instance shared by every bind and read in this class. It turns LocalDate and
   * TaskStatus into stored text and back, so a change in its output format changes what the text
   * range tests and status literals in the SQL match.
   */
  private val __appConverters: AppConverters = AppConverters()

  /**
   * Insert helper prepared once. Its column list and bind positions 1 to 18 must stay in the same
   * order, because values are matched to columns purely by position.
   */
  private val __insertAdapterOfStudyTaskEntity: EntityInsertAdapter<StudyTaskEntity>

  /**
   * Update helper that rewrites every column of the row whose id equals entity.id. Unlike the
   * narrow update methods further down, it also overwrites deadlineReminderAt and every other
   * field with whatever the entity currently holds.
   */
  private val __updateAdapterOfStudyTaskEntity: EntityDeleteOrUpdateAdapter<StudyTaskEntity>
  /**
   * Both adapters are built once here and reused for every insert and update call, so their SQL
   * text and bind code stay fixed for the lifetime of the DAO.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfStudyTaskEntity = object : EntityInsertAdapter<StudyTaskEntity>() {
      // INSERT OR ABORT fails the statement on a constraint conflict, and the error reaches the
      // caller. nullif(?, 0) sends an id of 0 as NULL, so an unsaved entity with id 0 takes its
      // key from the database instead of storing 0. A nonzero id is inserted as given, and a
      // duplicate aborts.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `study_tasks` (`id`,`goalId`,`title`,`notes`,`tags`,`parentTaskId`,`estimatedMinutes`,`scheduledDate`,`deadline`,`checkInTemplateId`,`priority`,`status`,`createdAt`,`completedAt`,`manualOrder`,`isArchived`,`reminderAt`,`deadlineReminderAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds positions in the order of the column list above. Nullable ids, dates and timestamps
      // are bound as SQL NULL rather than a sentinel, so later IS NULL tests and the manualOrder
      // sort see them as absent.
      protected override fun bind(statement: SQLiteStatement, entity: StudyTaskEntity) {
        statement.bindLong(1, entity.id)
        val _tmpGoalId: Long? = entity.goalId
        if (_tmpGoalId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpGoalId)
        }
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.notes)
        statement.bindText(5, entity.tags)
        val _tmpParentTaskId: Long? = entity.parentTaskId
        if (_tmpParentTaskId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpParentTaskId)
        }
        statement.bindLong(7, entity.estimatedMinutes.toLong())
        val _tmpScheduledDate: LocalDate? = entity.scheduledDate
        // The date goes through localDateToString. A null result, whether from a null date or from
        // the converter, is stored as NULL, which keeps the task out of every scheduledDate range
        // and equality query.
        val _tmp: String? = __appConverters.localDateToString(_tmpScheduledDate)
        if (_tmp == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp)
        }
        val _tmpDeadline: LocalDate? = entity.deadline
        val _tmp_1: String? = __appConverters.localDateToString(_tmpDeadline)
        if (_tmp_1 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp_1)
        }
        val _tmpCheckInTemplateId: Long? = entity.checkInTemplateId
        if (_tmpCheckInTemplateId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpCheckInTemplateId)
        }
        // priority and estimatedMinutes widen from Int to Long for binding; the read paths narrow
        // them back with toInt.
        statement.bindLong(11, entity.priority.toLong())
        // Status is never null here and is stored as converter text. The SQL filters compare
        // against the literals 'Pending', 'Skipped' and 'Completed', so those must equal what
        // taskStatusToString writes.
        val _tmp_2: String = __appConverters.taskStatusToString(entity.status)
        statement.bindText(12, _tmp_2)
        statement.bindLong(13, entity.createdAt)
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpCompletedAt)
        }
        val _tmpManualOrder: Int? = entity.manualOrder
        if (_tmpManualOrder == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpManualOrder.toLong())
        }
        // The Boolean is stored as 1 or 0 because SQLite has no boolean type. The isArchived = 0
        // filters and the != 0 read both depend on this encoding.
        val _tmp_3: Int = if (entity.isArchived) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        val _tmpReminderAt: Long? = entity.reminderAt
        if (_tmpReminderAt == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpReminderAt)
        }
        val _tmpDeadlineReminderAt: Long? = entity.deadlineReminderAt
        if (_tmpDeadlineReminderAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpDeadlineReminderAt)
        }
      }
    }
    this.__updateAdapterOfStudyTaskEntity = object : EntityDeleteOrUpdateAdapter<StudyTaskEntity>() {
      // UPDATE OR ABORT targets the row by id. If no row has that id, nothing changes and no error
      // is raised. The SET list includes id itself, bound to the same value as the WHERE id.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `study_tasks` SET `id` = ?,`goalId` = ?,`title` = ?,`notes` = ?,`tags` = ?,`parentTaskId` = ?,`estimatedMinutes` = ?,`scheduledDate` = ?,`deadline` = ?,`checkInTemplateId` = ?,`priority` = ?,`status` = ?,`createdAt` = ?,`completedAt` = ?,`manualOrder` = ?,`isArchived` = ?,`reminderAt` = ?,`deadlineReminderAt` = ? WHERE `id` = ?"

      // Positions 1 to 18 repeat the insert binding exactly, including NULL for absent values, so
      // a field cleared on the entity is also cleared in the row.
      protected override fun bind(statement: SQLiteStatement, entity: StudyTaskEntity) {
        statement.bindLong(1, entity.id)
        val _tmpGoalId: Long? = entity.goalId
        if (_tmpGoalId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpGoalId)
        }
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.notes)
        statement.bindText(5, entity.tags)
        val _tmpParentTaskId: Long? = entity.parentTaskId
        if (_tmpParentTaskId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpParentTaskId)
        }
        statement.bindLong(7, entity.estimatedMinutes.toLong())
        val _tmpScheduledDate: LocalDate? = entity.scheduledDate
        val _tmp: String? = __appConverters.localDateToString(_tmpScheduledDate)
        if (_tmp == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp)
        }
        val _tmpDeadline: LocalDate? = entity.deadline
        val _tmp_1: String? = __appConverters.localDateToString(_tmpDeadline)
        if (_tmp_1 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp_1)
        }
        val _tmpCheckInTemplateId: Long? = entity.checkInTemplateId
        if (_tmpCheckInTemplateId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpCheckInTemplateId)
        }
        statement.bindLong(11, entity.priority.toLong())
        val _tmp_2: String = __appConverters.taskStatusToString(entity.status)
        statement.bindText(12, _tmp_2)
        statement.bindLong(13, entity.createdAt)
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpCompletedAt)
        }
        val _tmpManualOrder: Int? = entity.manualOrder
        if (_tmpManualOrder == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpManualOrder.toLong())
        }
        val _tmp_3: Int = if (entity.isArchived) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        val _tmpReminderAt: Long? = entity.reminderAt
        if (_tmpReminderAt == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpReminderAt)
        }
        val _tmpDeadlineReminderAt: Long? = entity.deadlineReminderAt
        if (_tmpDeadlineReminderAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpDeadlineReminderAt)
        }
        // Position 19 is the WHERE id. It is bound from the same entity.id as position 1, so the
        // key is rewritten to its own value and never changes through this path.
        statement.bindLong(19, entity.id)
      }
    }
  }

  /**
   * Runs the insert in a writable transaction and returns the row id from insertAndReturnId. For
   * an entity with id 0, that is the id the database just assigned. A constraint conflict throws
   * instead of returning.
   */
  public override suspend fun insert(task: StudyTaskEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfStudyTaskEntity.insertAndReturnId(_connection, task)
    _result
  }

  /**
   * Writes every column of the entity in a writable transaction. The row count from handle is not
   * returned, so a caller cannot tell from this method whether any row matched.
   */
  public override suspend fun update(task: StudyTaskEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfStudyTaskEntity.handle(_connection, task)
  }

  /**
   * Reads at most one task by id on a read-only connection, and returns null when no row has that
   * id.
   */
  public override suspend fun getById(taskId: Long): StudyTaskEntity? {
    val _sql: String = "SELECT * FROM study_tasks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so an exception during reading, such as a missing
      // column, does not leave it open.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, taskId)
        // Column positions are looked up by name once per call. getColumnIndexOrThrow throws if
        // the SELECT * result lacks a column, which happens if the table shape and this mapping
        // fall out of step.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGoalId: Int = getColumnIndexOrThrow(_stmt, "goalId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfParentTaskId: Int = getColumnIndexOrThrow(_stmt, "parentTaskId")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfScheduledDate: Int = getColumnIndexOrThrow(_stmt, "scheduledDate")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _columnIndexOfCheckInTemplateId: Int = getColumnIndexOrThrow(_stmt, "checkInTemplateId")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfManualOrder: Int = getColumnIndexOrThrow(_stmt, "manualOrder")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
        val _columnIndexOfReminderAt: Int = getColumnIndexOrThrow(_stmt, "reminderAt")
        val _columnIndexOfDeadlineReminderAt: Int = getColumnIndexOrThrow(_stmt, "deadlineReminderAt")
        val _result: StudyTaskEntity?
        if (_stmt.step()) {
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
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpParentTaskId: Long?
          if (_stmt.isNull(_columnIndexOfParentTaskId)) {
            _tmpParentTaskId = null
          } else {
            _tmpParentTaskId = _stmt.getLong(_columnIndexOfParentTaskId)
          }
          val _tmpEstimatedMinutes: Int
          // Integer columns are read as Long and narrowed with toInt, which keeps only the low 32
          // bits. A stored value beyond Int range would come back wrapped.
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfScheduledDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfScheduledDate)
          }
          val _tmpScheduledDate: LocalDate?
          _tmpScheduledDate = __appConverters.stringToLocalDate(_tmp)
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDeadline)
          }
          val _tmpDeadline: LocalDate?
          _tmpDeadline = __appConverters.stringToLocalDate(_tmp_1)
          val _tmpCheckInTemplateId: Long?
          if (_stmt.isNull(_columnIndexOfCheckInTemplateId)) {
            _tmpCheckInTemplateId = null
          } else {
            _tmpCheckInTemplateId = _stmt.getLong(_columnIndexOfCheckInTemplateId)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: TaskStatus
          // Status text is turned back into TaskStatus. What happens with text the converter does
          // not recognize is decided by stringToTaskStatus, not here.
          _tmpStatus = __appConverters.stringToTaskStatus(_tmp_2)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpManualOrder: Int?
          if (_stmt.isNull(_columnIndexOfManualOrder)) {
            _tmpManualOrder = null
          } else {
            _tmpManualOrder = _stmt.getLong(_columnIndexOfManualOrder).toInt()
          }
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          val _tmpIsArchived: Boolean
          // Any nonzero stored value reads as archived, not just 1.
          _tmpIsArchived = _tmp_3 != 0
          val _tmpReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfReminderAt)) {
            _tmpReminderAt = null
          } else {
            _tmpReminderAt = _stmt.getLong(_columnIndexOfReminderAt)
          }
          val _tmpDeadlineReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfDeadlineReminderAt)) {
            _tmpDeadlineReminderAt = null
          } else {
            _tmpDeadlineReminderAt = _stmt.getLong(_columnIndexOfDeadlineReminderAt)
          }
          // Constructor arguments are positional, so their order must match StudyTaskEntity's
          // parameter order exactly. Swapping two fields of the same type, such as reminderAt and
          // deadlineReminderAt, would still compile but would mix their values.
          _result = StudyTaskEntity(_tmpId,_tmpGoalId,_tmpTitle,_tmpNotes,_tmpTags,_tmpParentTaskId,_tmpEstimatedMinutes,_tmpScheduledDate,_tmpDeadline,_tmpCheckInTemplateId,_tmpPriority,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpManualOrder,_tmpIsArchived,_tmpReminderAt,_tmpDeadlineReminderAt)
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
   * Lists every unarchived task whose status is Pending, whether it has a date or none. Without an
   * ORDER BY, the list comes back in whatever order the database returns.
   */
  public override suspend fun getPendingTasks(): List<StudyTaskEntity> {
    val _sql: String = "SELECT * FROM study_tasks WHERE status = 'Pending' AND isArchived = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGoalId: Int = getColumnIndexOrThrow(_stmt, "goalId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfParentTaskId: Int = getColumnIndexOrThrow(_stmt, "parentTaskId")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfScheduledDate: Int = getColumnIndexOrThrow(_stmt, "scheduledDate")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _columnIndexOfCheckInTemplateId: Int = getColumnIndexOrThrow(_stmt, "checkInTemplateId")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfManualOrder: Int = getColumnIndexOrThrow(_stmt, "manualOrder")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
        val _columnIndexOfReminderAt: Int = getColumnIndexOrThrow(_stmt, "reminderAt")
        val _columnIndexOfDeadlineReminderAt: Int = getColumnIndexOrThrow(_stmt, "deadlineReminderAt")
        val _result: MutableList<StudyTaskEntity> = mutableListOf()
        // Each step yields one row until the result is exhausted. An empty result returns an empty
        // list, never null.
        while (_stmt.step()) {
          val _item: StudyTaskEntity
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
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpParentTaskId: Long?
          if (_stmt.isNull(_columnIndexOfParentTaskId)) {
            _tmpParentTaskId = null
          } else {
            _tmpParentTaskId = _stmt.getLong(_columnIndexOfParentTaskId)
          }
          val _tmpEstimatedMinutes: Int
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfScheduledDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfScheduledDate)
          }
          val _tmpScheduledDate: LocalDate?
          _tmpScheduledDate = __appConverters.stringToLocalDate(_tmp)
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDeadline)
          }
          val _tmpDeadline: LocalDate?
          _tmpDeadline = __appConverters.stringToLocalDate(_tmp_1)
          val _tmpCheckInTemplateId: Long?
          if (_stmt.isNull(_columnIndexOfCheckInTemplateId)) {
            _tmpCheckInTemplateId = null
          } else {
            _tmpCheckInTemplateId = _stmt.getLong(_columnIndexOfCheckInTemplateId)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: TaskStatus
          _tmpStatus = __appConverters.stringToTaskStatus(_tmp_2)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpManualOrder: Int?
          if (_stmt.isNull(_columnIndexOfManualOrder)) {
            _tmpManualOrder = null
          } else {
            _tmpManualOrder = _stmt.getLong(_columnIndexOfManualOrder).toInt()
          }
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          val _tmpIsArchived: Boolean
          _tmpIsArchived = _tmp_3 != 0
          val _tmpReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfReminderAt)) {
            _tmpReminderAt = null
          } else {
            _tmpReminderAt = _stmt.getLong(_columnIndexOfReminderAt)
          }
          val _tmpDeadlineReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfDeadlineReminderAt)) {
            _tmpDeadlineReminderAt = null
          } else {
            _tmpDeadlineReminderAt = _stmt.getLong(_columnIndexOfDeadlineReminderAt)
          }
          // Entity construction here mirrors getById row for row. A field added to StudyTaskEntity
          // must be added to every one of these read blocks and to both bind methods.
          _item = StudyTaskEntity(_tmpId,_tmpGoalId,_tmpTitle,_tmpNotes,_tmpTags,_tmpParentTaskId,_tmpEstimatedMinutes,_tmpScheduledDate,_tmpDeadline,_tmpCheckInTemplateId,_tmpPriority,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpManualOrder,_tmpIsArchived,_tmpReminderAt,_tmpDeadlineReminderAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the total estimated minutes for tasks scheduled from startDate through endDate, both
   * inclusive, and emits again each time study_tasks changes. Archived and completed tasks are
   * counted too. For two tasks of 30 and 45 minutes in range, the emitted value is 75.
   */
  public override fun observeEstimatedMinutesBetween(startDate: LocalDate, endDate: LocalDate):
      Flow<Int> {
    // SUM over no rows is NULL, so COALESCE turns an empty range into 0. The date test is a text
    // comparison, so it follows calendar order only if localDateToString writes a form that sorts
    // like the date.
    val _sql: String = """
        SELECT COALESCE(SUM(estimatedMinutes), 0)
        FROM study_tasks
        WHERE scheduledDate >= ? AND scheduledDate <= ?
        """
    // createFlow re-runs this block whenever Room marks study_tasks as changed, so every write
    // method in this class triggers a fresh emission. The false argument means the query does not
    // run inside a transaction.
    return createFlow(__db, false, arrayOf("study_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __appConverters.localDateToString(startDate)
        if (_tmp == null) {
          // If the converter yields null, the bound NULL makes the comparison unknown for every
          // row, so the sum falls back to 0.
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
        if (_stmt.step()) {
          // The aggregate is read at position 0 and narrowed to Int, so a sum above Int range
          // would wrap.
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
   * Emits the unarchived tasks scheduled on one date and re-emits on any change to study_tasks.
   * Tasks with a manualOrder come first, in that order. The rest follow by status (Pending, then
   * Skipped, then all others), then by higher priority, then by newer createdAt.
   */
  public override fun observeTasksForDate(date: LocalDate): Flow<List<StudyTaskEntity>> {
    // The first CASE is needed because SQLite sorts NULL before numbers in ascending order;
    // without it, unordered tasks would come ahead of ordered ones. Example: D has manualOrder 1,
    // A has manualOrder 2, B has no order (Pending, priority 1) and C has no order (Completed,
    // priority 5). Their keys are D(0,1), A(0,2), B(1,-,0) and C(1,-,2), so the order is D, A, B,
    // C, even though C has the higher priority.
    val _sql: String = """
        SELECT * FROM study_tasks
        WHERE scheduledDate = ? AND isArchived = 0
        ORDER BY
            CASE WHEN manualOrder IS NULL THEN 1 ELSE 0 END,
            manualOrder ASC,
            CASE status
                WHEN 'Pending' THEN 0
                WHEN 'Skipped' THEN 1
                ELSE 2
            END,
            priority DESC,
            createdAt DESC
        """
    return createFlow(__db, false, arrayOf("study_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __appConverters.localDateToString(date)
        if (_tmp == null) {
          // A null date string binds NULL, and scheduledDate = NULL matches no row, so the list is
          // empty.
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGoalId: Int = getColumnIndexOrThrow(_stmt, "goalId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfParentTaskId: Int = getColumnIndexOrThrow(_stmt, "parentTaskId")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfScheduledDate: Int = getColumnIndexOrThrow(_stmt, "scheduledDate")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _columnIndexOfCheckInTemplateId: Int = getColumnIndexOrThrow(_stmt, "checkInTemplateId")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfManualOrder: Int = getColumnIndexOrThrow(_stmt, "manualOrder")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
        val _columnIndexOfReminderAt: Int = getColumnIndexOrThrow(_stmt, "reminderAt")
        val _columnIndexOfDeadlineReminderAt: Int = getColumnIndexOrThrow(_stmt, "deadlineReminderAt")
        val _result: MutableList<StudyTaskEntity> = mutableListOf()
        // Rows are added in the ORDER BY sequence, so the list order is the display order computed
        // by the query.
        while (_stmt.step()) {
          val _item: StudyTaskEntity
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
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpParentTaskId: Long?
          if (_stmt.isNull(_columnIndexOfParentTaskId)) {
            _tmpParentTaskId = null
          } else {
            _tmpParentTaskId = _stmt.getLong(_columnIndexOfParentTaskId)
          }
          val _tmpEstimatedMinutes: Int
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfScheduledDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfScheduledDate)
          }
          val _tmpScheduledDate: LocalDate?
          _tmpScheduledDate = __appConverters.stringToLocalDate(_tmp_1)
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDeadline)
          }
          val _tmpDeadline: LocalDate?
          _tmpDeadline = __appConverters.stringToLocalDate(_tmp_2)
          val _tmpCheckInTemplateId: Long?
          if (_stmt.isNull(_columnIndexOfCheckInTemplateId)) {
            _tmpCheckInTemplateId = null
          } else {
            _tmpCheckInTemplateId = _stmt.getLong(_columnIndexOfCheckInTemplateId)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: TaskStatus
          _tmpStatus = __appConverters.stringToTaskStatus(_tmp_3)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpManualOrder: Int?
          if (_stmt.isNull(_columnIndexOfManualOrder)) {
            _tmpManualOrder = null
          } else {
            _tmpManualOrder = _stmt.getLong(_columnIndexOfManualOrder).toInt()
          }
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          val _tmpIsArchived: Boolean
          _tmpIsArchived = _tmp_4 != 0
          val _tmpReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfReminderAt)) {
            _tmpReminderAt = null
          } else {
            _tmpReminderAt = _stmt.getLong(_columnIndexOfReminderAt)
          }
          val _tmpDeadlineReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfDeadlineReminderAt)) {
            _tmpDeadlineReminderAt = null
          } else {
            _tmpDeadlineReminderAt = _stmt.getLong(_columnIndexOfDeadlineReminderAt)
          }
          _item = StudyTaskEntity(_tmpId,_tmpGoalId,_tmpTitle,_tmpNotes,_tmpTags,_tmpParentTaskId,_tmpEstimatedMinutes,_tmpScheduledDate,_tmpDeadline,_tmpCheckInTemplateId,_tmpPriority,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpManualOrder,_tmpIsArchived,_tmpReminderAt,_tmpDeadlineReminderAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every task, archived ones included, and re-emits on any table change. Scheduled tasks
   * come first by ascending date text, with unscheduled ones last. Within a date, tasks with a
   * manualOrder come first in that order, then the rest by higher priority and newer creation.
   * Status plays no part in this order, unlike the per-date queries.
   */
  public override fun observeAllTasks(): Flow<List<StudyTaskEntity>> {
    val _sql: String = """
        SELECT * FROM study_tasks
        ORDER BY
            CASE WHEN scheduledDate IS NULL THEN 1 ELSE 0 END,
            scheduledDate ASC,
            CASE WHEN manualOrder IS NULL THEN 1 ELSE 0 END,
            manualOrder ASC,
            priority DESC,
            createdAt DESC
        """
    // No arguments are bound because the query has no placeholders. The whole table is read on
    // each emission, so the cost grows with the table.
    return createFlow(__db, false, arrayOf("study_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGoalId: Int = getColumnIndexOrThrow(_stmt, "goalId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfParentTaskId: Int = getColumnIndexOrThrow(_stmt, "parentTaskId")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfScheduledDate: Int = getColumnIndexOrThrow(_stmt, "scheduledDate")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _columnIndexOfCheckInTemplateId: Int = getColumnIndexOrThrow(_stmt, "checkInTemplateId")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfManualOrder: Int = getColumnIndexOrThrow(_stmt, "manualOrder")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
        val _columnIndexOfReminderAt: Int = getColumnIndexOrThrow(_stmt, "reminderAt")
        val _columnIndexOfDeadlineReminderAt: Int = getColumnIndexOrThrow(_stmt, "deadlineReminderAt")
        val _result: MutableList<StudyTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StudyTaskEntity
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
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpParentTaskId: Long?
          if (_stmt.isNull(_columnIndexOfParentTaskId)) {
            _tmpParentTaskId = null
          } else {
            _tmpParentTaskId = _stmt.getLong(_columnIndexOfParentTaskId)
          }
          val _tmpEstimatedMinutes: Int
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfScheduledDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfScheduledDate)
          }
          val _tmpScheduledDate: LocalDate?
          _tmpScheduledDate = __appConverters.stringToLocalDate(_tmp)
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDeadline)
          }
          val _tmpDeadline: LocalDate?
          _tmpDeadline = __appConverters.stringToLocalDate(_tmp_1)
          val _tmpCheckInTemplateId: Long?
          if (_stmt.isNull(_columnIndexOfCheckInTemplateId)) {
            _tmpCheckInTemplateId = null
          } else {
            _tmpCheckInTemplateId = _stmt.getLong(_columnIndexOfCheckInTemplateId)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: TaskStatus
          _tmpStatus = __appConverters.stringToTaskStatus(_tmp_2)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpManualOrder: Int?
          if (_stmt.isNull(_columnIndexOfManualOrder)) {
            _tmpManualOrder = null
          } else {
            _tmpManualOrder = _stmt.getLong(_columnIndexOfManualOrder).toInt()
          }
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          val _tmpIsArchived: Boolean
          _tmpIsArchived = _tmp_3 != 0
          val _tmpReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfReminderAt)) {
            _tmpReminderAt = null
          } else {
            _tmpReminderAt = _stmt.getLong(_columnIndexOfReminderAt)
          }
          val _tmpDeadlineReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfDeadlineReminderAt)) {
            _tmpDeadlineReminderAt = null
          } else {
            _tmpDeadlineReminderAt = _stmt.getLong(_columnIndexOfDeadlineReminderAt)
          }
          _item = StudyTaskEntity(_tmpId,_tmpGoalId,_tmpTitle,_tmpNotes,_tmpTags,_tmpParentTaskId,_tmpEstimatedMinutes,_tmpScheduledDate,_tmpDeadline,_tmpCheckInTemplateId,_tmpPriority,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpManualOrder,_tmpIsArchived,_tmpReminderAt,_tmpDeadlineReminderAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one DateCount per scheduled date in the half-open range from startDate up to, but not
   * including, endDateExclusive, counting unarchived tasks only. Dates with no tasks are missing
   * from the list rather than present with 0. For three tasks on one day and one on the next, the
   * list holds those two days with counts 3 and 1.
   */
  public override fun observeTaskCountsByDate(startDate: LocalDate, endDateExclusive: LocalDate):
      Flow<List<DateCount>> {
    // There is no ORDER BY, so the query does not fix the order of the grouped dates; callers
    // needing a sorted list must sort it themselves.
    val _sql: String = """
        SELECT scheduledDate AS date, COUNT(*) AS count
        FROM study_tasks
        WHERE scheduledDate >= ? AND scheduledDate < ? AND isArchived = 0
        GROUP BY scheduledDate
        """
    return createFlow(__db, false, arrayOf("study_tasks")) { _connection ->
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
        val _tmp_1: String? = __appConverters.localDateToString(endDateExclusive)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp_1)
        }
        // The two result columns are read by position, 0 for date and 1 for count, matching the
        // SELECT list order rather than being looked up by name.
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
          // DateCount needs a non-null date, so a row whose date text converts to null throws
          // IllegalStateException and fails that emission. Rows with a NULL scheduledDate never
          // reach here, because the range test excludes them.
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpDate = _tmp_3
          }
          val _tmpCount: Int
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
   * Emits how many tasks have status Completed with completedAt in the half-open millisecond range
   * from startMillis up to endMillis. Rows with NULL completedAt never match, and archived tasks
   * are counted. When a period is split into adjacent ranges, each completion is counted exactly
   * once, because a boundary instant falls only in the later range.
   */
  public override fun observeCompletedCountBetween(startMillis: Long, endMillis: Long): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(*) FROM study_tasks
        WHERE status = 'Completed'
            AND completedAt >= ?
            AND completedAt < ?
        """
    return createFlow(__db, false, arrayOf("study_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The millisecond bounds are bound directly as Long with no converter, so they must use
        // the same unit as the completedAt values written by updateStatus and the adapters.
        _stmt.bindLong(_argIndex, startMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endMillis)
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
   * Emits how many Completed tasks are scheduled on a date from startDate through endDate
   * inclusive. This keys on the scheduled date, not on when the task was completed, so a task
   * finished late still counts toward its planned day.
   */
  public override fun observeCompletedScheduledCountBetween(startDate: LocalDate,
      endDate: LocalDate): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(*) FROM study_tasks
        WHERE status = 'Completed'
            AND scheduledDate IS NOT NULL
            AND scheduledDate >= ?
            AND scheduledDate <= ?
        """
    return createFlow(__db, false, arrayOf("study_tasks")) { _connection ->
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
   * Emits how many tasks of any status, archived included, are scheduled from startDate through
   * endDate inclusive. Its bounds and filters match observeCompletedScheduledCountBetween except
   * for the status test, so for the same range that count never exceeds this one.
   */
  public override fun observeScheduledCountBetween(startDate: LocalDate, endDate: LocalDate):
      Flow<Int> {
    val _sql: String = """
        SELECT COUNT(*) FROM study_tasks
        WHERE scheduledDate IS NOT NULL
            AND scheduledDate >= ?
            AND scheduledDate <= ?
        """
    return createFlow(__db, false, arrayOf("study_tasks")) { _connection ->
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
   * Returns every task made from one check-in template on one date, of any status and whether
   * archived or not. An empty list means no task for that template is scheduled on that date.
   */
  public override suspend fun getCheckInInstances(templateId: Long, date: LocalDate): List<StudyTaskEntity> {
    val _sql: String = """
        SELECT * FROM study_tasks
        WHERE checkInTemplateId = ? AND scheduledDate = ?
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The template id is bound first and the date second, matching the placeholder order in
        // the WHERE clause.
        _stmt.bindLong(_argIndex, templateId)
        _argIndex = 2
        val _tmp: String? = __appConverters.localDateToString(date)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGoalId: Int = getColumnIndexOrThrow(_stmt, "goalId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfParentTaskId: Int = getColumnIndexOrThrow(_stmt, "parentTaskId")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfScheduledDate: Int = getColumnIndexOrThrow(_stmt, "scheduledDate")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _columnIndexOfCheckInTemplateId: Int = getColumnIndexOrThrow(_stmt, "checkInTemplateId")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfManualOrder: Int = getColumnIndexOrThrow(_stmt, "manualOrder")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
        val _columnIndexOfReminderAt: Int = getColumnIndexOrThrow(_stmt, "reminderAt")
        val _columnIndexOfDeadlineReminderAt: Int = getColumnIndexOrThrow(_stmt, "deadlineReminderAt")
        val _result: MutableList<StudyTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StudyTaskEntity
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
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpParentTaskId: Long?
          if (_stmt.isNull(_columnIndexOfParentTaskId)) {
            _tmpParentTaskId = null
          } else {
            _tmpParentTaskId = _stmt.getLong(_columnIndexOfParentTaskId)
          }
          val _tmpEstimatedMinutes: Int
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfScheduledDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfScheduledDate)
          }
          val _tmpScheduledDate: LocalDate?
          _tmpScheduledDate = __appConverters.stringToLocalDate(_tmp_1)
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDeadline)
          }
          val _tmpDeadline: LocalDate?
          _tmpDeadline = __appConverters.stringToLocalDate(_tmp_2)
          val _tmpCheckInTemplateId: Long?
          if (_stmt.isNull(_columnIndexOfCheckInTemplateId)) {
            _tmpCheckInTemplateId = null
          } else {
            _tmpCheckInTemplateId = _stmt.getLong(_columnIndexOfCheckInTemplateId)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: TaskStatus
          _tmpStatus = __appConverters.stringToTaskStatus(_tmp_3)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpManualOrder: Int?
          if (_stmt.isNull(_columnIndexOfManualOrder)) {
            _tmpManualOrder = null
          } else {
            _tmpManualOrder = _stmt.getLong(_columnIndexOfManualOrder).toInt()
          }
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          val _tmpIsArchived: Boolean
          _tmpIsArchived = _tmp_4 != 0
          val _tmpReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfReminderAt)) {
            _tmpReminderAt = null
          } else {
            _tmpReminderAt = _stmt.getLong(_columnIndexOfReminderAt)
          }
          val _tmpDeadlineReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfDeadlineReminderAt)) {
            _tmpDeadlineReminderAt = null
          } else {
            _tmpDeadlineReminderAt = _stmt.getLong(_columnIndexOfDeadlineReminderAt)
          }
          _item = StudyTaskEntity(_tmpId,_tmpGoalId,_tmpTitle,_tmpNotes,_tmpTags,_tmpParentTaskId,_tmpEstimatedMinutes,_tmpScheduledDate,_tmpDeadline,_tmpCheckInTemplateId,_tmpPriority,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpManualOrder,_tmpIsArchived,_tmpReminderAt,_tmpDeadlineReminderAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of all tasks tied to a goal, whatever their status or archive flag, reading
   * the single id column at position 0.
   */
  public override suspend fun getIdsByGoalId(goalId: Long): List<Long> {
    val _sql: String = "SELECT id FROM study_tasks WHERE goalId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, goalId)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same id lookup, narrowed to tasks that are neither Completed nor archived. It uses the same
   * filter as deleteUnfinishedByGoalId and clearParentReferencesToUnfinishedGoalTasks, so it names
   * exactly the rows those would affect.
   */
  public override suspend fun getUnfinishedIdsByGoalId(goalId: Long): List<Long> {
    val _sql: String = "SELECT id FROM study_tasks WHERE goalId = ? AND status != 'Completed' AND isArchived = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, goalId)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with the same ordering as observeTasksForDate but without the isArchived filter,
   * so archived tasks for the date are included here.
   */
  public override suspend fun getTasksForDate(date: LocalDate): List<StudyTaskEntity> {
    val _sql: String = """
        SELECT * FROM study_tasks
        WHERE scheduledDate = ?
        ORDER BY
            CASE WHEN manualOrder IS NULL THEN 1 ELSE 0 END,
            manualOrder ASC,
            CASE status
                WHEN 'Pending' THEN 0
                WHEN 'Skipped' THEN 1
                ELSE 2
            END,
            priority DESC,
            createdAt DESC
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __appConverters.localDateToString(date)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGoalId: Int = getColumnIndexOrThrow(_stmt, "goalId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfParentTaskId: Int = getColumnIndexOrThrow(_stmt, "parentTaskId")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfScheduledDate: Int = getColumnIndexOrThrow(_stmt, "scheduledDate")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _columnIndexOfCheckInTemplateId: Int = getColumnIndexOrThrow(_stmt, "checkInTemplateId")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfManualOrder: Int = getColumnIndexOrThrow(_stmt, "manualOrder")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
        val _columnIndexOfReminderAt: Int = getColumnIndexOrThrow(_stmt, "reminderAt")
        val _columnIndexOfDeadlineReminderAt: Int = getColumnIndexOrThrow(_stmt, "deadlineReminderAt")
        val _result: MutableList<StudyTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StudyTaskEntity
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
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpParentTaskId: Long?
          if (_stmt.isNull(_columnIndexOfParentTaskId)) {
            _tmpParentTaskId = null
          } else {
            _tmpParentTaskId = _stmt.getLong(_columnIndexOfParentTaskId)
          }
          val _tmpEstimatedMinutes: Int
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfScheduledDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfScheduledDate)
          }
          val _tmpScheduledDate: LocalDate?
          _tmpScheduledDate = __appConverters.stringToLocalDate(_tmp_1)
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDeadline)
          }
          val _tmpDeadline: LocalDate?
          _tmpDeadline = __appConverters.stringToLocalDate(_tmp_2)
          val _tmpCheckInTemplateId: Long?
          if (_stmt.isNull(_columnIndexOfCheckInTemplateId)) {
            _tmpCheckInTemplateId = null
          } else {
            _tmpCheckInTemplateId = _stmt.getLong(_columnIndexOfCheckInTemplateId)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: TaskStatus
          _tmpStatus = __appConverters.stringToTaskStatus(_tmp_3)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpManualOrder: Int?
          if (_stmt.isNull(_columnIndexOfManualOrder)) {
            _tmpManualOrder = null
          } else {
            _tmpManualOrder = _stmt.getLong(_columnIndexOfManualOrder).toInt()
          }
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          val _tmpIsArchived: Boolean
          _tmpIsArchived = _tmp_4 != 0
          val _tmpReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfReminderAt)) {
            _tmpReminderAt = null
          } else {
            _tmpReminderAt = _stmt.getLong(_columnIndexOfReminderAt)
          }
          val _tmpDeadlineReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfDeadlineReminderAt)) {
            _tmpDeadlineReminderAt = null
          } else {
            _tmpDeadlineReminderAt = _stmt.getLong(_columnIndexOfDeadlineReminderAt)
          }
          _item = StudyTaskEntity(_tmpId,_tmpGoalId,_tmpTitle,_tmpNotes,_tmpTags,_tmpParentTaskId,_tmpEstimatedMinutes,_tmpScheduledDate,_tmpDeadline,_tmpCheckInTemplateId,_tmpPriority,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpManualOrder,_tmpIsArchived,_tmpReminderAt,_tmpDeadlineReminderAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns unarchived Pending tasks that have at least one of reminderAt or deadlineReminderAt
   * set. A task with both set appears once, and this query does not check whether either time has
   * passed.
   */
  public override suspend fun getPendingReminderTasks(): List<StudyTaskEntity> {
    val _sql: String = "SELECT * FROM study_tasks WHERE status = 'Pending' AND isArchived = 0 AND (reminderAt IS NOT NULL OR deadlineReminderAt IS NOT NULL)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGoalId: Int = getColumnIndexOrThrow(_stmt, "goalId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfParentTaskId: Int = getColumnIndexOrThrow(_stmt, "parentTaskId")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfScheduledDate: Int = getColumnIndexOrThrow(_stmt, "scheduledDate")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _columnIndexOfCheckInTemplateId: Int = getColumnIndexOrThrow(_stmt, "checkInTemplateId")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfManualOrder: Int = getColumnIndexOrThrow(_stmt, "manualOrder")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
        val _columnIndexOfReminderAt: Int = getColumnIndexOrThrow(_stmt, "reminderAt")
        val _columnIndexOfDeadlineReminderAt: Int = getColumnIndexOrThrow(_stmt, "deadlineReminderAt")
        val _result: MutableList<StudyTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StudyTaskEntity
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
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpParentTaskId: Long?
          if (_stmt.isNull(_columnIndexOfParentTaskId)) {
            _tmpParentTaskId = null
          } else {
            _tmpParentTaskId = _stmt.getLong(_columnIndexOfParentTaskId)
          }
          val _tmpEstimatedMinutes: Int
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfScheduledDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfScheduledDate)
          }
          val _tmpScheduledDate: LocalDate?
          _tmpScheduledDate = __appConverters.stringToLocalDate(_tmp)
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDeadline)
          }
          val _tmpDeadline: LocalDate?
          _tmpDeadline = __appConverters.stringToLocalDate(_tmp_1)
          val _tmpCheckInTemplateId: Long?
          if (_stmt.isNull(_columnIndexOfCheckInTemplateId)) {
            _tmpCheckInTemplateId = null
          } else {
            _tmpCheckInTemplateId = _stmt.getLong(_columnIndexOfCheckInTemplateId)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: TaskStatus
          _tmpStatus = __appConverters.stringToTaskStatus(_tmp_2)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpManualOrder: Int?
          if (_stmt.isNull(_columnIndexOfManualOrder)) {
            _tmpManualOrder = null
          } else {
            _tmpManualOrder = _stmt.getLong(_columnIndexOfManualOrder).toInt()
          }
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          val _tmpIsArchived: Boolean
          _tmpIsArchived = _tmp_3 != 0
          val _tmpReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfReminderAt)) {
            _tmpReminderAt = null
          } else {
            _tmpReminderAt = _stmt.getLong(_columnIndexOfReminderAt)
          }
          val _tmpDeadlineReminderAt: Long?
          if (_stmt.isNull(_columnIndexOfDeadlineReminderAt)) {
            _tmpDeadlineReminderAt = null
          } else {
            _tmpDeadlineReminderAt = _stmt.getLong(_columnIndexOfDeadlineReminderAt)
          }
          _item = StudyTaskEntity(_tmpId,_tmpGoalId,_tmpTitle,_tmpNotes,_tmpTags,_tmpParentTaskId,_tmpEstimatedMinutes,_tmpScheduledDate,_tmpDeadline,_tmpCheckInTemplateId,_tmpPriority,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpManualOrder,_tmpIsArchived,_tmpReminderAt,_tmpDeadlineReminderAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one task by id inside a writable transaction. An unknown id deletes nothing and raises
   * no error. This statement does not touch tasks whose parentTaskId pointed at the deleted task.
   */
  public override suspend fun deleteById(taskId: Long) {
    val _sql: String = "DELETE FROM study_tasks WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, taskId)
        // A single step runs the DELETE. It returns no row, so the result of step is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets parentTaskId to NULL on every task, in any goal, whose parent belongs to the given goal.
   * The subquery finds those parents by goalId, so this must run before deleteByGoalId,
   * clearGoalFromTasks or moveTasksToGoal changes that goal's rows. Run after deleteByGoalId, it
   * finds no parents and the child references stay as they were.
   */
  public override suspend fun clearParentReferencesToGoalTasks(goalId: Long) {
    val _sql: String = "UPDATE study_tasks SET parentTaskId = NULL WHERE parentTaskId IN (SELECT id FROM study_tasks WHERE goalId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, goalId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Narrower form that detaches only the children of the goal's unfinished, unarchived tasks,
   * matching the rows deleteUnfinishedByGoalId removes. It also has to run before that delete,
   * since afterward the subquery finds nothing.
   */
  public override suspend fun clearParentReferencesToUnfinishedGoalTasks(goalId: Long) {
    val _sql: String = """
        UPDATE study_tasks
        SET parentTaskId = NULL
        WHERE parentTaskId IN (
            SELECT id FROM study_tasks
            WHERE goalId = ? AND status != 'Completed' AND isArchived = 0
        )
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, goalId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every task of the goal, completed and archived ones included. Tasks with no goal are
   * untouched, because goalId = ? never matches NULL.
   */
  public override suspend fun deleteByGoalId(goalId: Long) {
    val _sql: String = "DELETE FROM study_tasks WHERE goalId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, goalId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the goal's tasks that are not Completed and not archived. Completed and archived
   * history stays in place with its goalId unchanged.
   */
  public override suspend fun deleteUnfinishedByGoalId(goalId: Long) {
    val _sql: String = "DELETE FROM study_tasks WHERE goalId = ? AND status != 'Completed' AND isArchived = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, goalId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Detaches all of a goal's tasks by setting goalId to NULL while keeping the tasks themselves.
   * Afterward, getIdsByGoalId for that goal returns an empty list.
   */
  public override suspend fun clearGoalFromTasks(goalId: Long) {
    val _sql: String = "UPDATE study_tasks SET goalId = NULL WHERE goalId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, goalId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reassigns every task of sourceGoalId to targetGoalId in one statement. When the two ids are
   * equal, each row is rewritten to its own value.
   */
  public override suspend fun moveTasksToGoal(sourceGoalId: Long, targetGoalId: Long) {
    val _sql: String = "UPDATE study_tasks SET goalId = ? WHERE goalId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The target is bound first because the SET placeholder comes before the WHERE
        // placeholder, the reverse of the parameter order. Swapping these two binds would move
        // tasks in the opposite direction.
        _stmt.bindLong(_argIndex, targetGoalId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceGoalId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the status and completedAt of one task, leaving every other column, manualOrder
   * and reminders included, as it is. The caller decides completedAt: passing null clears it,
   * which also drops the task from observeCompletedCountBetween counts even if its status is
   * Completed.
   */
  public override suspend fun updateStatus(
    taskId: Long,
    status: TaskStatus,
    completedAt: Long?,
  ) {
    val _sql: String = "UPDATE study_tasks SET status = ?, completedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __appConverters.taskStatusToString(status)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        if (completedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, completedAt)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, taskId)
        // One step executes the UPDATE. The number of changed rows is not read, so an unknown
        // taskId is a no-op with no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the schedule, status, completion time, manual order and reminder of one task in a single
   * statement, so observers see them change together. Each nullable argument overwrites its
   * column, so passing null clears it. deadlineReminderAt, deadline and the other columns are left
   * alone.
   */
  public override suspend fun updateScheduleAndStatus(
    taskId: Long,
    scheduledDate: LocalDate,
    status: TaskStatus,
    completedAt: Long?,
    manualOrder: Int?,
    reminderAt: Long?,
  ) {
    val _sql: String = """
        UPDATE study_tasks
        SET scheduledDate = ?,
            status = ?,
            completedAt = ?,
            manualOrder = ?,
            reminderAt = ?
        WHERE id = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // scheduledDate is non-null here, but its converted text is still null-checked; a null
        // result would leave the task unscheduled.
        val _tmp: String? = __appConverters.localDateToString(scheduledDate)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 2
        val _tmp_1: String = __appConverters.taskStatusToString(status)
        _stmt.bindText(_argIndex, _tmp_1)
        _argIndex = 3
        if (completedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, completedAt)
        }
        _argIndex = 4
        if (manualOrder == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, manualOrder.toLong())
        }
        _argIndex = 5
        if (reminderAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, reminderAt)
        }
        _argIndex = 6
        _stmt.bindLong(_argIndex, taskId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears one task's manualOrder. Null moves the task behind all manually ordered tasks
   * of its date in observeTasksForDate and getTasksForDate. Other tasks' orders are not shifted,
   * so two tasks can end up with the same value and then fall back to the status, priority and
   * createdAt keys.
   */
  public override suspend fun updateManualOrder(taskId: Long, manualOrder: Int?) {
    val _sql: String = "UPDATE study_tasks SET manualOrder = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (manualOrder == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, manualOrder.toLong())
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, taskId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters reports no converter classes; this class creates its AppConverters
   * instance itself in its field initializer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
