/*
 * Copies a picked meal image into app storage and returns a file URI string for the copy, or null
 * for blank input.
 */
package com.example.studyplanner.viewmodel

import android.app.Application
import android.net.Uri
import java.io.File

internal fun StudyPlannerViewModel.persistMealImage(uriString: String?): String? {
    if (uriString.isNullOrBlank()) return null
    val uri = Uri.parse(uriString)
    val directory = File(getApplication<Application>().filesDir, "meal_images").apply { mkdirs() }
    // Images already copied into the app's meal directory are reused as they are.
    if (uri.scheme == "file" && uri.path?.let(::File)?.parentFile == directory) return uriString
    // Milliseconds plus nanoTime give each copy a distinct file name.
    val file = File(directory, "meal_${System.currentTimeMillis()}_${System.nanoTime()}.img")
    // If the resolver yields no stream, the original string is returned unchanged.
    getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
        file.outputStream().use { output -> input.copyTo(output) }
    } ?: return uriString
    return Uri.fromFile(file).toString()
}
