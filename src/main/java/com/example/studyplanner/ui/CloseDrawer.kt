/*
 * Closes the given Material 3 drawer, suspending while it animates shut.
 */
package com.example.studyplanner.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
