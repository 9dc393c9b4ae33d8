/*
 * Defines the Room database: eleven entity tables, a DAO accessor for each, the text converters,
 * and a chain of hand-written migrations that take a file from version 1 up to 9. getInstance
 * builds one shared instance. When the file is first opened, Room runs the matching migrations in
 * order and then checks the result against the entity definitions. Several migrations call
 * hasColumn first, so they can handle databases that already have some of the added columns.
 */
package com.example.studyplanner.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.studyplanner.data.model.CheckInDeletedDateEntity
import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.MealEntryEntity
import com.example.studyplanner.data.model.QuestionBankEntity
import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionEntity
import com.example.studyplanner.data.model.QuestionProgressEntity
import com.example.studyplanner.data.model.StudySessionEntity
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskPostponeEventEntity

/**
 * Raising version needs a new Migration in ALL_MIGRATIONS. The builder sets no destructive
 * fallback, so opening a file with no migration path fails rather than wiping it. The SQL in each
 * migration must produce exactly the tables, columns, nullability and indices the entities
 * declare, or Room's validation throws on open.
 */
@Database(
    entities = [
        GoalEntity::class,
        StudyTaskEntity::class,
        StudySessionEntity::class,
        CheckInTaskTemplateEntity::class,
        CheckInDeletedDateEntity::class,
        TaskPostponeEventEntity::class,
        QuestionBankFolderEntity::class,
        QuestionBankEntity::class,
        QuestionEntity::class,
        QuestionProgressEntity::class,
        MealEntryEntity::class
    ],
    version = 9,
    exportSchema = true
)
@TypeConverters(AppConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun goalDao(): GoalDao
    abstract fun studyTaskDao(): StudyTaskDao
    abstract fun studySessionDao(): StudySessionDao
    abstract fun checkInTaskTemplateDao(): CheckInTaskTemplateDao
    abstract fun checkInDeletedDateDao(): CheckInDeletedDateDao
    abstract fun taskPostponeEventDao(): TaskPostponeEventDao
    abstract fun questionBankFolderDao(): QuestionBankFolderDao
    abstract fun questionBankDao(): QuestionBankDao
    abstract fun questionDao(): QuestionDao
    abstract fun questionProgressDao(): QuestionProgressDao
    abstract fun mealEntryDao(): MealEntryDao

    companion object {
        /**
         * Volatile, so a thread that reads a non-null instance outside the lock also sees the
         * fully built database.
         */
        @Volatile
        private var instance: AppDatabase? = null

        private fun hasColumn(
            db: SupportSQLiteDatabase,
            tableName: String,
            columnName: String
        ): Boolean {
            db.query("PRAGMA table_info(`$tableName`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    if (cursor.getString(nameIndex) == columnName) return true
                }
            }
            return false
        }

        /**
         * Creates meal_entries with an index on entryDate; ISO date text with four-digit years
         * sorts in date order, so the index also works for ranges of days.
         */
        internal val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `meal_entries` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `entryDate` TEXT NOT NULL,
                        `note` TEXT NOT NULL,
                        `imageUri` TEXT,
                        `createdAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_meal_entries_entryDate` ON `meal_entries` (`entryDate`)"
                )
            }
        }

        /**
         * Rebuilds study_tasks into a fixed eleven-column shape instead of altering it in place,
         * so version 2 files with or without deadline and checkInTemplateId end in the same
         * layout, then adds the two check-in tables.
         */
        internal val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `study_tasks_new` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `goalId` INTEGER,
                        `title` TEXT NOT NULL,
                        `estimatedMinutes` INTEGER NOT NULL,
                        `scheduledDate` TEXT,
                        `deadline` TEXT,
                        `checkInTemplateId` INTEGER,
                        `priority` INTEGER NOT NULL,
                        `status` TEXT NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `completedAt` INTEGER
                    )
                    """.trimIndent()
                )
                // Each source is either the quoted column or a literal NULL. For example, a table
                // without deadline is copied with SELECT ..., NULL, ..., so every task gets a null
                // deadline. The other nine columns are read unconditionally and must exist.
                val deadlineSource =
                    if (hasColumn(db, "study_tasks", "deadline")) "`deadline`" else "NULL"
                val checkInTemplateIdSource =
                    if (hasColumn(db, "study_tasks", "checkInTemplateId")) "`checkInTemplateId`" else "NULL"
                // The copy includes id, so task ids survive the rebuild and rows that refer to a
                // task by id still match.
                db.execSQL(
                    """
                    INSERT INTO `study_tasks_new` (
                        `id`, `goalId`, `title`, `estimatedMinutes`, `scheduledDate`,
                        `deadline`, `checkInTemplateId`, `priority`, `status`, `createdAt`, `completedAt`
                    )
                    SELECT
                        `id`, `goalId`, `title`, `estimatedMinutes`, `scheduledDate`,
                        $deadlineSource, $checkInTemplateIdSource, `priority`, `status`, `createdAt`, `completedAt`
                    FROM `study_tasks`
                    """.trimIndent()
                )
                // Dropping the table also removes its indices. The drop must follow the copy, or
                // the rows are lost, and must come before the rename, because the name stays taken
                // until then.
                db.execSQL("DROP TABLE `study_tasks`")
                db.execSQL("ALTER TABLE `study_tasks_new` RENAME TO `study_tasks`")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `check_in_task_templates` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `goalId` INTEGER,
                        `title` TEXT NOT NULL,
                        `estimatedMinutes` INTEGER NOT NULL,
                        `priority` INTEGER NOT NULL,
                        `startDate` TEXT NOT NULL,
                        `endDate` TEXT,
                        `isActive` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `stoppedAt` INTEGER
                    )
                    """.trimIndent()
                )
                // The composite primary key allows one row per template and date, which is why
                // countForDate can only return 0 or 1.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `check_in_deleted_dates` (
                        `templateId` INTEGER NOT NULL,
                        `date` TEXT NOT NULL,
                        PRIMARY KEY(`templateId`, `date`)
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Declares cascading deletes from a bank to its questions and from a question to its
         * progress row.
         */
        internal val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `question_banks` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT NOT NULL,
                        `description` TEXT NOT NULL,
                        `questionCount` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `questions` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `bankId` INTEGER NOT NULL,
                        `type` TEXT NOT NULL,
                        `prompt` TEXT NOT NULL,
                        `optionsJson` TEXT NOT NULL,
                        `answersJson` TEXT NOT NULL,
                        `explanation` TEXT NOT NULL,
                        `sortOrder` INTEGER NOT NULL,
                        FOREIGN KEY(`bankId`) REFERENCES `question_banks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_questions_bankId` ON `questions` (`bankId`)"
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `question_progress` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `questionId` INTEGER NOT NULL,
                        `attempts` INTEGER NOT NULL,
                        `correctCount` INTEGER NOT NULL,
                        `wrongCount` INTEGER NOT NULL,
                        `lastAnsweredAt` INTEGER,
                        `inWrongBook` INTEGER NOT NULL,
                        FOREIGN KEY(`questionId`) REFERENCES `questions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Unique, so each question has at most one progress row; a second insert for the
                // same questionId violates the index.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_question_progress_questionId` ON `question_progress` (`questionId`)"
                )
            }
        }

        /**
         * The postpone log has separate indices on originalDate and taskId but no foreign key, so
         * the database itself does not remove these rows when a task goes.
         */
        internal val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `task_postpone_events` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `taskId` INTEGER NOT NULL,
                        `originalDate` TEXT NOT NULL,
                        `targetDate` TEXT NOT NULL,
                        `postponedAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_task_postpone_events_originalDate` ON `task_postpone_events` (`originalDate`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_task_postpone_events_taskId` ON `task_postpone_events` (`taskId`)"
                )
            }
        }

        /**
         * Adds nested folders, a nullable folderId on question_banks and a nullable manualOrder on
         * study_tasks. The column steps are guarded, so a file that already has either column
         * keeps it unchanged.
         */
        internal val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // parentFolderId points back into the same table, with null at the top level. Its
                // cascade makes deleting a folder remove its subfolders too, one level after
                // another.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `question_bank_folders` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `parentFolderId` INTEGER,
                        `name` TEXT NOT NULL,
                        `sortOrder` INTEGER,
                        `createdAt` INTEGER NOT NULL,
                        FOREIGN KEY(`parentFolderId`) REFERENCES `question_bank_folders`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_question_bank_folders_parentFolderId` ON `question_bank_folders` (`parentFolderId`)"
                )
                // SQLite treats NULLs as distinct in unique indices, so this stops two subfolders
                // with the same name under one parent but not two top-level folders with the same
                // name.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_question_bank_folders_parentFolderId_name` ON `question_bank_folders` (`parentFolderId`, `name`)"
                )
                if (!hasColumn(db, "question_banks", "folderId")) {
                    db.execSQL("ALTER TABLE `question_banks` ADD COLUMN `folderId` INTEGER")
                    db.execSQL(
                        "CREATE INDEX IF NOT EXISTS `index_question_banks_folderId` ON `question_banks` (`folderId`)"
                    )
                }
                if (!hasColumn(db, "study_tasks", "manualOrder")) {
                    db.execSQL("ALTER TABLE `study_tasks` ADD COLUMN `manualOrder` INTEGER")
                }
            }
        }

        /**
         * Guarded like the steps before it; existing rows get a null sortOrder.
         */
        internal val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!hasColumn(db, "question_banks", "sortOrder")) {
                    db.execSQL("ALTER TABLE `question_banks` ADD COLUMN `sortOrder` INTEGER")
                }
            }
        }

        /**
         * Adds indices only; no rows or columns change. Each composite index can also serve
         * lookups on its leading column alone, such as scheduledDate or status.
         */
        internal val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_study_tasks_scheduledDate_manualOrder` ON `study_tasks` (`scheduledDate`, `manualOrder`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_study_tasks_status_completedAt` ON `study_tasks` (`status`, `completedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_study_tasks_goalId` ON `study_tasks` (`goalId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_study_tasks_checkInTemplateId_scheduledDate` ON `study_tasks` (`checkInTemplateId`, `scheduledDate`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_study_sessions_startedAt` ON `study_sessions` (`startedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_study_sessions_endedAt` ON `study_sessions` (`endedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_study_sessions_taskId` ON `study_sessions` (`taskId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_study_sessions_goalId` ON `study_sessions` (`goalId`)")
            }
        }

        /**
         * These columns are added without hasColumn guards, so the step assumes none of them
         * exists yet; a file that already has one fails with a duplicate column error. SQLite
         * requires a default for an added NOT NULL column, and existing rows take it: every old
         * task gets notes '' and isArchived 0.
         */
        internal val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The text defaults 'Active', 'Daily' and 'Other' are stored as written. Where the
                // entity field is one of the enum types in AppConverters, valueOf must accept
                // them, so each must equal a constant name exactly.
                db.execSQL("ALTER TABLE `goals` ADD COLUMN `status` TEXT NOT NULL DEFAULT 'Active'")
                db.execSQL("ALTER TABLE `question_progress` ADD COLUMN `favorite` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `question_progress` ADD COLUMN `nextReviewAt` INTEGER")
                db.execSQL("ALTER TABLE `question_progress` ADD COLUMN `intervalDays` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `study_tasks` ADD COLUMN `notes` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `study_tasks` ADD COLUMN `tags` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `study_tasks` ADD COLUMN `parentTaskId` INTEGER")
                db.execSQL("ALTER TABLE `study_tasks` ADD COLUMN `isArchived` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `check_in_task_templates` ADD COLUMN `recurrenceType` TEXT NOT NULL DEFAULT 'Daily'")
                db.execSQL("ALTER TABLE `check_in_task_templates` ADD COLUMN `weekdaysCsv` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `check_in_task_templates` ADD COLUMN `intervalDays` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `meal_entries` ADD COLUMN `mealType` TEXT NOT NULL DEFAULT 'Other'")
                db.execSQL("ALTER TABLE `meal_entries` ADD COLUMN `eatenAt` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `meal_entries` ADD COLUMN `tags` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `study_tasks` ADD COLUMN `reminderAt` INTEGER")
                db.execSQL("ALTER TABLE `study_tasks` ADD COLUMN `deadlineReminderAt` INTEGER")
            }
        }

        /**
         * Room chains these from the file's version up to 9. For example, a version 5 file runs 5
         * to 6, 6 to 7, 7 to 8 and 8 to 9 in that order. A new install creates the tables directly
         * from the entities and runs none of them.
         */
        internal val ALL_MIGRATIONS: Array<Migration> = arrayOf(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
            MIGRATION_6_7,
            MIGRATION_7_8,
            MIGRATION_8_9
        )

        /**
         * Double-checked locking: the unlocked read is the fast path, and the second check inside
         * synchronized stops two threads that both saw null from each building a database. The
         * application context is used so the singleton does not hold a caller's shorter-lived
         * context.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "study_planner.db"
                )
                    .addMigrations(*ALL_MIGRATIONS)
                    .build()
                    .also { instance = it }
            }
    }
}
