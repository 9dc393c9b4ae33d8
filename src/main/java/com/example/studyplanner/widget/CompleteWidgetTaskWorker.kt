/*
 * Marks one task from a home-screen widget complete in the background, then cancels its reminder
 * and refreshes every widget. Input data supplies the widget id, task id, task creation time and a
 * config generation. The repository only writes the completion after the guard lambda still sees
 * that generation, a saved config for the widget, and the widget still installed. Errors show a
 * message on the widget, or retry until the third attempt.
 */
package com.example.studyplanner.widget

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.studyplanner.StudyReminder
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.repository.StudyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class CompleteWidgetTaskWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val appContext = applicationContext
        val widgetId = inputData.getInt("widgetId", -1)
        val taskId = inputData.getLong("taskId", -1L)
        val createdAt = inputData.getLong("createdAt", -1L)
        val generation = inputData.getString("generation")
            ?: return Result.failure()
        // Missing keys fall back to -1, so any absent id or timestamp fails here without retrying.
        if (widgetId <= 0 || taskId <= 0L || createdAt < 0L) return Result.failure()
        val configStore = WidgetConfigStore(appContext)
        val completion = try {
            withContext(Dispatchers.IO) {
                val database = AppDatabase.getInstance(appContext)
                StudyRepository.create(database).completeTaskById(
                    taskId = taskId,
                    actualMinutes = null,
                    pendingOnly = true,
                    expectedCreatedAt = createdAt
                ) {
                    // A changed generation, deleted widget config or removed widget makes this
                    // false.
                    configStore.generation() == generation &&
                        configStore.load(widgetId) != null &&
                        WidgetUpdateCoordinator.widgetIds(appContext).contains(widgetId)
                }
            }
        } catch (exception: CancellationException) {
            // Rethrown so that a cancelled worker is not logged or reported as a failed
            // completion.
            throw exception
        } catch (exception: Exception) {
            Log.w("StudyWidget", "Completion failed", exception)
            showWidgetMessage(appContext, "操作失败，请重试")
            return Result.failure()
        }

        // InvalidMinutes and Unavailable only show a message, then still reach the refresh below.
        when (completion) {
            StudyRepository.CompletionResult.Completed,
            StudyRepository.CompletionResult.AlreadyCompleted -> {
                try {
                    StudyReminder.cancelTask(appContext, taskId)
                } catch (exception: Exception) {
                    Log.w("StudyWidget", "Completion saved; reminder cancellation will retry", exception)
                    // runAttemptCount starts at 0, so attempts 0 and 1 retry and the third gives
                    // up; the completion stays saved either way.
                    return if (runAttemptCount < 2) Result.retry() else Result.failure()
                }
            }
            StudyRepository.CompletionResult.InvalidMinutes -> {
                showWidgetMessage(appContext, "预计时长无效，请在 APP 中修正")
            }
            StudyRepository.CompletionResult.Unavailable -> {
                showWidgetMessage(appContext, "任务或小组件已变化，正在刷新")
            }
        }

        return try {
            WidgetUpdateCoordinator.refreshAll(appContext)
            Result.success()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.w("StudyWidget", "Data saved; widget refresh deferred", exception)
            // Requests a later refresh as well as retrying, because the completion is already
            // stored.
            WidgetUpdateCoordinator.requestRefresh()
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }
}
