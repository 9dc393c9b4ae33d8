package com.example.studyplanner

data class FocusTimerState(
    val taskId: Long,
    val taskTitle: String,
    val mode: FocusTimerMode,
    val totalSeconds: Int,
    val remainingSeconds: Int,
    val elapsedSeconds: Int,
    val runningSinceMillis: Long,
    val isRunning: Boolean
) {
    /**
     * Folds the whole seconds since runningSinceMillis into the counters and moves the anchor past
     * them, so a second call adds nothing twice and the leftover fraction counts later. E.g. 100 s
     * remaining, anchored 30.4 s ago: 70 remaining, anchored 0.4 s ago.
     */
    fun resolved(
        nowMillis: Long = System.currentTimeMillis()
    ): FocusTimerState {
        // A paused or unanchored state has no running time to add.
        if (!isRunning || runningSinceMillis <= 0L) return this

        val elapsedDelta = ((nowMillis - runningSinceMillis) / 1000L)
            .toInt()
            .coerceAtLeast(0)

        return when (mode) {
            FocusTimerMode.Pomodoro -> {
                // A countdown stops itself at zero; elapsed never exceeds total.
                val nextRemaining = (remainingSeconds - elapsedDelta)
                    .coerceAtLeast(0)
                copy(
                    remainingSeconds = nextRemaining,
                    elapsedSeconds = (elapsedSeconds + elapsedDelta)
                        .coerceAtMost(totalSeconds),
                    runningSinceMillis = runningSinceMillis + elapsedDelta * 1000L,
                    isRunning = nextRemaining > 0
                )
            }

            FocusTimerMode.Unlimited -> {
                copy(
                    elapsedSeconds = elapsedSeconds + elapsedDelta,
                    runningSinceMillis = runningSinceMillis + elapsedDelta * 1000L
                )
            }
        }
    }
}
