/*
 * Reconciles widget state through the coordinator each time the application process starts.
 */
package com.example.studyplanner.widget

import android.app.Application

class StudyPlannerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        WidgetUpdateCoordinator.reconcile(this)
    }
}
