/*
 * Decodes each drawable resource once per resource id and keeps both the bitmap and a repeat-tiled
 * shader brush built from it for the life of the process; entries are never removed. Both methods
 * lock the object, and getBrush calls get while holding the lock, which works because JVM monitors
 * are reentrant.
 */
package com.example.studyplanner.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap

internal object ZhiYuBitmapCache {
    private val bitmaps = mutableMapOf<Int, ImageBitmap>()
    private val brushes = mutableMapOf<Int, ShaderBrush>()

    @Synchronized
    fun get(resources: Resources, resId: Int): ImageBitmap =
        bitmaps.getOrPut(resId) {
            // Decodes at full resolution with 32-bit ARGB.
            BitmapFactory.Options().apply {
                inSampleSize = 1
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }.let { options ->
                BitmapFactory.decodeResource(resources, resId, options).asImageBitmap()
            }
        }

    @Synchronized
    fun getBrush(resources: Resources, resId: Int): ShaderBrush =
        brushes.getOrPut(resId) {
            ShaderBrush(ImageShader(get(resources, resId), TileMode.Repeated, TileMode.Repeated))
        }
}
