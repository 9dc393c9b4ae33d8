/*
 * Tests AppBackupManager using two in-memory Room databases: a source filled through
 * StudyRepository and an empty target that receives the restore. Each round trip calls export into
 * a byte array and then hands those bytes to preview or restore, checking row counts, table
 * contents, the copied meal image and SharedPreferences values. Negative tests build zip archives
 * that hold only a manifest.json entry, to trigger version, missing-table and empty-archive
 * errors. They then check that rows and preferences that were already present survive the failed
 * call.
 */
package com.example.studyplanner.data.backup

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.FocusTimerMode
import com.example.studyplanner.FocusTimerState
import com.example.studyplanner.FocusTimerStore
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.data.model.MealType
import com.example.studyplanner.data.repository.StudyRepository
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppBackupManagerTest {
    /**
     * Both databases and every preference file come from this one application context, so a
     * restore into target writes the same preferences that the source export read.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val day = LocalDate.of(2026, 3, 2)
    /**
     * source holds the data to export and target is the restore destination; setUp opens both
     * fresh for each test and tearDown closes them.
     */
    private lateinit var source: AppDatabase
    private lateinit var target: AppDatabase

    private fun memoryDb() = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    @Before
    fun setUp() {
        source = memoryDb()
        target = memoryDb()
    }

    @After
    fun tearDown() {
        source.close()
        target.close()
    }

    /**
     * Seeds one goal, one task completed with 35 minutes (which records a session), one meal entry
     * pointing at a three-byte image and a theme preference. The preview test counts these as four
     * rows. runBlocking<Unit> fixes the return type, because the last expression is commit's
     * Boolean.
     */
    private fun fill() = runBlocking<Unit> {
        val repo = StudyRepository.create(source)
        repo.addGoal("雅思", "口语", day.plusDays(60), 3, GoalStatus.Active)
        val goalId = repo.observeGoals().first().single().id
        // The title holds double quotes so the CSV test can check quote doubling.
        val task = repo.addTask("听力 \"Part 1\"", "", null, goalId, 40, day, null, 2, null, null)!!
        repo.completeTask(task, 35)
        val image = File(context.filesDir, "meal.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        repo.addMealEntry("燕麦", android.net.Uri.fromFile(image).toString(), day, MealType.Breakfast, "08:00")
        // commit writes synchronously, so the export that follows already sees the theme.
        context.getSharedPreferences("study_planner_theme_preferences", Context.MODE_PRIVATE)
            .edit().putString("theme", "forest").commit()
    }

    /**
     * The version string passed to export is what preview later reports as appVersion.
     */
    private fun exported(): ByteArray =
        ByteArrayOutputStream().also { AppBackupManager(context, source).export(it, "1.2") }.toByteArray()

    @Test
    fun exportThenRestoreRoundTrip() = runBlocking<Unit> {
        fill()
        val backup = exported()

        // Preview only reads the stream, so target is still empty when restore runs below.
        val preview = AppBackupManager(context, target).preview(ByteArrayInputStream(backup))
        assertEquals("1.2", preview.appVersion)
        assertEquals(1, preview.tableCounts["goals"])
        assertEquals(4, preview.totalRows) // goal, task, session, meal
        assertEquals(1, preview.imageCount)

        // Clearing the theme first proves that the later "forest" value came from the restore.
        context.getSharedPreferences("study_planner_theme_preferences", Context.MODE_PRIVATE).edit().clear().commit()
        AppBackupManager(context, target).restore(ByteArrayInputStream(backup))

        val repo = StudyRepository.create(target)
        assertEquals("雅思", repo.observeGoals().first().single().name)
        val task = repo.observeTasksForDate(day).first().single()
        assertEquals("听力 \"Part 1\"", task.title)
        assertEquals(35, repo.observeGoalProgress().first().single().studyMinutes)
        // The meal image comes back as a new local file with the same bytes.
        val meal = repo.observeMealEntriesForDate(day).first().single()
        // The restored entry stores a file URI, and its path is read back directly as a local
        // file.
        val restoredImage = File(android.net.Uri.parse(meal.imageUri).path!!)
        assertEquals(listOf<Byte>(1, 2, 3), restoredImage.readBytes().toList())
        assertEquals(
            "forest",
            context.getSharedPreferences("study_planner_theme_preferences", Context.MODE_PRIVATE).getString("theme", null)
        )
    }

    @Test
    fun studyCsvListsSessionsWithQuotedCells() {
        fill()
        // The export has one header line plus one line per session, so the single completed task
        // gives two lines in total.
        val csv = ByteArrayOutputStream().also { AppBackupManager(context, source).exportStudyCsv(it) }.toString("UTF-8")
        val lines = csv.trim().lines()
        assertEquals("记录ID,任务,目标,开始时间戳,结束时间戳,实际分钟", lines[0])
        assertEquals(2, lines.size)
        // Every cell is quoted and inner quotes are doubled: 听力 "Part 1" becomes "听力 ""Part 1""".
        assertTrue(lines[1], lines[1].contains("\"听力 \"\"Part 1\"\"\",\"雅思\","))
        assertTrue(lines[1].endsWith(",\"35\""))
    }

    /**
     * use closes the ZipOutputStream, which finishes the archive before toByteArray reads the
     * bytes.
     */
    private fun zipWithManifest(manifest: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(manifest.toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    @Test
    fun invalidBackupsAreRejectedAndDataKept() = runBlocking<Unit> {
        fill()
        val manager = AppBackupManager(context, source)
        val wrongVersion = assertThrows(IllegalArgumentException::class.java) {
            // restore is a suspend function, so the assertThrows lambda needs its own runBlocking.
            runBlocking { manager.restore(ByteArrayInputStream(zipWithManifest("""{"formatVersion": 2, "tables": {}}"""))) }
        }
        assertEquals("不支持的备份格式版本：2", wrongVersion.message)
        val missingTable = assertThrows(IllegalArgumentException::class.java) {
            // formatVersion 1 is accepted here, so the failure comes from the table check and
            // names a table that the manifest lacks.
            manager.preview(ByteArrayInputStream(zipWithManifest("""{"formatVersion": 1, "tables": {"goals": []}}""")))
        }
        assertEquals("备份缺少数据表：check_in_task_templates", missingTable.message)
        assertThrows(IllegalStateException::class.java) {
            // An archive with no entries at all fails with IllegalStateException rather than
            // IllegalArgumentException.
            manager.preview(ByteArrayInputStream(ByteArrayOutputStream().also { ZipOutputStream(it).close() }.toByteArray()))
        }
        // The seeded goal is still present, so none of the three rejected inputs touched the data.
        assertEquals(1, StudyRepository.create(source).observeGoals().first().size)
    }

    @Test
    fun failedRestoreRollsBackRowsAndPreferences() = runBlocking<Unit> {
        fill()
        // A duplicate goal id makes the second insert fail after the tables were cleared.
        val broken = String(exported().let { bytes ->
            java.util.zip.ZipInputStream(ByteArrayInputStream(bytes)).use { it.nextEntry; it.readBytes() }
        }).replace("\"goals\":[", "\"goals\":[{\"id\":1,\"name\":\"x\",\"description\":\"\",\"priority\":1,\"status\":\"Active\",\"createdAt\":0},")
        // The target gets its own goal and a "paper" theme, so the rollback can be compared with a
        // known earlier state.
        StudyRepository.create(target).addGoal("现有目标", "", null, 1, GoalStatus.Active)
        val prefs = context.getSharedPreferences("study_planner_theme_preferences", Context.MODE_PRIVATE)
        prefs.edit().putString("theme", "paper").commit()

        // The failing insert throws from SQLite (constraint) or from the -1 check; either rolls back.
        assertThrows(Exception::class.java) {
            runBlocking { AppBackupManager(context, target).restore(ByteArrayInputStream(zipWithManifest(broken))) }
        }
        assertEquals(listOf("现有目标"), StudyRepository.create(target).observeGoals().first().map { it.name })
        assertEquals("paper", prefs.getString("theme", null))
    }

    @Test
    fun restoredPreferencesKeepLongAndFloatTypes() = runBlocking<Unit> {
        // task_id 7 fits in an Int once written to JSON; FocusTimerStore reads it with getLong.
        val state = FocusTimerState(7L, "专注", FocusTimerMode.Unlimited, 1500, 1500, 60, 0L, false)
        FocusTimerStore.write(context, state)
        // A whole-number float is written to JSON as "2", which reads back as an Int.
        val stats = context.getSharedPreferences("study_planner_stats_preferences", Context.MODE_PRIVATE)
        stats.edit().putFloat("scale", 2f).commit()
        val backup = exported()
        FocusTimerStore.clear(context)
        AppBackupManager(context, target).restore(ByteArrayInputStream(backup))
        // The whole state must come back equal, including its Long field, read with getLong.
        assertEquals(state, FocusTimerStore.read(context))
        assertEquals(2f, stats.getFloat("scale", 0f))
    }

    @Test
    fun subFolderWithLowerIdThanParentIsRestored() = runBlocking<Unit> {
        val repo = StudyRepository.create(source)
        // The child is created first, so its id is lower than the parent's id once the move below
        // nests it.
        val child = repo.createQuestionBankFolder(null, "子").getOrThrow()
        val parent = repo.createQuestionBankFolder(null, "父").getOrThrow()
        assertTrue(repo.moveQuestionBankFolder(child, parent).isSuccess)
        val before = repo.observeAllQuestionBankFolders().first()
        AppBackupManager(context, target).restore(ByteArrayInputStream(exported()))
        // Ids, names and parent links must all match the source after the restore.
        assertEquals(before, StudyRepository.create(target).observeAllQuestionBankFolders().first())
    }
}
