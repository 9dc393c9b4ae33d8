/*
 * Persists one focus timer in private shared preferences and moves it through its lifecycle. read
 * rebuilds the snapshot and by default resolves it; pause, resume and complete each read the
 * resolved state, change its running flag and anchor, and write it back. A stored task ID of zero
 * or less means no timer, which is also what clear leaves behind. Only one timer exists at a time,
 * and every write overwrites all keys.
 */
package com.example.studyplanner

import android.content.Context

import androidx.core.content.edit

object FocusTimerStore {
    private const val PreferencesName = "focus_timer_state"
    private const val KeyTaskId = "task_id"
    private const val KeyTaskTitle = "task_title"
    private const val KeyMode = "mode"
    private const val KeyTotalSeconds = "total_seconds"
    private const val KeyRemainingSeconds = "remaining_seconds"
    private const val KeyElapsedSeconds = "elapsed_seconds"
    private const val KeyRunningSinceMillis = "running_since_millis"
    private const val KeyIsRunning = "is_running"

    fun read(
        context: Context,
        resolve: Boolean = true
    ): FocusTimerState? {
        val preferences = context.getSharedPreferences(
            PreferencesName,
            Context.MODE_PRIVATE
        )
        val taskId = preferences.getLong(KeyTaskId, 0L)
        // Absent or cleared data yields the default 0, so null here means no timer is stored.
        if (taskId <= 0L) return null

        val state = FocusTimerState(
            taskId = taskId,
            taskTitle = preferences.getString(KeyTaskTitle, "").orEmpty(),
            mode = runCatching {
                // valueOf throws on an unknown name, and a missing value becomes an empty string
                // that also throws; runCatching turns either case into Pomodoro.
                FocusTimerMode.valueOf(
                    preferences.getString(KeyMode, FocusTimerMode.Pomodoro.name)
                        .orEmpty()
                )
            }.getOrDefault(FocusTimerMode.Pomodoro),
            totalSeconds = preferences.getInt(KeyTotalSeconds, 1500)
                .coerceAtLeast(1),
            remainingSeconds = preferences.getInt(KeyRemainingSeconds, 1500)
                .coerceAtLeast(0),
            elapsedSeconds = preferences.getInt(KeyElapsedSeconds, 0)
                .coerceAtLeast(0),
            runningSinceMillis = preferences.getLong(
                KeyRunningSinceMillis,
                0L
            ),
            isRunning = preferences.getBoolean(KeyIsRunning, false)
        )
        // Passing resolve = false returns the raw snapshot, with the time since the anchor not yet
        // folded in.
        return if (resolve) state.resolved() else state
    }

    fun write(context: Context, state: FocusTimerState) {
        // commit = true writes synchronously, so the values are stored before this returns.
        context.getSharedPreferences(
            PreferencesName,
            Context.MODE_PRIVATE
        ).edit(commit = true) {
            putLong(KeyTaskId, state.taskId)
            putString(KeyTaskTitle, state.taskTitle)
            putString(KeyMode, state.mode.name)
            putInt(KeyTotalSeconds, state.totalSeconds)
            putInt(KeyRemainingSeconds, state.remainingSeconds)
            putInt(KeyElapsedSeconds, state.elapsedSeconds)
            putLong(KeyRunningSinceMillis, state.runningSinceMillis)
            putBoolean(KeyIsRunning, state.isRunning)
        }
    }

    fun pause(context: Context): FocusTimerState? {
        // Bring the persisted timer up to the moment of pausing before it is
        // frozen, so the time since the last snapshot is not lost.
        val state = read(context) ?: return null
        // Clearing the anchor to 0 makes resolved() return the state unchanged until resume sets a
        // new anchor.
        return state.copy(
            runningSinceMillis = 0L,
            isRunning = false
        ).also { write(context, it) }
    }

    fun resume(context: Context): FocusTimerState? {
        // Read resolved: a timer still running keeps the time run so far and its anchor below.
        val state = read(context) ?: return null
        val isCompletedCountdown = state.mode == FocusTimerMode.Pomodoro &&
            state.remainingSeconds <= 0
        // A finished countdown is not restarted; it is returned without a write.
        if (isCompletedCountdown) return state

        // A paused timer gets the current time as its anchor; for example, a timer paused with 600
        // s remaining counts down from 600 starting now.
        return state.copy(
            runningSinceMillis = state.runningSinceMillis.takeIf { state.isRunning && it > 0L }
                ?: System.currentTimeMillis(),
            isRunning = true
        ).also { write(context, it) }
    }

    fun complete(context: Context): FocusTimerState? {
        val state = read(context) ?: return null
        // Pomodoro is forced to done, with remaining 0 and elapsed equal to total. Unlimited keeps
        // its counters, which the resolved read already brought up to now.
        return state.copy(
            remainingSeconds = if (state.mode == FocusTimerMode.Pomodoro) {
                0
            } else {
                state.remainingSeconds
            },
            elapsedSeconds = if (state.mode == FocusTimerMode.Pomodoro) {
                state.totalSeconds
            } else {
                state.elapsedSeconds
            },
            runningSinceMillis = 0L,
            isRunning = false
        ).also { write(context, it) }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(
            PreferencesName,
            Context.MODE_PRIVATE
        ).edit(commit = true) {
            clear()
        }
    }
}
