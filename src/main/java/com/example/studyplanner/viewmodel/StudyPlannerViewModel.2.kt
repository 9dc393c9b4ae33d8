package com.example.studyplanner.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.example.studyplanner.data.importer.GoalTaskImportPayload
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.repository.StudyRepository
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class StudyPlannerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Today is read once, when the view model is created. Every "today" default and clamp below
     * uses this value.
     */
    private val currentDate = MutableStateFlow(LocalDate.now())
    private val selectedPlanDate = MutableStateFlow(currentDate.value)
    private val selectedMealDate = MutableStateFlow(currentDate.value)
    private val selectedStatsWeekStart = MutableStateFlow(weekStartFor(currentDate.value))
    private val selectedStatsPeriod = MutableStateFlow(StatsPeriod.Week)
    private val customStatsStart = MutableStateFlow(currentDate.value.minusDays(29))
    private val customStatsEnd = MutableStateFlow(currentDate.value)
    private val selectedQuestionFolderId = MutableStateFlow<Long?>(null)
    private val selectedQuestionBankId = MutableStateFlow<Long?>(null)
    private val questionImportMessage = MutableStateFlow<String?>(null)
    private val questionLibraryMessage = MutableStateFlow<String?>(null)
    private val pendingGoalImport = MutableStateFlow<GoalTaskImportPayload?>(null)
    private val pendingGoalFileMerge = MutableStateFlow<GoalFileMergePreview?>(null)
    private val goalImportInProgress = MutableStateFlow(false)
    /**
     * extraBufferCapacity lets emit return without suspending while up to 16 events wait for a
     * slow collector. With no collector and no replay, emitted events are dropped.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    private val repository: StudyRepository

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
            // The emptiness check and the seeding run in one transaction, so two overlapping
            // launches cannot both see an empty database and seed it twice.
            database.withTransaction {
                if (repository.isDatabaseEmpty()) {
                    repository.seedSampleData(LocalDate.now())
                }
            }
        }
        // In Month mode selectedStatsWeekStart holds a first-of-month date, not a week start.
        // Month end is the first of the month plus one month minus one day, so a 30-day month ends
        // on the 30th and February on the 28th or 29th. Custom takes min and max, so reversed ends
        // still give an ordered range.
        val selectedStatsRange = combine(
            selectedStatsWeekStart,
            selectedStatsPeriod,
            customStatsStart,
            customStatsEnd
        ) { weekStart, period, customStart, customEnd ->
            StatsRange(
                startDate = when (period) {
                    StatsPeriod.Week -> weekStart
                    StatsPeriod.Month -> weekStart.withDayOfMonth(1)
                    StatsPeriod.Custom -> minOf(customStart, customEnd)
                },
                endDate = when (period) {
                    StatsPeriod.Week -> weekStart.plusDays(6)
                    StatsPeriod.Month -> weekStart.withDayOfMonth(1).plusMonths(1).minusDays(1)
                    StatsPeriod.Custom -> maxOf(customStart, customEnd)
                }
            )
        }

        // flatMapLatest drops the query for the previous range as soon as the range changes, so
        // stale results never arrive after newer ones.
        val basicMetrics = selectedStatsRange.flatMapLatest { statsRange ->
            repository.observeLearningMetrics(statsRange.startDate, statsRange.endDate)
        }
        val metricDetails = selectedStatsRange.flatMapLatest { statsRange ->
            repository.observeLearningMetricDetails(statsRange.startDate, statsRange.endDate)
        }
        val currentStreak = combine(
            repository.observeStudyDates(),
            currentDate
        ) { studyDates, today ->
            calculateStudyStreak(studyDates, today)
        }
        val metrics = combine(basicMetrics, metricDetails, currentStreak) { basic, details, streak ->
            basic.copy(
                currentStreakDays = streak,
                tagStudyMinutes = details.tagStudyMinutes,
                dailyStudyMinutes = details.dailyStudyMinutes,
                dailyQuestionStats = details.dailyQuestionStats,
                questionBankStats = details.questionBankStats
            )
        }

        val selectedPlanStudyMinutes = selectedPlanDate.flatMapLatest { date ->
            repository.observeStudyMinutesForDate(date)
        }

        val dateState = combine(
            currentDate,
            selectedPlanDate
        ) { today, planDate ->
            DateState(currentDate = today, selectedPlanDate = planDate)
        }

        val statsAnchorState = combine(
            currentDate,
            selectedStatsWeekStart
        ) { today, statsWeek ->
            StatsAnchorState(currentDate = today, selectedStatsWeekStart = statsWeek)
        }

        val statsWeekState = combine(
            statsAnchorState,
            selectedStatsRange,
            selectedStatsPeriod
        ) { anchor, range, period ->
            anchor.copy(selectedStatsRange = range, selectedStatsPeriod = period)
        }

        // Day bounds come from the next day's local start of day, not start plus 24 hours. This
        // keeps days with a daylight-saving shift, which last 23 or 25 hours, correct.
        val planData = selectedPlanDate.flatMapLatest { date ->
            val startMillis = date.atStartOfDay(LOCAL_ZONE).toInstant().toEpochMilli()
            val endMillis = date.plusDays(1).atStartOfDay(LOCAL_ZONE).toInstant().toEpochMilli()
            combine(
                repository.observeTasks(startMillis, endMillis),
                repository.observeTimeline(startMillis, endMillis)
            ) { tasks, timeline ->
                PlanScheduleState(
                    tasks = tasks.sortedWith(compareBy<StudyTask> { normalizedTaskStart(it, date) }.thenBy { it.dueTimeMillis }),
                    timeline = timeline.sortedBy { normalizedTaskStart(it, date) }
                )
            }
        }

        val goalState = combine(
            repository.observeGoals(),
            repository.observeGoalProgress()
        ) { goals, goalProgress ->
            GoalState(goals = goals, goalProgress = goalProgress)
        }

        // Five flows is the largest typed combine overload. That is why the state is built in
        // nested stages instead of one call.
        val taskState = combine(
            dateState,
            statsWeekState,
            goalState,
            planData,
            repository.observeAllTasks()
        ) { date, statsWeek, goal, planSchedule, allTasks ->
            TaskState(
                date = date,
                statsWeek = statsWeek,
                goal = goal,
                planSchedule = planSchedule,
                allTasks = allTasks.sortedWith(compareBy<StudyTask> { it.status == TaskStatus.Completed }.thenBy { it.dueTimeMillis })
            )
        }

        val taskAndCheckInState = combine(
            taskState,
            repository.observeCheckInTemplates()
        ) { tasks, checkInTemplates ->
            TaskAndCheckInState(
                date = tasks.date,
                statsWeek = tasks.statsWeek,
                goal = tasks.goal,
                planSchedule = tasks.planSchedule,
                allTasks = tasks.allTasks,
                checkInTemplates = checkInTemplates
            )
        }

        val selectedMealState = selectedMealDate.flatMapLatest { mealDate ->
            repository.observeMealData(mealDate)
        }

        val baseState = combine(
            taskAndCheckInState,
            selectedMealState
        ) { tasks, mealData ->
            BaseStudyUiState(
                date = tasks.date,
                statsWeek = tasks.statsWeek,
                goal = tasks.goal,
                planSchedule = tasks.planSchedule,
                allTasks = tasks.allTasks,
                checkInTemplates = tasks.checkInTemplates,
                selectedMealDate = mealData.selectedDate,
                todayMeals = mealData.todayMeals,
                monthlyMealRecordDates = mealData.monthlyMealRecordDates
            )
        }

        // With no bank selected, both question lists are empty and no query runs.
        val selectedPracticeQuestions = selectedQuestionBankId.flatMapLatest { bankId ->
            bankId?.let { repository.observePracticeQuestions(it) } ?: flowOf(emptyList())
        }

        val selectedWrongQuestions = selectedQuestionBankId.flatMapLatest { bankId ->
            bankId?.let { repository.observeWrongQuestions(it) } ?: flowOf(emptyList())
        }

        val currentQuestionFolders = selectedQuestionFolderId.flatMapLatest { folderId ->
            repository.observeQuestionBankFolders(folderId)
        }

        val currentFolderQuestionBanks = selectedQuestionFolderId.flatMapLatest { folderId ->
            repository.observeQuestionBanks(folderId)
        }

        // This combine has ten sources, more than any typed overload takes, so it receives an
        // array. Each values[i] cast depends on the argument order above. Reordering a source
        // without changing its index breaks the cast at runtime.
        val quizParts = combine(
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
        ) { values ->
            QuizPartsState(
                questionBanks = values[0] as List<QuestionBankSummary>,
                currentFolderQuestionBanks = values[1] as List<QuestionBankSummary>,
                currentQuestionFolders = values[2] as List<QuestionBankFolder>,
                allQuestionFolders = values[3] as List<QuestionBankFolder>,
                selectedQuestionFolderId = values[4] as Long?,
                selectedQuestionBankId = values[5] as Long?,
                selectedQuestions = values[6] as List<StudyQuestion>,
                selectedWrongQuestions = values[7] as List<WrongQuestion>,
                importMessage = values[8] as String?,
                libraryMessage = values[9] as String?
            )
        }

        val quizState = combine(
            baseState,
            quizParts
        ) { base, quiz ->
            base.copy(
                questionBanks = quiz.questionBanks,
                questionFolders = quiz.currentQuestionFolders,
                allQuestionFolders = quiz.allQuestionFolders,
                currentQuestionFolderId = quiz.selectedQuestionFolderId,
                currentQuestionFolderBanks = quiz.currentFolderQuestionBanks,
                selectedQuestionBankId = quiz.selectedQuestionBankId,
                selectedQuestions = quiz.selectedQuestions,
                selectedWrongQuestions = quiz.selectedWrongQuestions,
                questionImportMessage = quiz.importMessage,
                questionLibraryMessage = quiz.libraryMessage
            )
        }

        uiState = combine(
            quizState,
            metrics,
            selectedPlanStudyMinutes
        ) { state, stats, selectedPlanStudyMinutes ->
            state.copy(selectedPlanStudyMinutes = selectedPlanStudyMinutes)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = StudyUiState()
        )

        // Each screen state is mapped from uiState and emits only when its own slice changes.
        // Updates to unrelated parts of uiState do not reach this screen.
        planUiState = uiState
            .planMapped()
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = PlanUiState()
            )

        mealsUiState = uiState
            .mealsMapped()
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = MealsUiState()
            )

        // The goal-import flows are combined here rather than into uiState. Import progress
        // therefore only reaches the goals screen.
        goalsUiState = combine(
            uiState,
            pendingGoalImport,
            pendingGoalFileMerge,
            goalImportInProgress
        ) { state, importPayload, mergePreview, importInProgress ->
            state.goalsMapped(importPayload, mergePreview, importInProgress)
        }
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = GoalsUiState()
            )

        statsUiState = uiState
            .statsMapped()
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = StatsUiState()
            )

        questionBankUiState = uiState
            .questionBankMapped()
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = QuestionBankUiState()
            )
    }

    /**
     * CancellationException is rethrown so that clearing viewModelScope stops the coroutine
     * instead of showing a failure message. Any other throwable becomes a message made of the
     * action name followed by 失败.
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

    fun selectPreviousPlanDate() {
        selectedPlanDate.value = selectedPlanDate.value.minusDays(1)
    }

    fun selectNextPlanDate() {
        selectedPlanDate.value = selectedPlanDate.value.plusDays(1)
    }

    fun selectPlanDate(date: LocalDate) {
        selectedPlanDate.value = date
    }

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
     * Month steps back one month and snaps to day 1. Custom steps back by its inclusive length, so
     * a 30-day window moves exactly 30 days. abs keeps the length positive if the ends are
     * reversed.
     */
    fun selectPreviousStatsWeek() {
        when (selectedStatsPeriod.value) {
            StatsPeriod.Week -> selectedStatsWeekStart.value = selectedStatsWeekStart.value.minusWeeks(1)
            StatsPeriod.Month -> selectedStatsWeekStart.value = selectedStatsWeekStart.value.minusMonths(1).withDayOfMonth(1)
            StatsPeriod.Custom -> {
                val length = kotlin.math.abs(ChronoUnit.DAYS.between(customStatsStart.value, customStatsEnd.value)) + 1
                customStatsStart.value = customStatsStart.value.minusDays(length)
                customStatsEnd.value = customStatsEnd.value.minusDays(length)
            }
        }
    }

    /**
     * Paging forward never passes the current period. Month is clamped to the current month's
     * first day. Custom moves by its length, but only as far as today. A 30-day range ending 10
     * days ago shifts 10 days. coerceAtLeast(0) keeps a range that already ends after today from
     * moving backwards.
     */
    fun selectNextStatsWeek() {
        if (selectedStatsPeriod.value == StatsPeriod.Month) {
            val nextMonth = selectedStatsWeekStart.value.plusMonths(1).withDayOfMonth(1)
            val currentMonth = currentDate.value.withDayOfMonth(1)
            selectedStatsWeekStart.value = minOf(nextMonth, currentMonth)
            return
        }

        if (selectedStatsPeriod.value == StatsPeriod.Custom) {
            val length = kotlin.math.abs(ChronoUnit.DAYS.between(customStatsStart.value, customStatsEnd.value)) + 1
            val nextEnd = customStatsEnd.value.plusDays(length)
            val shift = if (nextEnd.isAfter(currentDate.value)) {
                ChronoUnit.DAYS.between(customStatsEnd.value, currentDate.value)
            } else {
                length
            }
            customStatsStart.value = customStatsStart.value.plusDays(shift.coerceAtLeast(0))
            customStatsEnd.value = customStatsEnd.value.plusDays(shift.coerceAtLeast(0))
            return
        }

        // Week paging stops at the week containing today.
        val currentWeekStart = weekStartFor(currentDate.value)
        val nextWeekStart = selectedStatsWeekStart.value.plusWeeks(1)
        selectedStatsWeekStart.value = if (nextWeekStart.isAfter(currentWeekStart)) {
            currentWeekStart
        } else {
            nextWeekStart
        }
    }

    /**
     * Custom resets to the last 30 days inclusive: today minus 29 through today. This matches the
     * initial custom range.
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
     * Changing the period resets the anchor. Week and Month expect different anchor dates, a week
     * start and a month's first day, and an old anchor would be read in the wrong sense.
     */
    fun selectStatsPeriod(period: StatsPeriod) {
        selectedStatsPeriod.value = period
        selectCurrentStatsWeek()
    }

    /**
     * Only the end is capped at today. If both inputs lie after today, the start can end up after
     * the end. The range combine then orders them with min and max.
     */
    fun selectCustomStatsRange(start: LocalDate, end: LocalDate) {
        customStatsStart.value = minOf(start, end)
        customStatsEnd.value = maxOf(start, end).coerceAtMost(currentDate.value)
    }

    fun addSampleData() {
        launchSafely("添加示例数据") {
            // This seeds whatever data already exists, unlike the startup path, which seeds only
            // an empty database.
            repository.seedSampleData(currentDate.value)
        }
    }
}
