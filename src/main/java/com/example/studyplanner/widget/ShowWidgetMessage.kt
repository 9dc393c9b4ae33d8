package com.example.studyplanner.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Widget work runs off the main thread; the toast is posted to the main looper.
 */
fun showWidgetMessage(context: Context, text: String) {
    val appContext = context.applicationContext
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()
    }
}
