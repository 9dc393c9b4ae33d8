package com.example.studyplanner.data.backup

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Base64
import androidx.room.withTransaction
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.widget.WidgetConfigStore
import com.example.studyplanner.widget.WidgetUpdateCoordinator
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own, so each call works only from its stream arguments, the
 * database and the preference files.
 */
class AppBackupManager(
    private val context: Context,
    private val database: AppDatabase
) {
    /**
     * Closing the ZipOutputStream at the end also closes the caller's output stream.
     */
    fun export(output: OutputStream, appVersion: String) {
        val manifest = JSONObject()
            .put("formatVersion", FormatVersion)
            .put("appVersion", appVersion)
            .put("exportedAt", System.currentTimeMillis())
        val tablesJson = JSONObject()
        // Each entry pairs an archive path with its source URI; the current list size is part of
        // each path, so two rows can never share an archive path.
        val images = mutableListOf<Pair<String, Uri>>()
        val db = database.openHelper.readableDatabase
        TablesInInsertOrder.forEach { table ->
            val rows = JSONArray()
            db.query("SELECT * FROM `$table`").use { cursor ->
                while (cursor.moveToNext()) {
                    val row = cursor.toJsonObject()
                    if (table == "meal_entries") {
                        // A SQL NULL becomes JSONObject.NULL, which optString returns as the text
                        // "null", so that text is excluded alongside blank values.
                        row.optString("imageUri").takeIf { it.isNotBlank() && it != "null" }?.let { imageUriString ->
                            val archivePath = "images/meal_${row.optLong("id")}_${images.size}.img"
                            images += archivePath to Uri.parse(imageUriString)
                            row.put("imageUri", BackupImagePrefix + archivePath)
                        }
                    }
                    rows.put(row)
                }
            }
            tablesJson.put(table, rows)
        }
        // imageCount counts queued images, including any that turn out unreadable below.
        manifest
            .put("tables", tablesJson)
            .put("preferences", exportPreferences())
            .put("imageCount", images.size)
        // The manifest is the first zip entry, so readManifest finds it without reading image data
        // first.
        ZipOutputStream(BufferedOutputStream(output)).use { zip ->
            zip.putNextEntry(ZipEntry(ManifestEntry))
            zip.write(manifest.toString().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            images.forEach { (path, uri) ->
                // Images that can no longer be opened are skipped
                runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()?.use { input ->
                    zip.putNextEntry(ZipEntry(path))
                    input.copyTo(zip)
                    zip.closeEntry()
                }
            }
        }
    }

    /**
     * Writes one CSV line per study session, newest first; the writer is flushed but not closed,
     * so the caller keeps ownership of the stream.
     */
    fun exportStudyCsv(output: OutputStream) {
        output.bufferedWriter().apply {
            appendLine("记录ID,任务,目标,开始时间戳,结束时间戳,实际分钟")
            database.openHelper.readableDatabase.query(
                """
                SELECT study_sessions.id,
                       COALESCE(study_tasks.title, ''),
                       COALESCE(goals.name, ''),
                       study_sessions.startedAt,
                       study_sessions.endedAt,
                       study_sessions.durationMinutes
                FROM study_sessions
                LEFT JOIN study_tasks ON study_tasks.id = study_sessions.taskId
                LEFT JOIN goals ON goals.id = study_sessions.goalId
                ORDER BY study_sessions.startedAt DESC
                """.trimIndent()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Every cell goes through csvCell, so an open session with a null endedAt is
                    // written as an empty quoted cell.
                    listOf(
                        cursor.getLong(0).toString(),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getLong(3).toString(),
                        if (cursor.isNull(4)) "" else cursor.getLong(4).toString(),
                        cursor.getInt(5).toString()
                    ).joinToString(",", transform = ::csvCell).also(::appendLine)
                }
            }
        }.flush()
    }

    /**
     * Reads only up to the manifest entry and reports its metadata and row counts without touching
     * the database or preferences.
     */
    fun preview(input: InputStream): BackupPreview {
        val manifest = readManifest(input)
        validateManifest(manifest)
        val tables = manifest.getJSONObject("tables")
        return BackupPreview(
            formatVersion = manifest.getInt("formatVersion"),
            appVersion = manifest.optString("appVersion", "未知"),
            exportedAt = manifest.optLong("exportedAt", 0L),
            tableCounts = TablesInInsertOrder.associateWith { table ->
                tables.optJSONArray(table)?.length() ?: 0
            },
            imageCount = manifest.optInt("imageCount", 0)
        )
    }

    suspend fun restore(input: InputStream) {
        // All image bytes are held in memory before anything on the device is changed.
        val archive = readArchive(input)
        val manifest = archive.manifest
        validateManifest(manifest)
        val tables = manifest.getJSONObject("tables")
        // This snapshot is taken before any change, so the catch block can put the earlier
        // preferences back.
        val previousPreferences = exportPreferences()
        val createdImageFiles = mutableListOf<File>()
        try {
            // Mutates the row objects inside tables in place, so the inserts below see local file
            // URIs instead of backup paths.
            replaceBackupImageUris(tables, archive.images, createdImageFiles)
            // Preferences are written outside the database transaction, so only the catch block
            // can undo them.
            restorePreferences(manifest.optJSONObject("preferences") ?: JSONObject())
            database.withTransaction {
                WidgetConfigStore(context).rotateGeneration()
                val db = database.openHelper.writableDatabase
                // Checked at commit, so a sub-folder whose id is lower than its parent's can go in first.
                db.execSQL("PRAGMA defer_foreign_keys = ON")
                // Deleting in reverse insert order removes child tables before the tables they
                // reference.
                TablesInDeleteOrder.forEach { table -> db.execSQL("DELETE FROM `$table`") }
                TablesInInsertOrder.forEach { table ->
                    val rows = tables.optJSONArray(table) ?: JSONArray()
                    for (index in 0 until rows.length()) {
                        val row = rows.getJSONObject(index)
                        val values = row.toContentValues()
                        // insert returns -1 on failure, and check then throws; the exception
                        // leaves withTransaction, which rolls back the deletes and inserts, then
                        // reaches the catch below.
                        val id = db.insert(table, SQLiteDatabase.CONFLICT_ABORT, values)
                        check(id != -1L) { "恢复 $table 第 ${index + 1} 条记录失败" }
                    }
                }
            }
        } catch (error: Throwable) {
            // Only the files written during this restore are removed; a failed delete is ignored
            // so the original error is still rethrown.
            createdImageFiles.forEach { file -> runCatching { file.delete() } }
            restorePreferences(previousPreferences)
            throw error
        }
        // Reached only when the transaction has committed.
        WidgetUpdateCoordinator.requestRefresh()
    }

    private fun replaceBackupImageUris(
        tables: JSONObject,
        images: Map<String, ByteArray>,
        createdImageFiles: MutableList<File>
    ) {
        // Without a meal_entries array there is nothing to rewrite and no directory is created.
        val mealRows = tables.optJSONArray("meal_entries") ?: return
        val directory = File(context.filesDir, "meal_images").apply { mkdirs() }
        for (index in 0 until mealRows.length()) {
            val row = mealRows.getJSONObject(index)
            val storedUri = row.optString("imageUri")
            // Rows whose value lacks the prefix, including null ("null" from optString) or an
            // external URI, keep their value unchanged.
            if (!storedUri.startsWith(BackupImagePrefix)) continue
            val bytes = images[storedUri.removePrefix(BackupImagePrefix)]
            // A backup path with no matching archive entry is cleared to null rather than left
            // dangling.
            if (bytes == null) {
                row.put("imageUri", JSONObject.NULL)
                continue
            }
            // The nanoTime suffix keeps a repeated restore of the same row id from overwriting an
            // earlier restored file.
            val target = File(directory, "restored_${row.optLong("id")}_${System.nanoTime()}.img")
            target.outputStream().use { output -> output.write(bytes) }
            createdImageFiles += target
            row.put("imageUri", Uri.fromFile(target).toString())
        }
    }

    /**
     * Produces one JSON object per preference file, keyed by file name, with Set, Long and Float
     * values wrapped so restorePreferences can recover their types.
     */
    private fun exportPreferences(): JSONObject = JSONObject().apply {
        PreferenceFiles.forEach { fileName ->
            val fileJson = JSONObject()
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE).all
                .forEach { (key, value) ->
                    when (value) {
                        null -> fileJson.put(key, JSONObject.NULL)
                        is Set<*> -> fileJson.put(key, JSONArray(value.filterIsInstance<String>()))
                        // A Long that fits in an Int would come back from JSON as an Int, so it keeps its type.
                        is Long -> fileJson.put(key, JSONObject().put("long", value))
                        // A whole-number Float would come back as an Int too.
                        is Float -> fileJson.put(key, JSONObject().put("float", value.toDouble()))
                        else -> fileJson.put(key, value)
                    }
                }
            put(fileName, fileJson)
        }
    }

    /**
     * Each listed file is cleared first, so a file absent from the backup ends up empty; commit
     * writes synchronously before the next file.
     */
    private fun restorePreferences(preferences: JSONObject) {
        PreferenceFiles.forEach { fileName ->
            val fileJson = preferences.optJSONObject(fileName) ?: JSONObject()
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().apply {
                clear()
                fileJson.keys().forEach { key ->
                    when (val value = fileJson.get(key)) {
                        is Boolean -> putBoolean(key, value)
                        is Int -> putInt(key, value)
                        is Long -> putLong(key, value)
                        is JSONObject -> if (value.has("float")) {
                            putFloat(key, value.getDouble("float").toFloat())
                        } else {
                            // A wrapper object without "float" is read as a wrapped Long from
                            // exportPreferences.
                            putLong(key, value.getLong("long"))
                        }
                        is Double -> putFloat(key, value.toFloat())
                        is String -> putString(key, value)
                        is JSONArray -> putStringSet(key, buildSet {
                            for (index in 0 until value.length()) add(value.getString(index))
                        })
                    }
                }
            }.commit()
        }
    }

    /**
     * Returns at the first manifest entry; use closes the zip stream on that return too.
     */
    private fun readManifest(input: InputStream): JSONObject {
        ZipInputStream(BufferedInputStream(input)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.name == ManifestEntry) {
                    return JSONObject(String(zip.readBytes(), Charsets.UTF_8))
                }
                zip.closeEntry()
            }
        }
        error("备份文件缺少 manifest.json")
    }

    /**
     * Reads every entry; a later manifest entry replaces an earlier one, and images are keyed by
     * full entry name, matching the backup paths stored in rows.
     */
    private fun readArchive(input: InputStream): BackupArchive {
        var manifest: JSONObject? = null
        val images = mutableMapOf<String, ByteArray>()
        ZipInputStream(BufferedInputStream(input)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                when {
                    entry.name == ManifestEntry -> manifest = JSONObject(String(zip.readBytes(), Charsets.UTF_8))
                    entry.name.startsWith("images/") -> images[entry.name] = zip.readBytes()
                }
                zip.closeEntry()
            }
        }
        return BackupArchive(manifest ?: error("备份文件缺少 manifest.json"), images)
    }

    private fun validateManifest(manifest: JSONObject) {
        // A missing or non-numeric version reads as -1, and any version other than FormatVersion
        // is rejected.
        val version = manifest.optInt("formatVersion", -1)
        require(version == FormatVersion) { "不支持的备份格式版本：$version" }
        require(manifest.optJSONObject("tables") != null) { "备份文件缺少数据表" }
        val tables = manifest.getJSONObject("tables")
        // Every known table must be present as an array, even an empty one.
        TablesInInsertOrder.forEach { table ->
            require(tables.optJSONArray(table) != null) { "备份缺少数据表：$table" }
        }
    }

    private data class BackupArchive(
        val manifest: JSONObject,
        val images: Map<String, ByteArray>
    )

    companion object {
        const val FormatVersion = 1
        private const val ManifestEntry = "manifest.json"
        private const val BackupImagePrefix = "backup://"
        /**
         * Tables are listed so that each comes after the tables it references; the delete order is
         * the reverse.
         */
        private val TablesInInsertOrder = listOf(
            "goals",
            "check_in_task_templates",
            "check_in_deleted_dates",
            "question_bank_folders",
            "question_banks",
            "questions",
            "question_progress",
            "study_tasks",
            "study_sessions",
            "meal_entries",
            "task_postpone_events"
        )
        private val TablesInDeleteOrder = TablesInInsertOrder.asReversed()
        private val PreferenceFiles = listOf(
            "study_planner_theme_preferences",
            "study_planner_stats_preferences",
            "study_planner_question_practice_preferences",
            "study_planner_behavior_preferences",
            "focus_timer_state",
            "study_planner_onboarding"
        )
    }
}

/**
 * Integers are always stored as Long and blobs as Base64 text, keyed by column name.
 */
private fun Cursor.toJsonObject(): JSONObject {
    val row = JSONObject()
    for (index in columnNames.indices) {
        when (getType(index)) {
            Cursor.FIELD_TYPE_NULL -> row.put(columnNames[index], JSONObject.NULL)
            Cursor.FIELD_TYPE_INTEGER -> row.put(columnNames[index], getLong(index))
            Cursor.FIELD_TYPE_FLOAT -> row.put(columnNames[index], getDouble(index))
            Cursor.FIELD_TYPE_BLOB -> row.put(
                columnNames[index],
                Base64.encodeToString(getBlob(index), Base64.NO_WRAP)
            )
            else -> row.put(columnNames[index], getString(index))
        }
    }

    return row
}

/**
 * JSON types outside the listed ones, such as nested objects or arrays, throw and so abort the
 * restore.
 */
private fun JSONObject.toContentValues(): ContentValues {
    val values = ContentValues()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        when (val value = get(key)) {
            JSONObject.NULL -> values.putNull(key)
            is Boolean -> values.put(key, value)
            is Int -> values.put(key, value)
            is Long -> values.put(key, value)
            is Double -> values.put(key, value)
            is String -> values.put(key, value)
            else -> error("不支持的字段类型：$key")
        }
    }

    return values
}

/**
 * Every cell is quoted and inner quotes are doubled, so a"b becomes "a""b".
 */
private fun csvCell(value: String): String = "\"" + value.replace("\"", "\"\"") + "\""
