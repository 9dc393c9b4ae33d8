/*
 * Suspends until the navigation drawer finishes opening.
 */
package com.example.studyplanner.ui

import androidx.compose.material3.DrawerState

internal suspend fun openDrawerFlow(drawerState: DrawerState) {
    drawerState.open()
}
