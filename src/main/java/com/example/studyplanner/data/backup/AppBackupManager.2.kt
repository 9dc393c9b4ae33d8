package com.example.studyplanner.data.backup

import android.content.ContentValues
import android.database.Cursor
import android.util.Base64
import org.json.JSONObject

/**
 * Column types are read per row, so a column that is NULL in one row and a number in the next is
 * handled either way. Blobs become single-line Base64 strings.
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

private fun JSONObject.toContentValues(): ContentValues {
    val values = ContentValues()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Only primitive JSON values are accepted. A nested object or array fails the whole
        // conversion with an error.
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
 * Every cell is quoted and embedded quotes are doubled, e.g. a"b becomes "a""b".
 */
private fun csvCell(value: String): String = "\"" + value.replace("\"", "\"\"") + "\""
