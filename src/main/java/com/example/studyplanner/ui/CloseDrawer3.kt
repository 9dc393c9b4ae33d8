package com.example.studyplanner.ui

import androidx.compose.material3.DrawerState

/**
 * Returns only after the drawer has finished closing or was cancelled.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
