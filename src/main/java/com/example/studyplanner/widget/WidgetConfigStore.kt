/*
 * Keeps each home-screen widget's settings in private SharedPreferences under keys prefixed with
 * the widget id, and ties any stored goal to a store-wide generation token. save writes scope,
 * goal, palette and the current generation in one synchronous commit. load reads them back and
 * drops the goal if the token has been rotated since it was saved. generation creates the token on
 * first use, and rotateGeneration replaces it, which invalidates every saved goal at once.
 */
package com.example.studyplanner.widget

import android.content.Context
import java.util.UUID

class WidgetConfigStore(
    context: Context,
) {
    private val preferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

    fun load(id: Int): WidgetConfig? {
        if (!preferences.contains(key(id, "scope"))) return null
        // An unknown scope or palette name makes valueOf throw, and runCatching turns that into
        // null for the whole config.
        return runCatching {
            WidgetConfig(
                scope = WidgetScope.valueOf(preferences.getString(key(id, "scope"), WidgetScope.Today.name)!!),
                // A stored goal only counts if it was saved under the current generation.
                goalId = preferences.getLong(key(id, "goal"), -1).takeIf {
                    it > 0 && preferences.getString(key(id, "goal_generation"), null) == generation()
                },
                // "Clear" is no longer a palette and falls back to Dark.
                palette = preferences.getString(key(id, "palette"), WidgetPalette.Dark.name)!!
                    .let { if (it == "Clear") WidgetPalette.Dark else WidgetPalette.valueOf(it) },
            )
        }.getOrNull()
    }

    fun save(id: Int, config: WidgetConfig) {
        // A missing goal is written as -1, which load reads back as null because only positive
        // values are kept.
        require(id > 0)
        check(
            preferences.edit()
                .putString(key(id, "scope"), config.scope.name)
                .putLong(key(id, "goal"), config.goalId ?: -1)
                .putString(key(id, "goal_generation"), generation())
                .putString(key(id, "palette"), config.palette.name)
                .commit(),
        )
    }

    fun delete(id: Int) {
        check(
            preferences.edit()
                .remove(key(id, "scope"))
                .remove(key(id, "goal"))
                .remove(key(id, "palette"))
                .remove(key(id, "goal_generation"))
                .commit(),
        )
    }

    /**
     * The lock is shared by every instance in the process, so two first callers cannot each commit
     * a different token.
     */
    fun generation(): String = synchronized(Lock) {
        preferences.getString("generation", null) ?: UUID.randomUUID().toString().also {
            check(preferences.edit().putString("generation", it).commit())
        }
    }

    fun rotateGeneration() = synchronized(Lock) {
        check(preferences.edit().putString("generation", UUID.randomUUID().toString()).commit())
    }

    /**
     * For example, widget 7 gets keys like "7.scope" and "7.goal_generation".
     */
    private fun key(id: Int, name: String) = "$id.$name"

    companion object {
        private val Lock = Any()

        const val PreferencesName = "study_planner_widgets"
    }
}
