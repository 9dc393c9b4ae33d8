/*
 * Holds a backup's summary figures; totalRows adds up the per-table counts.
 */
package com.example.studyplanner.data.backup

data class BackupPreview(
    val formatVersion: Int,
    val appVersion: String,
    val exportedAt: Long,
    val tableCounts: Map<String, Int>,
    val imageCount: Int,
) {
    val totalRows: Int get() = tableCounts.values.sum()
}
