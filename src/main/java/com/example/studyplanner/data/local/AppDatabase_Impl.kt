/*
 * Implements the study planner's Room database: it creates, drops and checks eleven app tables,
 * hands out one instance of each DAO, and tells Room which tables to watch for changes. Room calls
 * createOpenDelegate while opening the file. The delegate it returns builds every table and index
 * when the schema is created, turns on foreign key enforcement at each open, and compares the
 * on-disk schema with the expected one table by table. The DAO accessors build their
 * implementations lazily and pass this database in, so each DAO is created on first request and
 * then reused. The table list is repeated in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, and those copies must stay in step.
 */
package com.example.studyplanner.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Silences the listed warning kinds for the whole class; it changes nothing at run time, only what
 * the build reports.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
/**
 * The abstract DAO accessors of AppDatabase are implemented at the end of the class; the protected
 * factory methods above them are consumed by Room itself while opening, clearing or observing the
 * database.
 */
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO field uses Kotlin's lazy in its default synchronized mode, so the implementation is
   * built once, on the first accessor call, even when several threads ask at once; every later
   * call returns that same instance. The implementation receives this database object as its
   * constructor argument.
   */
  private val _goalDao: Lazy<GoalDao> = lazy {
    GoalDao_Impl(this)
  }

  private val _studyTaskDao: Lazy<StudyTaskDao> = lazy {
    StudyTaskDao_Impl(this)
  }

  private val _studySessionDao: Lazy<StudySessionDao> = lazy {
    StudySessionDao_Impl(this)
  }

  private val _mealEntryDao: Lazy<MealEntryDao> = lazy {
    MealEntryDao_Impl(this)
  }

  private val _checkInTaskTemplateDao: Lazy<CheckInTaskTemplateDao> = lazy {
    CheckInTaskTemplateDao_Impl(this)
  }

  private val _checkInDeletedDateDao: Lazy<CheckInDeletedDateDao> = lazy {
    CheckInDeletedDateDao_Impl(this)
  }

  private val _questionBankDao: Lazy<QuestionBankDao> = lazy {
    QuestionBankDao_Impl(this)
  }

  private val _questionBankFolderDao: Lazy<QuestionBankFolderDao> = lazy {
    QuestionBankFolderDao_Impl(this)
  }

  private val _questionDao: Lazy<QuestionDao> = lazy {
    QuestionDao_Impl(this)
  }

  private val _questionProgressDao: Lazy<QuestionProgressDao> = lazy {
    QuestionProgressDao_Impl(this)
  }

  /**
   * The eleven lazy fields match the eleven accessor overrides at the end one to one; a new DAO
   * needs a field here, an accessor override and an entry in getRequiredTypeConverterClasses.
   */
  private val _taskPostponeEventDao: Lazy<TaskPostponeEventDao> = lazy {
    TaskPostponeEventDao_Impl(this)
  }

  /**
   * Builds the object Room drives during open to create, drop, migrate and validate the schema.
   * Room compares the hash stored in room_master_table with the identity hashes given to this
   * delegate to decide whether the file matches the schema described here.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, 9; the two strings are identity hashes. The first
    // one is the same literal that createAllTables writes into room_master_table, so a freshly
    // created file matches on its next open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9,
        "e26f12b6b5dbd6efca235a398677e2b8", "7b1228e5a67923919d03b2b07d4dd32f") {
      // Runs when Room creates the schema. Each statement uses IF NOT EXISTS, so running it over
      // tables that already exist leaves them and their rows untouched instead of failing. Each
      // table is followed by its indexes, and every table named in a REFERENCES clause is created
      // before the tables that point at it.
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT makes SQLite pick ids above the largest one ever used, so the id of a
        // deleted goal is not handed out again; deadline is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `goals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `deadline` TEXT, `priority` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // goalId, parentTaskId and checkInTemplateId are plain nullable integers with no foreign
        // key, so SQLite neither checks that the referenced row exists nor changes these values
        // when that row is deleted; any such cleanup has to happen outside the schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_tasks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `goalId` INTEGER, `title` TEXT NOT NULL, `notes` TEXT NOT NULL, `tags` TEXT NOT NULL, `parentTaskId` INTEGER, `estimatedMinutes` INTEGER NOT NULL, `scheduledDate` TEXT, `deadline` TEXT, `checkInTemplateId` INTEGER, `priority` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `completedAt` INTEGER, `manualOrder` INTEGER, `isArchived` INTEGER NOT NULL, `reminderAt` INTEGER, `deadlineReminderAt` INTEGER)")
        // A composite index serves filters on its leading column alone or on both columns. For
        // example, rows for one scheduledDate can come back already ordered by manualOrder, while
        // a filter on manualOrder alone cannot use this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_tasks_scheduledDate_manualOrder` ON `study_tasks` (`scheduledDate`, `manualOrder`)")
        // The same leading-column rule applies here: a filter on status, or on status plus a
        // completedAt range, can use this index, but a filter on completedAt alone cannot.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_tasks_status_completedAt` ON `study_tasks` (`status`, `completedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_tasks_goalId` ON `study_tasks` (`goalId`)")
        // With checkInTemplateId first, this index serves lookups of one template's tasks, with or
        // without a scheduledDate condition.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_tasks_checkInTemplateId_scheduledDate` ON `study_tasks` (`checkInTemplateId`, `scheduledDate`)")
        // durationMinutes is required while endedAt may be NULL, so a row can carry a duration
        // with no end time. taskId and goalId have no foreign key and are not checked against
        // their tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` INTEGER, `goalId` INTEGER, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `durationMinutes` INTEGER NOT NULL)")
        // Four single-column indexes follow. SQLite normally uses one of them per table access, so
        // a filter on two of these columns narrows rows through one index and checks the other
        // condition row by row.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_sessions_startedAt` ON `study_sessions` (`startedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_sessions_endedAt` ON `study_sessions` (`endedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_sessions_taskId` ON `study_sessions` (`taskId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_sessions_goalId` ON `study_sessions` (`goalId`)")
        // entryDate and eatenAt are TEXT, and SQLite compares TEXT byte by byte. Ordering or range
        // queries on them, and likewise on the TEXT date columns of other tables, follow calendar
        // order only if every value uses the same fixed-width, most-significant-first layout.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meal_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `entryDate` TEXT NOT NULL, `note` TEXT NOT NULL, `imageUri` TEXT, `mealType` TEXT NOT NULL, `eatenAt` TEXT NOT NULL, `tags` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meal_entries_entryDate` ON `meal_entries` (`entryDate`)")
        // Apart from the primary key this table has no index. weekdaysCsv and intervalDays are NOT
        // NULL, so every template must store some value for both, whatever its recurrenceType.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `check_in_task_templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `goalId` INTEGER, `title` TEXT NOT NULL, `estimatedMinutes` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT, `recurrenceType` TEXT NOT NULL, `weekdaysCsv` TEXT NOT NULL, `intervalDays` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `stoppedAt` INTEGER)")
        // The composite primary key (templateId, date) allows each date only once per template:
        // inserting the same templateId and date a second time violates the key. There is no
        // foreign key to check_in_task_templates, so these rows stay after their template is
        // deleted unless other code removes them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `check_in_deleted_dates` (`templateId` INTEGER NOT NULL, `date` TEXT NOT NULL, PRIMARY KEY(`templateId`, `date`))")
        // A NULL parentFolderId satisfies the self-referencing foreign key without matching any
        // row. ON DELETE CASCADE removes a whole subtree: deleting folder 1, whose child 2 has
        // child 3, deletes 2 and then 3. This only happens while foreign keys are enabled, which
        // onOpen does.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `question_bank_folders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentFolderId` INTEGER, `name` TEXT NOT NULL, `sortOrder` INTEGER, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`parentFolderId`) REFERENCES `question_bank_folders`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // An index on the child column lets each cascading delete find child folders without
        // scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_question_bank_folders_parentFolderId` ON `question_bank_folders` (`parentFolderId`)")
        // Folder names must be unique among siblings, so two folders with the same name under the
        // same parent are rejected. SQLite treats NULLs as distinct in a unique index, so the
        // index does not enforce this for folders whose parentFolderId is NULL.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_question_bank_folders_parentFolderId_name` ON `question_bank_folders` (`parentFolderId`, `name`)")
        // folderId has no foreign key, so the database does not touch a bank when its folder is
        // deleted. questionCount is a stored number that nothing in the schema keeps equal to the
        // number of rows in questions.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `question_banks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `questionCount` INTEGER NOT NULL, `folderId` INTEGER, `sortOrder` INTEGER, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_question_banks_folderId` ON `question_banks` (`folderId`)")
        // Deleting a bank cascades to its questions and, through question_progress's own foreign
        // key, on to their progress rows. optionsJson and answersJson are plain TEXT, and SQLite
        // does not check that they hold valid JSON.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `questions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bankId` INTEGER NOT NULL, `type` TEXT NOT NULL, `prompt` TEXT NOT NULL, `optionsJson` TEXT NOT NULL, `answersJson` TEXT NOT NULL, `explanation` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, FOREIGN KEY(`bankId`) REFERENCES `question_banks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // SQLite looks up children by bankId on every bank delete; this index keeps those lookups
        // from scanning the whole questions table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_questions_bankId` ON `questions` (`bankId`)")
        // Deleting a question cascades to its progress row. The counters and intervalDays are
        // required, while lastAnsweredAt and nextReviewAt may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `question_progress` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `questionId` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `correctCount` INTEGER NOT NULL, `wrongCount` INTEGER NOT NULL, `lastAnsweredAt` INTEGER, `inWrongBook` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `nextReviewAt` INTEGER, `intervalDays` INTEGER NOT NULL, FOREIGN KEY(`questionId`) REFERENCES `questions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // This unique index allows at most one progress row per question. A second insert with the
        // same questionId violates it, and whether that fails or replaces the old row depends on
        // the conflict strategy of the DAO doing the insert.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_question_progress_questionId` ON `question_progress` (`questionId`)")
        // taskId is required but has no foreign key, so postpone events stay after their task is
        // deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `task_postpone_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` INTEGER NOT NULL, `originalDate` TEXT NOT NULL, `targetDate` TEXT NOT NULL, `postponedAt` INTEGER NOT NULL)")
        // These two indexes serve filters on originalDate or on taskId separately; neither covers
        // targetDate.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_task_postpone_events_originalDate` ON `task_postpone_events` (`originalDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_task_postpone_events_taskId` ON `task_postpone_events` (`taskId`)")
        // This is Room's bookkeeping table for the identity hash. It is created here but
        // dropAllTables never drops it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed primary key keeps exactly one row, so running this again
        // overwrites the stored hash instead of adding a second row. The literal must equal the
        // identity hash passed to the delegate's constructor.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e26f12b6b5dbd6efca235a398677e2b8')")
      }

      // Removes the eleven app tables, and SQLite drops each table's indexes with it;
      // room_master_table is left in place. IF EXISTS lets this run over a partly created schema
      // without failing. With foreign keys on, SQLite empties a table before dropping it, which
      // cascades to child rows. Here each parent, such as question_banks, is dropped before its
      // child tables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `goals`")
        connection.execSQL("DROP TABLE IF EXISTS `study_tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `study_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `meal_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `check_in_task_templates`")
        connection.execSQL("DROP TABLE IF EXISTS `check_in_deleted_dates`")
        connection.execSQL("DROP TABLE IF EXISTS `question_bank_folders`")
        connection.execSQL("DROP TABLE IF EXISTS `question_banks`")
        connection.execSQL("DROP TABLE IF EXISTS `questions`")
        connection.execSQL("DROP TABLE IF EXISTS `question_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `task_postpone_events`")
      }

      // Nothing runs after the first creation, so every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on each open, before the database is used.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Passes the open connection to Room's invalidation tracker so it can set up change
        // tracking for the tables listed in createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      // Removes FTS sync triggers before any migration runs. The schema declares no FTS tables, so
      // the call is expected to find nothing to remove.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Empty, so migrations finish with no follow-up step from this delegate.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables one at a time in a fixed order. For each table it builds the expected
      // TableInfo from literal columns, foreign keys and indexes, reads the live table with
      // TableInfo.read, and compares the two with equals. The first mismatch returns a failing
      // result and later tables are not checked; success needs all eleven to match. Tables in the
      // file that are not listed here are never examined.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Columns are keyed by name. Each Column gives the name, the declared type, whether it is
        // NOT NULL, and its position in the primary key, where 0 means not part of the key; id is
        // position 1. No column declares a default value.
        val _columnsGoals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGoals.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsGoals.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsGoals.put("description", TableInfo.Column("description", "TEXT", true, 0, null, 1))
        // false marks deadline as nullable, matching the CREATE statement's deadline TEXT with no
        // NOT NULL. If the two disagreed, validation would fail on every freshly created database.
        _columnsGoals.put("deadline", TableInfo.Column("deadline", "TEXT", false, 0, null, 1))
        _columnsGoals.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null, 1))
        _columnsGoals.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsGoals.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        // goals declares no foreign keys and no indexes, so both sets stay empty and the live
        // table is expected to have none either.
        val _foreignKeysGoals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGoals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGoals: TableInfo = TableInfo("goals", _columnsGoals, _foreignKeysGoals, _indicesGoals)
        // TableInfo.read inspects the live table through this connection. A missing table reads
        // back with no columns, so it also fails the comparison.
        val _existingGoals: TableInfo = TableInfo.read(connection, "goals")
        if (!_infoGoals.equals(_existingGoals)) {
          // The failure text names the table and its entity class, then shows the expected
          // TableInfo after "Expected:" and the one read from disk after "Found:". trimMargin
          // strips the bars and indentation so each part starts on its own line.
          return RoomOpenDelegate.ValidationResult(false, """
              |goals(com.example.studyplanner.data.model.GoalEntity).
              | Expected:
              |""".trimMargin() + _infoGoals + """
              |
              | Found:
              |""".trimMargin() + _existingGoals)
        }
        // Eighteen columns, in the same set as the CREATE statement. goalId, parentTaskId,
        // scheduledDate, deadline, checkInTemplateId, completedAt, manualOrder, reminderAt and
        // deadlineReminderAt are the ones marked nullable.
        val _columnsStudyTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStudyTasks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsStudyTasks.put("goalId", TableInfo.Column("goalId", "INTEGER", false, 0, null, 1))
        _columnsStudyTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsStudyTasks.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
        _columnsStudyTasks.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, 1))
        _columnsStudyTasks.put("parentTaskId", TableInfo.Column("parentTaskId", "INTEGER", false, 0,
            null, 1))
        _columnsStudyTasks.put("estimatedMinutes",
            TableInfo.Column("estimatedMinutes", "INTEGER", true, 0, null, 1))
        _columnsStudyTasks.put("scheduledDate", TableInfo.Column("scheduledDate", "TEXT", false, 0,
            null, 1))
        _columnsStudyTasks.put("deadline", TableInfo.Column("deadline", "TEXT", false, 0, null, 1))
        _columnsStudyTasks.put("checkInTemplateId",
            TableInfo.Column("checkInTemplateId", "INTEGER", false, 0, null, 1))
        _columnsStudyTasks.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null, 1))
        _columnsStudyTasks.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsStudyTasks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        _columnsStudyTasks.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0,
            null, 1))
        _columnsStudyTasks.put("manualOrder", TableInfo.Column("manualOrder", "INTEGER", false, 0,
            null, 1))
        _columnsStudyTasks.put("isArchived", TableInfo.Column("isArchived", "INTEGER", true, 0,
            null, 1))
        _columnsStudyTasks.put("reminderAt", TableInfo.Column("reminderAt", "INTEGER", false, 0,
            null, 1))
        _columnsStudyTasks.put("deadlineReminderAt", TableInfo.Column("deadlineReminderAt",
            "INTEGER", false, 0, null, 1))
        val _foreignKeysStudyTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStudyTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        // Each Index gives its name, whether it is unique, its columns in order and a sort order
        // per column. Column order counts: an on-disk index over (manualOrder, scheduledDate)
        // would compare unequal to this one and fail validation.
        _indicesStudyTasks.add(TableInfo.Index("index_study_tasks_scheduledDate_manualOrder", false,
            listOf("scheduledDate", "manualOrder"), listOf("ASC", "ASC")))
        _indicesStudyTasks.add(TableInfo.Index("index_study_tasks_status_completedAt", false,
            listOf("status", "completedAt"), listOf("ASC", "ASC")))
        _indicesStudyTasks.add(TableInfo.Index("index_study_tasks_goalId", false, listOf("goalId"),
            listOf("ASC")))
        _indicesStudyTasks.add(TableInfo.Index("index_study_tasks_checkInTemplateId_scheduledDate",
            false, listOf("checkInTemplateId", "scheduledDate"), listOf("ASC", "ASC")))
        val _infoStudyTasks: TableInfo = TableInfo("study_tasks", _columnsStudyTasks,
            _foreignKeysStudyTasks, _indicesStudyTasks)
        val _existingStudyTasks: TableInfo = TableInfo.read(connection, "study_tasks")
        if (!_infoStudyTasks.equals(_existingStudyTasks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |study_tasks(com.example.studyplanner.data.model.StudyTaskEntity).
              | Expected:
              |""".trimMargin() + _infoStudyTasks + """
              |
              | Found:
              |""".trimMargin() + _existingStudyTasks)
        }
        // Six columns. Besides id, only startedAt and durationMinutes are required.
        val _columnsStudySessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStudySessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsStudySessions.put("taskId", TableInfo.Column("taskId", "INTEGER", false, 0, null, 1))
        _columnsStudySessions.put("goalId", TableInfo.Column("goalId", "INTEGER", false, 0, null, 1))
        _columnsStudySessions.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0,
            null, 1))
        _columnsStudySessions.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null,
            1))
        _columnsStudySessions.put("durationMinutes",
            TableInfo.Column("durationMinutes", "INTEGER", true, 0, null, 1))
        val _foreignKeysStudySessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStudySessions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Four single-column ascending indexes, which must match the four session indexes created
        // in createAllTables.
        _indicesStudySessions.add(TableInfo.Index("index_study_sessions_startedAt", false,
            listOf("startedAt"), listOf("ASC")))
        _indicesStudySessions.add(TableInfo.Index("index_study_sessions_endedAt", false,
            listOf("endedAt"), listOf("ASC")))
        _indicesStudySessions.add(TableInfo.Index("index_study_sessions_taskId", false,
            listOf("taskId"), listOf("ASC")))
        _indicesStudySessions.add(TableInfo.Index("index_study_sessions_goalId", false,
            listOf("goalId"), listOf("ASC")))
        val _infoStudySessions: TableInfo = TableInfo("study_sessions", _columnsStudySessions,
            _foreignKeysStudySessions, _indicesStudySessions)
        val _existingStudySessions: TableInfo = TableInfo.read(connection, "study_sessions")
        if (!_infoStudySessions.equals(_existingStudySessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |study_sessions(com.example.studyplanner.data.model.StudySessionEntity).
              | Expected:
              |""".trimMargin() + _infoStudySessions + """
              |
              | Found:
              |""".trimMargin() + _existingStudySessions)
        }
        // Eight columns, of which imageUri is the only nullable one.
        val _columnsMealEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMealEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMealEntries.put("entryDate", TableInfo.Column("entryDate", "TEXT", true, 0, null, 1))
        _columnsMealEntries.put("note", TableInfo.Column("note", "TEXT", true, 0, null, 1))
        _columnsMealEntries.put("imageUri", TableInfo.Column("imageUri", "TEXT", false, 0, null, 1))
        _columnsMealEntries.put("mealType", TableInfo.Column("mealType", "TEXT", true, 0, null, 1))
        _columnsMealEntries.put("eatenAt", TableInfo.Column("eatenAt", "TEXT", true, 0, null, 1))
        _columnsMealEntries.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, 1))
        _columnsMealEntries.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        val _foreignKeysMealEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMealEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMealEntries.add(TableInfo.Index("index_meal_entries_entryDate", false,
            listOf("entryDate"), listOf("ASC")))
        val _infoMealEntries: TableInfo = TableInfo("meal_entries", _columnsMealEntries,
            _foreignKeysMealEntries, _indicesMealEntries)
        val _existingMealEntries: TableInfo = TableInfo.read(connection, "meal_entries")
        if (!_infoMealEntries.equals(_existingMealEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |meal_entries(com.example.studyplanner.data.model.MealEntryEntity).
              | Expected:
              |""".trimMargin() + _infoMealEntries + """
              |
              | Found:
              |""".trimMargin() + _existingMealEntries)
        }
        // Thirteen columns. goalId, endDate and stoppedAt are the nullable ones.
        val _columnsCheckInTaskTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCheckInTaskTemplates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsCheckInTaskTemplates.put("goalId", TableInfo.Column("goalId", "INTEGER", false, 0,
            null, 1))
        _columnsCheckInTaskTemplates.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            1))
        _columnsCheckInTaskTemplates.put("estimatedMinutes",
            TableInfo.Column("estimatedMinutes", "INTEGER", true, 0, null, 1))
        _columnsCheckInTaskTemplates.put("priority", TableInfo.Column("priority", "INTEGER", true,
            0, null, 1))
        _columnsCheckInTaskTemplates.put("startDate", TableInfo.Column("startDate", "TEXT", true, 0,
            null, 1))
        _columnsCheckInTaskTemplates.put("endDate", TableInfo.Column("endDate", "TEXT", false, 0,
            null, 1))
        _columnsCheckInTaskTemplates.put("recurrenceType",
            TableInfo.Column("recurrenceType", "TEXT", true, 0, null, 1))
        _columnsCheckInTaskTemplates.put("weekdaysCsv", TableInfo.Column("weekdaysCsv", "TEXT", true,
            0, null, 1))
        _columnsCheckInTaskTemplates.put("intervalDays", TableInfo.Column("intervalDays", "INTEGER",
            true, 0, null, 1))
        _columnsCheckInTaskTemplates.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0,
            null, 1))
        _columnsCheckInTaskTemplates.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
            0, null, 1))
        _columnsCheckInTaskTemplates.put("stoppedAt", TableInfo.Column("stoppedAt", "INTEGER", false,
            0, null, 1))
        val _foreignKeysCheckInTaskTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // No indexes are expected, so an index added on disk without being listed here would make
        // the comparison fail.
        val _indicesCheckInTaskTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCheckInTaskTemplates: TableInfo = TableInfo("check_in_task_templates",
            _columnsCheckInTaskTemplates, _foreignKeysCheckInTaskTemplates,
            _indicesCheckInTaskTemplates)
        val _existingCheckInTaskTemplates: TableInfo = TableInfo.read(connection,
            "check_in_task_templates")
        if (!_infoCheckInTaskTemplates.equals(_existingCheckInTaskTemplates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |check_in_task_templates(com.example.studyplanner.data.model.CheckInTaskTemplateEntity).
              | Expected:
              |""".trimMargin() + _infoCheckInTaskTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingCheckInTaskTemplates)
        }
        val _columnsCheckInDeletedDates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary key positions 1 and 2 record the composite key order, templateId first and date
        // second. A table keyed as (date, templateId) would give different positions and fail
        // validation.
        _columnsCheckInDeletedDates.put("templateId", TableInfo.Column("templateId", "INTEGER", true,
            1, null, 1))
        _columnsCheckInDeletedDates.put("date", TableInfo.Column("date", "TEXT", true, 2, null, 1))
        val _foreignKeysCheckInDeletedDates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCheckInDeletedDates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCheckInDeletedDates: TableInfo = TableInfo("check_in_deleted_dates",
            _columnsCheckInDeletedDates, _foreignKeysCheckInDeletedDates,
            _indicesCheckInDeletedDates)
        val _existingCheckInDeletedDates: TableInfo = TableInfo.read(connection,
            "check_in_deleted_dates")
        if (!_infoCheckInDeletedDates.equals(_existingCheckInDeletedDates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |check_in_deleted_dates(com.example.studyplanner.data.model.CheckInDeletedDateEntity).
              | Expected:
              |""".trimMargin() + _infoCheckInDeletedDates + """
              |
              | Found:
              |""".trimMargin() + _existingCheckInDeletedDates)
        }
        val _columnsQuestionBankFolders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuestionBankFolders.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsQuestionBankFolders.put("parentFolderId", TableInfo.Column("parentFolderId",
            "INTEGER", false, 0, null, 1))
        _columnsQuestionBankFolders.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsQuestionBankFolders.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", false,
            0, null, 1))
        _columnsQuestionBankFolders.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
            0, null, 1))
        // ForeignKey takes the referenced table, the ON DELETE action, the ON UPDATE action, then
        // the child and parent columns. CASCADE is therefore the delete rule, matching the
        // self-reference in createAllTables.
        val _foreignKeysQuestionBankFolders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysQuestionBankFolders.add(TableInfo.ForeignKey("question_bank_folders", "CASCADE",
            "NO ACTION", listOf("parentFolderId"), listOf("id")))
        val _indicesQuestionBankFolders: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQuestionBankFolders.add(TableInfo.Index("index_question_bank_folders_parentFolderId",
            false, listOf("parentFolderId"), listOf("ASC")))
        // true marks the sibling-name index as unique. A non-unique index with the same name and
        // columns on disk would still fail the comparison.
        _indicesQuestionBankFolders.add(TableInfo.Index("index_question_bank_folders_parentFolderId_name",
            true, listOf("parentFolderId", "name"), listOf("ASC", "ASC")))
        val _infoQuestionBankFolders: TableInfo = TableInfo("question_bank_folders",
            _columnsQuestionBankFolders, _foreignKeysQuestionBankFolders,
            _indicesQuestionBankFolders)
        val _existingQuestionBankFolders: TableInfo = TableInfo.read(connection,
            "question_bank_folders")
        if (!_infoQuestionBankFolders.equals(_existingQuestionBankFolders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |question_bank_folders(com.example.studyplanner.data.model.QuestionBankFolderEntity).
              | Expected:
              |""".trimMargin() + _infoQuestionBankFolders + """
              |
              | Found:
              |""".trimMargin() + _existingQuestionBankFolders)
        }
        // folderId and sortOrder are nullable, and no foreign key is expected, matching the CREATE
        // statement for question_banks.
        val _columnsQuestionBanks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuestionBanks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsQuestionBanks.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsQuestionBanks.put("description", TableInfo.Column("description", "TEXT", true, 0,
            null, 1))
        _columnsQuestionBanks.put("questionCount", TableInfo.Column("questionCount", "INTEGER", true,
            0, null, 1))
        _columnsQuestionBanks.put("folderId", TableInfo.Column("folderId", "INTEGER", false, 0, null,
            1))
        _columnsQuestionBanks.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", false, 0,
            null, 1))
        _columnsQuestionBanks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysQuestionBanks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuestionBanks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQuestionBanks.add(TableInfo.Index("index_question_banks_folderId", false,
            listOf("folderId"), listOf("ASC")))
        val _infoQuestionBanks: TableInfo = TableInfo("question_banks", _columnsQuestionBanks,
            _foreignKeysQuestionBanks, _indicesQuestionBanks)
        val _existingQuestionBanks: TableInfo = TableInfo.read(connection, "question_banks")
        if (!_infoQuestionBanks.equals(_existingQuestionBanks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |question_banks(com.example.studyplanner.data.model.QuestionBankEntity).
              | Expected:
              |""".trimMargin() + _infoQuestionBanks + """
              |
              | Found:
              |""".trimMargin() + _existingQuestionBanks)
        }
        // All eight columns are required, including sortOrder, which is nullable in question_banks
        // and question_bank_folders.
        val _columnsQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuestions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsQuestions.put("bankId", TableInfo.Column("bankId", "INTEGER", true, 0, null, 1))
        _columnsQuestions.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsQuestions.put("prompt", TableInfo.Column("prompt", "TEXT", true, 0, null, 1))
        _columnsQuestions.put("optionsJson", TableInfo.Column("optionsJson", "TEXT", true, 0, null,
            1))
        _columnsQuestions.put("answersJson", TableInfo.Column("answersJson", "TEXT", true, 0, null,
            1))
        _columnsQuestions.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0, null,
            1))
        _columnsQuestions.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null,
            1))
        val _foreignKeysQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Expects bankId to reference question_banks with CASCADE on delete and NO ACTION on
        // update, as in the CREATE statement.
        _foreignKeysQuestions.add(TableInfo.ForeignKey("question_banks", "CASCADE", "NO ACTION",
            listOf("bankId"), listOf("id")))
        val _indicesQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQuestions.add(TableInfo.Index("index_questions_bankId", false, listOf("bankId"),
            listOf("ASC")))
        val _infoQuestions: TableInfo = TableInfo("questions", _columnsQuestions,
            _foreignKeysQuestions, _indicesQuestions)
        val _existingQuestions: TableInfo = TableInfo.read(connection, "questions")
        if (!_infoQuestions.equals(_existingQuestions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |questions(com.example.studyplanner.data.model.QuestionEntity).
              | Expected:
              |""".trimMargin() + _infoQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingQuestions)
        }
        // Ten columns. lastAnsweredAt and nextReviewAt are the only nullable ones.
        val _columnsQuestionProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuestionProgress.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsQuestionProgress.put("questionId", TableInfo.Column("questionId", "INTEGER", true, 0,
            null, 1))
        _columnsQuestionProgress.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0,
            null, 1))
        _columnsQuestionProgress.put("correctCount", TableInfo.Column("correctCount", "INTEGER",
            true, 0, null, 1))
        _columnsQuestionProgress.put("wrongCount", TableInfo.Column("wrongCount", "INTEGER", true, 0,
            null, 1))
        _columnsQuestionProgress.put("lastAnsweredAt", TableInfo.Column("lastAnsweredAt", "INTEGER",
            false, 0, null, 1))
        _columnsQuestionProgress.put("inWrongBook", TableInfo.Column("inWrongBook", "INTEGER", true,
            0, null, 1))
        _columnsQuestionProgress.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0,
            null, 1))
        _columnsQuestionProgress.put("nextReviewAt", TableInfo.Column("nextReviewAt", "INTEGER",
            false, 0, null, 1))
        _columnsQuestionProgress.put("intervalDays", TableInfo.Column("intervalDays", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysQuestionProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysQuestionProgress.add(TableInfo.ForeignKey("questions", "CASCADE", "NO ACTION",
            listOf("questionId"), listOf("id")))
        val _indicesQuestionProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique flag must be true here, since the one-row-per-question rule depends on this
        // index being unique on disk.
        _indicesQuestionProgress.add(TableInfo.Index("index_question_progress_questionId", true,
            listOf("questionId"), listOf("ASC")))
        val _infoQuestionProgress: TableInfo = TableInfo("question_progress",
            _columnsQuestionProgress, _foreignKeysQuestionProgress, _indicesQuestionProgress)
        val _existingQuestionProgress: TableInfo = TableInfo.read(connection, "question_progress")
        if (!_infoQuestionProgress.equals(_existingQuestionProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |question_progress(com.example.studyplanner.data.model.QuestionProgressEntity).
              | Expected:
              |""".trimMargin() + _infoQuestionProgress + """
              |
              | Found:
              |""".trimMargin() + _existingQuestionProgress)
        }
        // All five columns are required; there is no nullable column in this table.
        val _columnsTaskPostponeEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTaskPostponeEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsTaskPostponeEvents.put("taskId", TableInfo.Column("taskId", "INTEGER", true, 0, null,
            1))
        _columnsTaskPostponeEvents.put("originalDate", TableInfo.Column("originalDate", "TEXT", true,
            0, null, 1))
        _columnsTaskPostponeEvents.put("targetDate", TableInfo.Column("targetDate", "TEXT", true, 0,
            null, 1))
        _columnsTaskPostponeEvents.put("postponedAt", TableInfo.Column("postponedAt", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysTaskPostponeEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTaskPostponeEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // Two single-column indexes, with no foreign key expected on taskId.
        _indicesTaskPostponeEvents.add(TableInfo.Index("index_task_postpone_events_originalDate",
            false, listOf("originalDate"), listOf("ASC")))
        _indicesTaskPostponeEvents.add(TableInfo.Index("index_task_postpone_events_taskId", false,
            listOf("taskId"), listOf("ASC")))
        val _infoTaskPostponeEvents: TableInfo = TableInfo("task_postpone_events",
            _columnsTaskPostponeEvents, _foreignKeysTaskPostponeEvents,
            _indicesTaskPostponeEvents)
        val _existingTaskPostponeEvents: TableInfo = TableInfo.read(connection,
            "task_postpone_events")
        if (!_infoTaskPostponeEvents.equals(_existingTaskPostponeEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |task_postpone_events(com.example.studyplanner.data.model.TaskPostponeEventEntity).
              | Expected:
              |""".trimMargin() + _infoTaskPostponeEvents + """
              |
              | Found:
              |""".trimMargin() + _existingTaskPostponeEvents)
        }
        // Reached only when all eleven comparisons pass; the null means there is no error message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Registers the eleven tables whose writes Room tracks, so observable queries can rerun after
   * changes. The shadow-table map, used for FTS content tables, and the view map are empty because
   * the schema declares neither. A table left out of this list would change without observers
   * being told.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "goals", "study_tasks",
        "study_sessions", "meal_entries", "check_in_task_templates", "check_in_deleted_dates",
        "question_bank_folders", "question_banks", "questions", "question_progress",
        "task_postpone_events")
  }

  /**
   * Deletes all rows from every listed table but keeps the tables. The true argument tells Room
   * the schema uses foreign keys, which is the case for folders, questions and question_progress.
   * room_master_table is not listed, so the stored identity hash survives.
   */
  public override fun clearAllTables() {
    super.performClear(true, "goals", "study_tasks", "study_sessions", "meal_entries",
        "check_in_task_templates", "check_in_deleted_dates", "question_bank_folders",
        "question_banks", "questions", "question_progress", "task_postpone_events")
  }

  /**
   * Maps each DAO interface to the converter classes that its implementation reports, for Room's
   * check that the required type converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(GoalDao::class, GoalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StudyTaskDao::class, StudyTaskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StudySessionDao::class, StudySessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MealEntryDao::class, MealEntryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CheckInTaskTemplateDao::class,
        CheckInTaskTemplateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CheckInDeletedDateDao::class,
        CheckInDeletedDateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QuestionBankDao::class, QuestionBankDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QuestionBankFolderDao::class,
        QuestionBankFolderDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QuestionDao::class, QuestionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QuestionProgressDao::class,
        QuestionProgressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TaskPostponeEventDao::class,
        TaskPostponeEventDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The database declares no automatic-migration spec classes, so the returned set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list without reading the specs map, so Room receives no automatic migrations
   * from this class.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor reads its lazy field: the first call builds the DAO and later calls return the
   * same object.
   */
  public override fun goalDao(): GoalDao = _goalDao.value

  public override fun studyTaskDao(): StudyTaskDao = _studyTaskDao.value

  public override fun studySessionDao(): StudySessionDao = _studySessionDao.value

  public override fun mealEntryDao(): MealEntryDao = _mealEntryDao.value

  public override fun checkInTaskTemplateDao(): CheckInTaskTemplateDao = _checkInTaskTemplateDao.value

  public override fun checkInDeletedDateDao(): CheckInDeletedDateDao = _checkInDeletedDateDao.value

  public override fun questionBankDao(): QuestionBankDao = _questionBankDao.value

  public override fun questionBankFolderDao(): QuestionBankFolderDao = _questionBankFolderDao.value

  public override fun questionDao(): QuestionDao = _questionDao.value

  public override fun questionProgressDao(): QuestionProgressDao = _questionProgressDao.value

  /**
   * Each AppDatabase_Impl instance keeps its own lazy fields, so two database instances never
   * share a DAO object.
   */
  public override fun taskPostponeEventDao(): TaskPostponeEventDao = _taskPostponeEventDao.value
}
