package com.example.studyplanner.ui

import androidx.compose.material3.DrawerState

/**
 * Suspends until closing completes; cancellation interrupts the close animation.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
