/*
 * Process-wide cache of images that charges each entry four bytes per pixel.
 */
package com.example.studyplanner.ui

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

// Sized in kilobytes
internal object MealImageMemoryCache : LruCache<String, ImageBitmap>(16 * 1024) {
    override fun sizeOf(key: String, value: ImageBitmap): Int {
        val byteSize = value.width * value.height * 4
        // Rounds down, so images under 256 pixels cost zero.
        return byteSize / 1024
    }
}
