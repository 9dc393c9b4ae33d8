/*
 * Stores a fresh random UUID string under the coordinator's revision key, so each call changes the
 * stored value.
 */
package com.example.studyplanner.widget

import androidx.datastore.preferences.core.MutablePreferences
import java.util.UUID

internal suspend fun writeNewRevision(
    preferences: MutablePreferences
) {
    preferences[WidgetUpdateCoordinator.revisionKey] =
        UUID.randomUUID().toString()
}
