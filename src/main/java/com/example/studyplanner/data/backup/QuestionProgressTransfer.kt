/*
 * Copies one question bank's answer progress to and from a versioned JSON file. Export joins
 * progress rows to their questions, writes them in sortOrder with formatVersion, and turns integer
 * flags into booleans and missing timestamps into JSON null. Restore checks the version, then
 * deletes the bank's existing progress and re-inserts each entry inside one Room transaction. Each
 * entry is matched to a question by its sortOrder within the bank, so entries with no matching
 * question are dropped.
 */
package com.example.studyplanner.data.backup

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.withTransaction
import com.example.studyplanner.data.local.AppDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream

object QuestionProgressTransfer {
    /**
     * optInt returns 0 when the key is missing, so restore rejects a file without formatVersion as
     * well as one with any other version.
     */
    private const val FORMAT_VERSION = 1

    fun export(database: AppDatabase, bankId: Long, output: OutputStream) {
        val rows = JSONArray()
        // The inner join leaves out questions that have no progress row.
        database.openHelper.readableDatabase.query(
            """
            SELECT questions.sortOrder, questions.prompt,
                   question_progress.attempts, question_progress.correctCount,
                   question_progress.wrongCount, question_progress.lastAnsweredAt,
                   question_progress.inWrongBook, question_progress.favorite,
                   question_progress.nextReviewAt, question_progress.intervalDays
            FROM questions
            INNER JOIN question_progress ON question_progress.questionId = questions.id
            WHERE questions.bankId = ?
            ORDER BY questions.sortOrder
            """.trimIndent(),
            arrayOf(bankId.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Column indices follow the SELECT order. Null timestamps are written as
                // JSONObject.NULL so the key stays present, and the 0/1 flags become booleans.
                rows.put(
                    JSONObject()
                        .put("sortOrder", cursor.getInt(0))
                        .put("prompt", cursor.getString(1))
                        .put("attempts", cursor.getInt(2))
                        .put("correctCount", cursor.getInt(3))
                        .put("wrongCount", cursor.getInt(4))
                        .put("lastAnsweredAt", if (cursor.isNull(5)) JSONObject.NULL else cursor.getLong(5))
                        .put("inWrongBook", cursor.getInt(6) != 0)
                        .put("favorite", cursor.getInt(7) != 0)
                        .put("nextReviewAt", if (cursor.isNull(8)) JSONObject.NULL else cursor.getLong(8))
                        .put("intervalDays", cursor.getInt(9)),
                )
            }
        }

        val root = JSONObject()
            .put("formatVersion", FORMAT_VERSION)
            .put("progress", rows)
        // toString(2) indents by two spaces. Closing the writer also closes the caller's output
        // stream.
        output.writer(Charsets.UTF_8).use { it.write(root.toString(2)) }
    }

    suspend fun restore(database: AppDatabase, bankId: Long, input: InputStream) {
        // The whole file is read into memory as text before parsing.
        val root = JSONObject(input.reader(Charsets.UTF_8).use { it.readText() })
        require(root.optInt("formatVersion") == FORMAT_VERSION) {
            "不支持的进度文件版本"
        }
        // getJSONArray throws if "progress" is absent or not an array; this happens before
        // anything is deleted.
        val rows = root.getJSONArray("progress")
        // The delete and every insert run in one transaction, so an exception rolls back and
        // leaves the earlier progress in place.
        database.withTransaction {
            val db = database.openHelper.writableDatabase
            db.execSQL(
                "DELETE FROM question_progress WHERE questionId IN (SELECT id FROM questions WHERE bankId = ?)",
                arrayOf(bankId),
            )
            // For example, an entry with sortOrder 4 goes to the question with sortOrder 4 in this
            // bank. If the bank has no such question, the entry is skipped silently.
            repeat(rows.length()) { index ->
                val row = rows.getJSONObject(index)
                // Questions are matched by their position in the bank, not by id
                val questionId = db.query(
                    "SELECT id FROM questions WHERE bankId = ? AND sortOrder = ? LIMIT 1",
                    arrayOf(bankId.toString(), row.getInt("sortOrder").toString()),
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
                if (questionId != null) {
                    val values = ContentValues().apply {
                        put("questionId", questionId)
                        // optInt and optBoolean give 0 and false for missing keys.
                        put("attempts", row.optInt("attempts"))
                        put("correctCount", row.optInt("correctCount"))
                        put("wrongCount", row.optInt("wrongCount"))
                        // isNull is true both for JSON null and for a missing key, so either case
                        // stores SQL NULL.
                        if (row.isNull("lastAnsweredAt")) putNull("lastAnsweredAt") else put("lastAnsweredAt", row.getLong("lastAnsweredAt"))
                        put("inWrongBook", row.optBoolean("inWrongBook"))
                        put("favorite", row.optBoolean("favorite"))
                        if (row.isNull("nextReviewAt")) putNull("nextReviewAt") else put("nextReviewAt", row.getLong("nextReviewAt"))
                        put("intervalDays", row.optInt("intervalDays"))
                    }
                    // A row conflicting on a unique constraint is replaced rather than failing.
                    // Insert returns -1 on error, and check then throws, aborting the transaction.
                    check(db.insert("question_progress", SQLiteDatabase.CONFLICT_REPLACE, values) != -1L)
                }
            }
        }
    }
}
