/*
 * Holds the study planner's screen state. Selection flows for dates, the stats window, the open
 * question folder and bank, and pending goal-file imports are combined with repository observers
 * into one chain that ends in uiState. uiState is shared in viewModelScope and narrowed into
 * per-screen StateFlows. User actions either set a selection flow, which the chain picks up, or
 * launch a coroutine that writes through the repository and then schedules or cancels task
 * reminders. Outcomes reach the screen through the events SharedFlow or the two question message
 * flows. Top-level helpers build folder breadcrumbs, week starts and streaks, and decode question
 * JSON.
 */
package com.example.studyplanner.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.example.studyplanner.FocusTimerStore
import com.example.studyplanner.PomodoroAlarm
import com.example.studyplanner.StudyReminder
import com.example.studyplanner.data.importer.GoalTaskImportPayload
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.data.model.MealEntryEntity
import com.example.studyplanner.data.model.MealType
import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionBankSummary
import com.example.studyplanner.data.model.QuestionWithProgress
import com.example.studyplanner.data.model.RecurrenceType
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import com.example.studyplanner.data.repository.StudyRepository
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class StudyPlannerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Today when the view model is created; studyPlannerSyncLoop moves it forward when the date
     * changes. Every "today" default and clamp below uses this value.
     */
    internal val currentDate = MutableStateFlow(LocalDate.now())
    /**
     * Selected day on the plan screen. It starts at today, and the previous and next methods move
     * it with no lower or upper bound, unlike the stats window.
     */
    private val selectedPlanDate = MutableStateFlow(currentDate.value)
    /**
     * Selected day for meal records, kept apart from the plan date so each screen holds its own
     * position.
     */
    private val selectedMealDate = MutableStateFlow(currentDate.value)
    /**
     * Anchor of the stats window. The select methods keep it on a Monday while the period is Week
     * and on the first of a month while it is Month. selectStatsPeriod resets it on every period
     * change, so the anchor takes the shape the new period expects.
     */
    private val selectedStatsWeekStart = MutableStateFlow(weekStartFor(currentDate.value))
    private val selectedStatsPeriod = MutableStateFlow(StatsPeriod.Week)
    /**
     * The default custom window is 30 days inclusive: today minus 29 days through today.
     */
    private val customStatsStart = MutableStateFlow(currentDate.value.minusDays(29))
    private val customStatsEnd = MutableStateFlow(currentDate.value)
    /**
     * Open folder in the question library, where null is the root. The folder list and bank list
     * below are re-queried whenever it changes.
     */
    internal val selectedQuestionFolderId = MutableStateFlow<Long?>(null)
    /**
     * Bank whose practice and wrong-answer questions are collected. Delete actions reset it to
     * null when they remove that bank.
     */
    internal val selectedQuestionBankId = MutableStateFlow<Long?>(null)
    /**
     * Outcome text of a question import. showQuestionImportError sets it,
     * clearQuestionImportMessage clears it, and it reaches the screen through quizParts.
     */
    internal val questionImportMessage = MutableStateFlow<String?>(null)
    /**
     * Result text of folder and bank management actions, cleared by clearQuestionLibraryMessage.
     */
    private val questionLibraryMessage = MutableStateFlow<String?>(null)
    /**
     * Parsed goal file waiting for confirmGoalTaskImport. It is set only after parsing and the
     * duplicate-name check both pass, and is cleared again once the import succeeds.
     */
    private val pendingGoalImport = MutableStateFlow<GoalTaskImportPayload?>(null)
    /**
     * Merge preview, holding the target goal and the parsed file, waiting for
     * confirmGoalTaskMerge.
     */
    private val pendingGoalFileMerge = MutableStateFlow<GoalFileMergePreview?>(null)
    /**
     * True while a goal file is being parsed or written. While it is set, both confirm methods
     * return early and both clear methods leave their pending value alone.
     */
    private val goalImportInProgress = MutableStateFlow(false)
    /**
     * A SharedFlow with no replay drops events emitted while nothing collects it. With collectors
     * attached, up to 16 undelivered events are buffered before emit suspends.
     */
    internal val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    /**
     * Assigned at the top of init, before any flow below reads it.
     */
    internal val repository: StudyRepository

    val uiState: StateFlow<StudyUiState>
    val planUiState: StateFlow<PlanUiState>
    val mealsUiState: StateFlow<MealsUiState>
    val goalsUiState: StateFlow<GoalsUiState>
    val statsUiState: StateFlow<StatsUiState>
    val questionBankUiState: StateFlow<QuestionBankUiState>

    init {
        val database = AppDatabase.getInstance(application)
        repository = StudyRepository.create(database)
        viewModelScope.launch {
            // The two emptiness reads and the seed write run inside one Room transaction.
            database.withTransaction {
                // No goals and no tasks means a fresh install.
                if (repository.observeGoals().first().isEmpty() && repository.observeAllTasks().first().isEmpty()) {
                    repository.seedSampleData(LocalDate.now())
                }
            }
        }
        // Check-in sync, the daily summary and the date roll-over run for the view model's life.
        viewModelScope.launch {
            runSafely("同步打卡任务") { studyPlannerSyncLoop(application, this@StudyPlannerViewModel) }
        }
        // Re-emits whenever any of the four inputs changes, including the custom bounds while the
        // period is Week or Month. selectedStatsRange turns them into the StatsRange used
        // downstream.
        val selectedStatsRange = combine(
            selectedStatsWeekStart,
            selectedStatsPeriod,
            customStatsStart,
            customStatsEnd
        ) { weekStart, period, customStart, customEnd ->
            selectedStatsRange(weekStart, period, customStart, customEnd)
        }

        // transformLatest drops the query for the previous range as soon as the range changes, so
        // stale results never arrive after newer ones.
        val basicMetrics = selectedStatsRange.transformLatest { statsRange ->
            collectStatsRange(this@StudyPlannerViewModel, statsRange)
        }
        val metricDetails = selectedStatsRange.transformLatest { statsRange ->
            collectMetricDetails(this@StudyPlannerViewModel, statsRange)
        }
        // Recomputed when either the set of study dates or currentDate changes, so the streak
        // follows a date roll-over even without new data.
        val currentStreak = combine(
            repository.observeStudyDates(),
            currentDate
        ) { studyDates, today ->
            currentStreak(studyDates, today)
        }
        // combine emits only after each of its three sources has emitted at least once. Until then
        // uiState keeps its initial empty StudyUiState.
        val metrics = combine(basicMetrics, metricDetails, currentStreak) { basic, details, streak ->
            combineMetrics(basic, details, streak)
        }

        // transformLatest cancels the collection for the previous plan date as soon as the user
        // steps to another day.
        val selectedPlanStudyMinutes = selectedPlanDate.transformLatest { date ->
            collectPlanDayMinutes(this@StudyPlannerViewModel, date)
        }

        // A (today, selected plan date) pair; taskState reads first as today and second as
        // selectedPlanDate.
        val dateState = combine(
            currentDate,
            selectedPlanDate
        ) { today, planDate ->
            dateState(today, planDate)
        }

        val statsAnchorState = combine(
            currentDate,
            selectedStatsWeekStart
        ) { today, statsWeek ->
            statsAnchorState(today, statsWeek)
        }

        // Bundles the anchor pair, the concrete range and the period into the StatsSelection that
        // taskState reads.
        val statsWeekState = combine(
            statsAnchorState,
            selectedStatsRange,
            selectedStatsPeriod
        ) { anchor, range, period ->
            statsWeekState(anchor, range, period)
        }

        // Plan tasks and per-date counts, restarted on each plan date change like the minutes
        // above.
        val planData = selectedPlanDate.transformLatest { date ->
            collectPlanData(this@StudyPlannerViewModel, date)
        }

        val goalState = combine(
            repository.observeGoals(),
            repository.observeGoalProgress()
        ) { goals, goalProgress ->
            goalState(goals, goalProgress)
        }

        // Builds the first StudyUiState of the chain from the dates, stats selection, goals, plan
        // data and all tasks. The next stage copies the check-in templates onto it.
        val taskState = combine(
            dateState,
            statsWeekState,
            goalState,
            planData,
            repository.observeAllTasks()
        ) { date, statsWeek, goal, planSchedule, allTasks ->
            taskState(date, statsWeek, goal, planSchedule, allTasks)
        }

        val taskAndCheckInState = combine(
            taskState,
            repository.observeCheckInTemplates()
        ) { tasks, checkInTemplates ->
            taskAndCheckInState(tasks, checkInTemplates)
        }

        // Meal records for the selected meal date; a date change cancels the previous collection.
        val selectedMealState = selectedMealDate.transformLatest { mealDate ->
            collectMealState(this@StudyPlannerViewModel, mealDate)
        }

        val baseState = combine(
            taskAndCheckInState,
            selectedMealState
        ) { tasks, mealData ->
            baseState(tasks, mealData)
        }

        // The practice and wrong-answer collectors both restart on every bank change, dropping the
        // previous bank's collection.
        val selectedPracticeQuestions = selectedQuestionBankId.transformLatest { bankId ->
            collectQuestionsForBank(this@StudyPlannerViewModel, bankId)
        }

        val selectedWrongQuestions = selectedQuestionBankId.transformLatest { bankId ->
            collectWrongQuestionsForBank(this@StudyPlannerViewModel, bankId)
        }

        // flatMapLatest switches to the repository query for the newly opened folder and cancels
        // the old one. A null id is passed through as the root.
        val currentQuestionFolders = selectedQuestionFolderId.flatMapLatest { folderId ->
            repository.observeQuestionBankFolders(folderId)
        }

        val currentFolderQuestionBanks = selectedQuestionFolderId.flatMapLatest { folderId ->
            repository.observeQuestionBankSummariesInFolder(folderId)
        }

        // kotlinx combine has typed overloads only up to five flows. Ten sources of mixed types
        // are handed over here as one array instead.
        val quizParts = QuizStateCombinedFlow(
            arrayOf(
                repository.observeQuestionBankSummaries(),
                currentFolderQuestionBanks,
                currentQuestionFolders,
                repository.observeAllQuestionBankFolders(),
                selectedQuestionFolderId,
                selectedQuestionBankId,
                selectedPracticeQuestions,
                selectedWrongQuestions,
                questionImportMessage,
                questionLibraryMessage
            )
        )

        val quizState = combine(
            baseState,
            quizParts
        ) { base, quiz ->
            combineQuizState(base, quiz)
        }

        // WhileSubscribed(5_000) keeps the whole chain running for five seconds after the last
        // collector leaves, so a shorter gap does not restart every query. Reading uiState.value
        // returns the latest combined value, or the empty StudyUiState before the first one.
        uiState = combine(
            quizState,
            metrics,
            selectedPlanStudyMinutes
        ) { state, stats, selectedPlanStudyMinutes ->
            mergePlanMinutes(state, stats, selectedPlanStudyMinutes)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = StudyUiState()
        )

        // distinctUntilChanged drops a projection equal to the previous one, so a change elsewhere
        // in uiState that leaves the plan fields equal emits nothing here.
        planUiState = uiState
            .map { it.toPlanUiState() }
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = PlanUiState()
            )

        mealsUiState = uiState
            .map { it.toMealsUiState() }
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = MealsUiState()
            )

        // The import preview, merge preview and busy flag live outside uiState. They are combined
        // in here directly, so changes to them reach the goals screen without a pass through the
        // main chain.
        goalsUiState = combine(
            uiState,
            pendingGoalImport,
            pendingGoalFileMerge,
            goalImportInProgress
        ) { state, importPayload, mergePreview, importInProgress ->
            mergeGoalsUiState(state, importPayload, mergePreview, importInProgress)
        }
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = GoalsUiState()
            )

        statsUiState = uiState
            .map { it.toStatsUiState() }
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = StatsUiState()
            )

        // Applies the same projection as the other screens, through the adapter class in place of
        // map.
        questionBankUiState = QuestionBankUiStateFlow(uiState)
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = QuestionBankUiState()
            )
    }

    /**
     * Errors are caught inside the launched coroutine, so one failing action does not cancel
     * viewModelScope. CancellationException is rethrown so that cancellation still propagates. Any
     * other throwable becomes a message naming the action.
     */
    private fun launchSafely(action: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                _events.emit(UiEvent.Message("${action}失败"))
            }
        }
    }

    /**
     * Steps one day back with no bound; selectNextPlanDate likewise moves past today without a
     * clamp.
     */
    fun selectPreviousPlanDate() {
        selectedPlanDate.value = selectedPlanDate.value.minusDays(1)
    }

    fun selectNextPlanDate() {
        selectedPlanDate.value = selectedPlanDate.value.plusDays(1)
    }

    fun selectPlanDate(date: LocalDate) {
        selectedPlanDate.value = date
    }

    /**
     * Uses currentDate, so the plan jumps to the same today that uiState reports.
     */
    fun selectTodayForPlan() {
        selectedPlanDate.value = currentDate.value
    }

    fun selectPreviousMealDate() {
        selectedMealDate.value = selectedMealDate.value.minusDays(1)
    }

    fun selectNextMealDate() {
        selectedMealDate.value = selectedMealDate.value.plusDays(1)
    }

    fun selectTodayForMeals() {
        selectedMealDate.value = currentDate.value
    }

    fun selectMealDate(date: LocalDate) {
        selectedMealDate.value = date
    }

    /**
     * Moves the window one period back, and nothing stops it going into the past. Month first goes
     * back a month, then snaps to day 1, so a mid-month anchor still lands on a month start.
     */
    fun selectPreviousStatsWeek() {
        when (selectedStatsPeriod.value) {
            StatsPeriod.Week -> selectedStatsWeekStart.value = selectedStatsWeekStart.value.minusWeeks(1)
            StatsPeriod.Month -> selectedStatsWeekStart.value = selectedStatsWeekStart.value.minusMonths(1).withDayOfMonth(1)
            StatsPeriod.Custom -> {
                // Example: custom start is today minus 29 and end is today. The length is 29 + 1 =
                // 30, so both bounds move back 30 days and the new window ends the day before the
                // old start. abs keeps the length positive even if start is after end.
                val length = kotlin.math.abs(ChronoUnit.DAYS.between(customStatsStart.value, customStatsEnd.value)) + 1
                customStatsStart.value = customStatsStart.value.minusDays(length)
                customStatsEnd.value = customStatsEnd.value.minusDays(length)
            }
        }
    }

    /**
     * Moves one period forward, but never past the period that contains currentDate.
     */
    fun selectNextStatsWeek() {
        if (selectedStatsPeriod.value == StatsPeriod.Month) {
            val nextMonth = selectedStatsWeekStart.value.plusMonths(1).withDayOfMonth(1)
            val currentMonth = currentDate.value.withDayOfMonth(1)
            // Example: the anchor is the first of last month. nextMonth then equals the current
            // month's first, and minOf keeps it; one more call would give next month, and minOf
            // pins it back.
            selectedStatsWeekStart.value = minOf(nextMonth, currentMonth)
            return
        }

        if (selectedStatsPeriod.value == StatsPeriod.Custom) {
            val length = kotlin.math.abs(ChronoUnit.DAYS.between(customStatsStart.value, customStatsEnd.value)) + 1
            val nextEnd = customStatsEnd.value.plusDays(length)
            // Example: length 30 and end at today minus 10 make nextEnd today plus 20, which is
            // after today. The shift becomes 10, so the window stops with its end on today. If end
            // is already today, the shift is 0 and nothing moves.
            val shift = if (nextEnd.isAfter(currentDate.value)) {
                ChronoUnit.DAYS.between(customStatsEnd.value, currentDate.value)
            } else {
                length
            }
            // coerceAtLeast(0) turns a negative shift, which occurs when end lies after
            // currentDate, into no move, so this method never shifts the window backwards.
            customStatsStart.value = customStatsStart.value.plusDays(shift.coerceAtLeast(0))
            customStatsEnd.value = customStatsEnd.value.plusDays(shift.coerceAtLeast(0))
            return
        }

        val currentWeekStart = weekStartFor(currentDate.value)
        val nextWeekStart = selectedStatsWeekStart.value.plusWeeks(1)
        // Week mode clamps in the same way: a step that would pass the Monday of today's week
        // lands on that Monday.
        selectedStatsWeekStart.value = if (nextWeekStart.isAfter(currentWeekStart)) {
            currentWeekStart
        } else {
            nextWeekStart
        }
    }

    /**
     * Resets only the value the current period reads. Week and Month rewrite the anchor, while
     * Custom restores the default 30-day window ending today.
     */
    fun selectCurrentStatsWeek() {
        when (selectedStatsPeriod.value) {
            StatsPeriod.Week -> selectedStatsWeekStart.value = weekStartFor(currentDate.value)
            StatsPeriod.Month -> selectedStatsWeekStart.value = currentDate.value.withDayOfMonth(1)
            StatsPeriod.Custom -> {
                customStatsEnd.value = currentDate.value
                customStatsStart.value = currentDate.value.minusDays(29)
            }
        }
    }

    /**
     * The anchor is reset right after the period changes, so the anchor is never left holding a
     * Monday while in Month mode, or the reverse.
     */
    fun selectStatsPeriod(period: StatsPeriod) {
        selectedStatsPeriod.value = period
        selectCurrentStatsWeek()
    }

    /**
     * The two dates may arrive in either order; the later one is clamped to currentDate.
     */
    fun selectCustomStatsRange(start: LocalDate, end: LocalDate) {
        customStatsStart.value = minOf(start, end)
        customStatsEnd.value = maxOf(start, end).coerceAtMost(currentDate.value)
    }

    /**
     * Seeds sample data relative to currentDate, unlike the fresh-install seed in init.
     */
    fun addSampleData() {
        launchSafely("添加示例数据") {
            repository.seedSampleData(currentDate.value)
        }
    }

    fun addGoal(name: String, description: String, deadline: LocalDate?, priority: Int, status: GoalStatus) {
        launchSafely("添加目标") { repository.addGoal(name, description, deadline, priority, status) }
    }

    /**
     * Both pending previews are cleared first, so at most one preview shows once parsing ends.
     * Parsing runs on Dispatchers.Default, off the main thread.
     */
    fun prepareGoalTaskImport(jsonText: String) {
        pendingGoalImport.value = null
        pendingGoalFileMerge.value = null
        goalImportInProgress.value = true
        viewModelScope.launch {
            try {
                runCatching {
                    val payload = withContext(Dispatchers.Default) {
                        prepareGoalTaskImportPayload(jsonText)
                    }
                    // Throwing inside runCatching sends a duplicate goal name to the same failure
                    // event as a parse error.
                    if (repository.hasGoalNamed(payload.goalName)) {
                        throw IllegalArgumentException(
                            "已存在同名目标“${payload.goalName}”，请修改文件中的 goal.name"
                        )
                    }
                    payload
                }.onSuccess { payload ->
                    pendingGoalImport.value = payload
                }.onFailure { error ->
                    _events.emit(UiEvent.Message("目标任务文件校验失败：${error.message ?: "格式不正确"}"))
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the busy flag cannot stay
                // set.
                goalImportInProgress.value = false
            }
        }
    }

    /**
     * The busy flag is checked and set before launching, on the calling thread, so a second tap
     * that arrives before the coroutine starts still returns early.
     */
    fun confirmGoalTaskImport() {
        val payload = pendingGoalImport.value ?: return
        if (goalImportInProgress.value) return
        goalImportInProgress.value = true
        viewModelScope.launch {
            try {
                runCatching {
                    // The pending payload is cleared only on success, so a failed import leaves it
                    // in place for another attempt. Reminders are scheduled only for the tasks
                    // that the repository returns.
                    repository.importGoalWithTasks(payload)
                }.onSuccess { result ->
                    pendingGoalImport.value = null
                    // A reminder that cannot be scheduled does not fail the import.
                    result.tasks.forEach { task ->
                        runCatching { StudyReminder.scheduleTask(getApplication(), task) }
                    }
                    _events.emit(UiEvent.Message("已导入“${payload.goalName}”，共 ${result.tasks.size} 个任务"))
                }.onFailure { error ->
                    _events.emit(UiEvent.Message("导入目标失败：${error.message ?: "未知错误"}"))
                }
            } finally {
                goalImportInProgress.value = false
            }
        }
    }

    /**
     * Does nothing while a parse or import is running, so the payload cannot vanish in the middle
     * of a write.
     */
    fun clearGoalTaskImport() {
        if (!goalImportInProgress.value) {
            pendingGoalImport.value = null
        }
    }

    /**
     * emit is a suspend call, so the error message is sent from a coroutine.
     */
    fun showGoalTaskImportError(message: String) {
        viewModelScope.launch {
            _events.emit(UiEvent.Message("目标任务文件读取失败：$message"))
        }
    }

    /**
     * Mirrors prepareGoalTaskImport, but captures the target goal with the parsed file in the
     * preview.
     */
    fun prepareGoalTaskMerge(targetGoal: GoalEntity, jsonText: String) {
        pendingGoalImport.value = null
        pendingGoalFileMerge.value = null
        goalImportInProgress.value = true
        viewModelScope.launch {
            try {
                // Only parsing can fail here. There is no duplicate-name check, because the file's
                // tasks go into an existing goal.
                val parsed = runCatching {
                    withContext(Dispatchers.Default) { prepareGoalTaskMergePayload(jsonText) }
                }
                parsed.onSuccess { payload ->
                    pendingGoalFileMerge.value = GoalFileMergePreview(targetGoal, payload)
                }
                parsed.exceptionOrNull()?.let { error ->
                    _events.emit(UiEvent.Message("合并文件校验失败：${error.message ?: "格式不正确"}"))
                }
            } finally {
                goalImportInProgress.value = false
            }
        }
    }

    /**
     * Uses the goal id stored in the preview, not a fresh lookup. mergedName is passed straight to
     * the repository.
     */
    fun confirmGoalTaskMerge(mergedName: String) {
        val preview = pendingGoalFileMerge.value ?: return
        if (goalImportInProgress.value) return
        goalImportInProgress.value = true
        viewModelScope.launch {
            try {
                runCatching {
                    repository.mergeGoalWithImport(preview.targetGoal.id, preview.payload, mergedName)
                }.onSuccess { result ->
                    pendingGoalFileMerge.value = null
                    // A reminder that cannot be scheduled does not stop the others
                    result.tasks.forEach { task ->
                        runCatching { StudyReminder.scheduleTask(getApplication(), task) }
                    }
                    _events.emit(UiEvent.Message("已合并文件中的 ${result.tasks.size} 个任务"))
                }.onFailure { error ->
                    _events.emit(UiEvent.Message("合并目标文件失败：${error.message ?: "未知错误"}"))
                }
            } finally {
                goalImportInProgress.value = false
            }
        }
    }

    fun clearGoalTaskMerge() {
        // Like clearGoalTaskImport, this is ignored while a parse or merge is running.
        if (!goalImportInProgress.value) pendingGoalFileMerge.value = null
    }

    fun showGoalTaskMergeError(message: String) {
        viewModelScope.launch {
            _events.emit(UiEvent.Message("合并文件读取失败：$message"))
        }
    }

    fun addTask(
        title: String,
        notes: String,
        parentTaskId: Long?,
        goalId: Long?,
        estimatedMinutes: Int,
        scheduledDate: LocalDate,
        deadline: LocalDate?,
        priority: Int,
        reminderAt: Long?,
        deadlineReminderAt: Long?
    ) = launchSafely("添加任务") {
        // The repository may return null; a reminder is scheduled only when a task comes back.
        val task = repository.addTask(title, notes, parentTaskId, goalId, estimatedMinutes, scheduledDate, deadline, priority, reminderAt, deadlineReminderAt)
        if (task != null) StudyReminder.scheduleTask(getApplication(), task)
    }

    fun updateTask(
        task: StudyTaskEntity,
        title: String,
        notes: String,
        parentTaskId: Long?,
        goalId: Long?,
        estimatedMinutes: Int,
        scheduledDate: LocalDate,
        deadline: LocalDate?,
        priority: Int,
        reminderAt: Long?,
        deadlineReminderAt: Long?
    ) = launchSafely("更新任务") {
        repository.updateTask(
            task = task,
            title = title,
            notes = notes,
            parentTaskId = parentTaskId,
            goalId = goalId,
            estimatedMinutes = estimatedMinutes,
            scheduledDate = scheduledDate,
            deadline = deadline,
            priority = priority,
            reminderAt = reminderAt,
            deadlineReminderAt = deadlineReminderAt
        )
        // The reminder is built from the caller's copy of the task with the new values filled in,
        // not from a fresh read, and the title is trimmed here.
        StudyReminder.scheduleTask(getApplication(), task.copy(
            title = title.trim(), scheduledDate = scheduledDate, deadline = deadline,
            reminderAt = reminderAt, deadlineReminderAt = deadlineReminderAt
        ))
    }

    /**
     * These four actions only call the repository and leave reminders untouched.
     */
    fun reorderTasks(tasks: List<StudyTaskEntity>) = launchSafely("调整任务顺序") { repository.reorderTasks(tasks) }
    fun duplicateTask(task: StudyTaskEntity) = launchSafely("复制任务") { repository.duplicateTask(task) }
    fun archiveTask(task: StudyTaskEntity) = launchSafely("归档任务") { repository.setTaskArchived(task, true) }
    fun unarchiveTask(task: StudyTaskEntity) = launchSafely("取消归档") { repository.setTaskArchived(task, false) }
    /**
     * Reminders are cancelled only after the repository call returns. If it throws, launchSafely
     * reports the error and the reminders stay in place.
     */
    fun completeTasks(tasks: List<StudyTaskEntity>) = launchSafely("批量完成任务") {
        repository.completeTasks(tasks)
        tasks.forEach { StudyReminder.cancelTask(getApplication(), it.id) }
    }

    /**
     * Example: a reminder at T moves to T + 86,400,000 ms, which is 24 hours later. A null date or
     * reminder stays null after the copy.
     */
    fun postponeTasks(tasks: List<StudyTaskEntity>) = launchSafely("批量推迟任务") {
        repository.postponeTasks(tasks)
        tasks.forEach { task ->
            val newDate = task.scheduledDate?.plusDays(1)
            // Shift the reminder by one day in milliseconds
            val newReminder = task.reminderAt?.plus(86_400_000L)
            StudyReminder.scheduleTask(getApplication(), task.copy(scheduledDate = newDate, reminderAt = newReminder))
        }
    }

    fun archiveTasks(tasks: List<StudyTaskEntity>) = launchSafely("批量归档任务") { repository.archiveTasks(tasks) }
    fun deleteTask(task: StudyTaskEntity) = launchSafely("删除任务") {
        repository.deleteTask(task)
        StudyReminder.cancelTask(getApplication(), task.id)
    }
    /**
     * Without a measured time, the estimated minutes are recorded as the actual minutes.
     */
    fun completeTask(task: StudyTaskEntity) { completeTask(task, task.estimatedMinutes) }
    fun completeTask(task: StudyTaskEntity, actualMinutes: Int) = launchSafely("完成任务") {
        repository.completeTask(task, actualMinutes)
        StudyReminder.cancelTask(getApplication(), task.id)
    }

    /**
     * Saves the session only; the task's reminder is not touched.
     */
    fun recordFocusSession(task: StudyTaskEntity, actualMinutes: Int) {
        launchSafely("保存专注记录") {
            repository.recordFocusSession(task, actualMinutes)
        }
    }

    /**
     * Single-task version of postponeTasks, with the same one-day shift of the date and the
     * reminder.
     */
    fun postponeTask(task: StudyTaskEntity) {
        launchSafely("推迟任务") {
            repository.postponeTask(task)
            val newTime = task.reminderAt?.let { it + 86_400_000L }
            val newDate = task.scheduledDate?.plusDays(1)
            StudyReminder.scheduleTask(
                getApplication(),
                task.copy(reminderAt = newTime, scheduledDate = newDate)
            )
        }
    }

    /**
     * The reminder is rescheduled from a copy marked Pending, matching the status the restore
     * gives the task.
     */
    fun restoreTask(task: StudyTaskEntity) {
        launchSafely("恢复任务") {
            repository.restoreTask(task.id)
            StudyReminder.scheduleTask(
                getApplication(),
                task.copy(status = TaskStatus.Pending)
            )
        }
    }

    fun updateGoal(
        goal: GoalEntity,
        name: String,
        description: String,
        deadline: LocalDate?,
        priority: Int,
        status: GoalStatus
    ) {
        launchSafely("更新目标") {
            repository.updateGoal(goal, name, description, deadline, priority, status)
        }
    }

    fun deleteGoal(goal: GoalEntity, deleteTasks: Boolean) {
        launchSafely("删除目标") {
            // The repository reports which task ids it deleted; with deleteTasks false, the list
            // it returns is used as is.
            val deletedTaskIds = repository.deleteGoal(goal.id, deleteTasks)
            deletedTaskIds.forEach { StudyReminder.cancelTask(getApplication(), it) }
            // The running pomodoro is stopped only if its task was among those deleted. A null or
            // unrelated timer task id leaves it running.
            val activeTimerTaskId = FocusTimerStore.read(getApplication(), false)?.taskId
            if (activeTimerTaskId in deletedTaskIds) PomodoroAlarm.stop(getApplication())
        }
    }

    fun deleteUnfinishedTasksForGoal(goal: GoalEntity) {
        launchSafely("删除目标内未完成任务") {
            // Same cleanup as deleteGoal, followed by a message with the count of deleted tasks.
            val deletedTaskIds = repository.deleteUnfinishedTasksForGoal(goal.id)
            deletedTaskIds.forEach { StudyReminder.cancelTask(getApplication(), it) }
            val activeTimerTaskId = FocusTimerStore.read(getApplication(), false)?.taskId
            if (activeTimerTaskId in deletedTaskIds) PomodoroAlarm.stop(getApplication())
            _events.emit(UiEvent.Message("已删除“${goal.name}”中的 ${deletedTaskIds.size} 个未完成任务"))
        }
    }

    fun mergeGoals(targetGoal: GoalEntity, sourceGoal: GoalEntity, mergedName: String) {
        launchSafely("合并目标") {
            // The repository returns how many tasks it moved, and that count goes into the
            // confirmation message.
            val movedTaskCount = repository.mergeGoals(targetGoal.id, sourceGoal.id, mergedName)
            _events.emit(UiEvent.Message("目标已合并，并入 $movedTaskCount 个任务"))
        }
    }

    /**
     * The new folder goes into the folder that is currently open. Success and failure both report
     * through questionLibraryMessage, not events.
     */
    fun createQuestionBankFolder(name: String) {
        viewModelScope.launch {
            repository.createQuestionBankFolder(selectedQuestionFolderId.value, name)
                .onSuccess { questionLibraryMessage.value = "已新建文件夹“${name.trim()}”" }
                .onFailure { questionLibraryMessage.value = it.message ?: "新建文件夹失败" }
        }
    }

    fun renameQuestionBankFolder(folderId: Long, name: String) {
        viewModelScope.launch {
            repository.renameQuestionBankFolder(folderId, name)
                .onSuccess { questionLibraryMessage.value = "已重命名文件夹" }
                .onFailure { questionLibraryMessage.value = it.message ?: "重命名文件夹失败" }
        }
    }

    fun deleteQuestionBankFolder(folderId: Long) {
        viewModelScope.launch {
            // The breadcrumb is read before the delete, while it still lists the open folder's
            // ancestors.
            val currentPath = uiState.value.questionFolderPath
            val result = repository.deleteQuestionBankFolder(folderId)
            if (selectedQuestionBankId.value in result.deletedBankIds) selectedQuestionBankId.value = null
            // Example: with the path root, A, B and folder B open, deleting A matches A in the
            // path. The view then returns to the root, because neither A nor B exists any more.
            val removedCurrentPath = result.deletedFolderIds.any { deletedId ->
                selectedQuestionFolderId.value == deletedId || deletedId in currentPath.map { it.id }
            }
            if (removedCurrentPath) selectedQuestionFolderId.value = null
            questionLibraryMessage.value = "已删除文件夹及其中题库"
        }
    }


    fun moveQuestionBankFolder(folderId: Long, parentFolderId: Long?) {
        viewModelScope.launch {
            repository.moveQuestionBankFolder(folderId, parentFolderId)
                .onSuccess { questionLibraryMessage.value = "已移动文件夹" }
                .onFailure { questionLibraryMessage.value = it.message ?: "移动文件夹失败" }
        }
    }

    /**
     * An empty selection returns before any coroutine is launched.
     */
    fun moveQuestionLibraryItems(bankIds: Set<Long>, folderIds: Set<Long>, folderId: Long?) {
        if (bankIds.isEmpty() && folderIds.isEmpty()) return
        viewModelScope.launch {
            repository.moveQuestionLibraryItems(bankIds, folderIds, folderId)
                .onSuccess { questionLibraryMessage.value = "已移动所选项目" }
                .onFailure { questionLibraryMessage.value = it.message ?: "移动所选项目失败" }
        }
    }

    /**
     * Uses the same selection and breadcrumb reset rules as deleteQuestionBankFolder, applied to a
     * mixed selection.
     */
    fun deleteQuestionLibraryItems(bankIds: Set<Long>, folderIds: Set<Long>) {
        if (bankIds.isEmpty() && folderIds.isEmpty()) return
        viewModelScope.launch {
            val currentPath = uiState.value.questionFolderPath
            val result = repository.deleteQuestionLibraryItems(bankIds, folderIds)
            if (selectedQuestionBankId.value in result.deletedBankIds) selectedQuestionBankId.value = null
            val removedCurrentPath = result.deletedFolderIds.any { deletedId ->
                selectedQuestionFolderId.value == deletedId || deletedId in currentPath.map { it.id }
            }
            if (removedCurrentPath) selectedQuestionFolderId.value = null
            questionLibraryMessage.value = "已删除所选项目"
        }
    }

    /**
     * Only the ids in list order are sent, so the repository receives the new order by position.
     */
    fun reorderQuestionBankFolders(folders: List<QuestionBankFolderEntity>) {
        viewModelScope.launch { repository.reorderQuestionBankFolders(folders.map { it.id }) }
    }

    fun reorderQuestionBanks(banks: List<QuestionBankSummary>) {
        viewModelScope.launch { repository.reorderQuestionBanks(banks.map { it.id }) }
    }

    fun renameQuestionBank(bankId: Long, name: String) {
        viewModelScope.launch {
            repository.renameQuestionBank(bankId, name)
                .onSuccess { questionLibraryMessage.value = "已重命名题库" }
                .onFailure { questionLibraryMessage.value = it.message ?: "重命名题库失败" }
        }
    }

    /**
     * This repository call returns no Result. The message is set whenever the call returns without
     * throwing.
     */
    fun moveQuestionBank(bankId: Long, folderId: Long?) {
        viewModelScope.launch {
            repository.moveQuestionBank(bankId, folderId)
            questionLibraryMessage.value = "已移动题库"
        }
    }

    fun importQuestionBankFromJson(jsonText: String) {
        // The bank goes into the open folder; the outcome is shown as questionImportMessage.
        viewModelScope.launch { runQuestionBankImport(jsonText) }
    }

    fun submitQuestionAnswer(question: QuestionWithProgress, selectedAnswers: Set<Int>) {
        // A malformed answersJson throws here, on the calling thread, before anything is recorded.
        val correctAnswers = decodeAnswerIndexes(question.answersJson).toSet()
        // Only an exact set match counts. Example: correct [0, 2] accepts {2, 0} but rejects {0}
        // and {0, 1, 2}. Duplicate indexes in the JSON collapse in toSet.
        val isCorrect = selectedAnswers == correctAnswers
        viewModelScope.launch { repository.recordQuestionAnswer(question.id, isCorrect) }
    }

    fun markQuestionMastered(question: QuestionWithProgress) {
        viewModelScope.launch { repository.markQuestionMastered(question.id) }
    }

    fun toggleQuestionFavorite(question: QuestionWithProgress) {
        launchSafely("更新收藏") { repository.toggleQuestionFavorite(question.id) }
    }

    fun resetQuestionBankProgress(bankId: Long) {
        launchSafely("重置题库进度") { repository.resetQuestionBankProgress(bankId) }
    }

    /**
     * The bank selection is cleared only after the delete call has returned.
     */
    fun deleteQuestionBank(bankId: Long) {
        viewModelScope.launch {
            repository.deleteQuestionBank(bankId)
            if (selectedQuestionBankId.value == bankId) {
                selectedQuestionBankId.value = null
            }
            questionLibraryMessage.value = "已删除题库"
        }
    }

    fun selectQuestionBank(bankId: Long?) {
        selectedQuestionBankId.value = bankId
    }

    fun enterQuestionFolder(folderId: Long) {
        selectedQuestionFolderId.value = folderId
    }

    /** A null id goes back to the library root. */
    fun goToQuestionFolder(folderId: Long?) {
        selectedQuestionFolderId.value = folderId
    }

    /**
     * At the root there is no parent to move to, so the call returns without launching.
     */
    fun goUpQuestionFolder() {
        val folderId = selectedQuestionFolderId.value ?: return
        viewModelScope.launch {
            // A folder that no longer exists leads back to the root.
            selectedQuestionFolderId.value = repository.getQuestionBankFolder(folderId)?.parentFolderId
        }
    }

    fun clearQuestionImportMessage() {
        questionImportMessage.value = null
    }

    fun clearQuestionLibraryMessage() {
        questionLibraryMessage.value = null
    }

    /**
     * Sets the import message directly, with no repository call, for errors raised before parsing
     * starts.
     */
    fun showQuestionImportError(message: String) {
        questionImportMessage.value = "导入失败：$message"
    }

    fun addMealEntry(
        note: String,
        imageUri: String?,
        entryDate: LocalDate,
        mealType: MealType,
        eatenAt: String
    ) = launchSafely("添加饮食记录") {
        // The picked image is copied into app storage, so the record outlives the picker's grant.
        val storedUri = withContext(Dispatchers.IO) { persistMealImage(imageUri) }
        repository.addMealEntry(note, storedUri, entryDate, mealType, eatenAt)
    }

    fun updateMealEntry(
        entry: MealEntryEntity,
        note: String,
        imageUri: String?,
        mealType: MealType,
        eatenAt: String
    ) = launchSafely("更新饮食记录") {
        // The image is persisted again on every update, in the same way as addMealEntry.
        val storedUri = withContext(Dispatchers.IO) { persistMealImage(imageUri) }
        repository.updateMealEntry(entry, note, storedUri, mealType, eatenAt)
    }

    fun deleteMealEntry(entry: MealEntryEntity) = launchSafely("删除饮食记录") {
        repository.deleteMealEntry(entry.id)
    }

    fun addCheckInTemplate(
        title: String,
        goalId: Long?,
        estimatedMinutes: Int,
        priority: Int,
        startDate: LocalDate,
        endDate: LocalDate?,
        recurrenceType: RecurrenceType,
        weekdaysCsv: String,
        intervalDays: Int
    ) = launchSafely("添加打卡任务") {
        repository.addCheckInTemplate(
            title, goalId, estimatedMinutes, priority, startDate, endDate, recurrenceType, weekdaysCsv, intervalDays
        )
    }

    /**
     * This call passes no start date; only addCheckInTemplate takes one.
     */
    fun updateCheckInTemplate(
        template: CheckInTaskTemplateEntity,
        title: String,
        goalId: Long?,
        estimatedMinutes: Int,
        priority: Int,
        endDate: LocalDate?,
        recurrenceType: RecurrenceType,
        weekdaysCsv: String,
        intervalDays: Int
    ) = launchSafely("更新打卡任务") {
        repository.updateCheckInTemplate(
            template, title, goalId, estimatedMinutes, priority, endDate, recurrenceType, weekdaysCsv, intervalDays
        )
    }

    /**
     * Only the template id is sent to the repository.
     */
    fun stopCheckInTemplate(template: CheckInTaskTemplateEntity) = launchSafely("停止打卡任务") {
        repository.stopCheckInTemplate(template.id)
    }
}

/**
 * Copies the plan screen's fields out of the full state. toMealsUiState, toStatsUiState and
 * toQuestionBankUiState below do the same for their screens.
 */
fun StudyUiState.toPlanUiState(): PlanUiState = PlanUiState(
    today = today,
    selectedPlanDate = selectedPlanDate,
    goals = goals,
    planTasks = planTasks,
    planTaskCountsByDate = planTaskCountsByDate,
    selectedPlanStudyMinutes = selectedPlanStudyMinutes,
)

fun StudyUiState.toMealsUiState(): MealsUiState = MealsUiState(
    today = today,
    selectedMealDate = selectedMealDate,
    mealEntries = mealEntries,
    mealCountsByDate = mealCountsByDate,
)

/**
 * Groups tasks by goal id and drops tasks with no goal. requireNotNull cannot fail here, because
 * the filter runs first.
 */
fun StudyUiState.toGoalsUiState(): GoalsUiState = GoalsUiState(
    goalProgress = goalProgress,
    tasksByGoalId = allTasks
        .filter { it.goalId != null }
        .groupBy { requireNotNull(it.goalId) },
)

fun StudyUiState.toStatsUiState(): StatsUiState = StatsUiState(
    allTasks = allTasks,
    checkInTemplates = checkInTemplates,
    selectedStatsWeekStart = selectedStatsWeekStart,
    selectedStatsRangeStart = selectedStatsRangeStart,
    selectedStatsRangeEnd = selectedStatsRangeEnd,
    statsPeriod = statsPeriod,
    currentWeekStart = currentWeekStart,
    weeklyMinutes = weeklyMinutes,
    completedThisWeek = completedThisWeek,
    scheduledThisWeek = scheduledThisWeek,
    postponedThisWeek = postponedThisWeek,
    estimatedThisWeek = estimatedThisWeek,
    currentStreakDays = currentStreakDays,
    dailyMinutes = dailyMinutes,
    goalMinutes = goalMinutes,
)

fun StudyUiState.toQuestionBankUiState(): QuestionBankUiState = QuestionBankUiState(
    questionBanks = questionBanks,
    currentFolderQuestionBanks = currentFolderQuestionBanks,
    questionBankFolders = questionBankFolders,
    allQuestionBankFolders = allQuestionBankFolders,
    questionFolderPath = questionFolderPath,
    selectedQuestionFolderId = selectedQuestionFolderId,
    selectedQuestionBankId = selectedQuestionBankId,
    practiceQuestions = practiceQuestions,
    wrongBookQuestions = wrongBookQuestions,
    questionImportMessage = questionImportMessage,
    questionLibraryMessage = questionLibraryMessage,
)

/**
 * Walks from the selected folder up through the parent ids, then returns the folders root-first.
 * Example: C has parent B, B has parent A, and A has a null parent. Selecting C collects [C, B, A]
 * and returns [A, B, C]. A null selection gives an empty list.
 */
fun buildQuestionFolderPath(
    folders: List<QuestionBankFolderEntity>,
    selectedFolderId: Long?,
): List<QuestionBankFolderEntity> {
    val foldersById = folders.associateBy { it.id }
    val path = mutableListOf<QuestionBankFolderEntity>()
    // Stops on cycles in the parent chain
    val visited = mutableSetOf<Long>()
    var currentId = selectedFolderId
    while (currentId != null && visited.add(currentId)) {
        // An id missing from folders ends the walk, so the path starts at the highest ancestor
        // that was found.
        val folder = foldersById[currentId] ?: break
        path += folder
        currentId = folder.parentFolderId
    }
    // asReversed returns a reversed view over the list, not a copy.
    return path.asReversed()
}

/**
 * Monday on or before the date. A Monday maps to itself, and a Sunday goes back six days.
 */
internal fun weekStartFor(date: LocalDate): LocalDate = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/**
 * Counts consecutive study days backwards from today.
 */
fun calculateCurrentStreak(
    studyDates: Set<LocalDate>,
    today: LocalDate,
): Int {
    // A day without study yet does not break the streak. Example: study on the two previous days
    // but not today gives 2. Study today and yesterday but not the day before also gives 2. No
    // study today or yesterday gives 0.
    var cursor = if (studyDates.contains(today)) today else today.minusDays(1)
    var streak = 0
    while (studyDates.contains(cursor)) {
        streak += 1
        cursor = cursor.minusDays(1)
    }
    return streak
}

/**
 * JSONArray throws JSONException for malformed text or a missing index, and the exception reaches
 * the caller.
 */
fun decodeQuestionOptions(optionsJson: String): List<String> {
    val array = JSONArray(optionsJson)
    return List(array.length()) { index -> array.getString(index) }
}

/**
 * getInt throws JSONException for an entry that cannot be read as an int.
 */
fun decodeAnswerIndexes(answersJson: String): List<Int> {
    val array = JSONArray(answersJson)
    return List(array.length()) { index -> array.getInt(index) }
}
