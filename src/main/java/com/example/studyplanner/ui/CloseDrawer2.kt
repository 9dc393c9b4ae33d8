package com.example.studyplanner.ui

import androidx.compose.material3.DrawerState

/**
 * Suspends the caller until the close animation ends or is cancelled.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
