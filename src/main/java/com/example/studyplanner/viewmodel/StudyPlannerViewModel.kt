package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.QuestionBankFolderEntity
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray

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

fun StudyUiState.toGoalsUiState(): GoalsUiState = GoalsUiState(
    goalProgress = goalProgress,
    linkedTasksByGoal = allTasks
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
 * Returns the chain from the topmost reachable ancestor down to selectedFolderId. A null or
 * unknown id gives an empty list. A missing parent ends the walk, so the path may start below the
 * root.
 */
fun buildQuestionFolderPath(
    folders: List<QuestionBankFolderEntity>,
    selectedFolderId: Long?,
): List<QuestionBankFolderEntity> {
    // With duplicate ids, the last folder in the list wins.
    val foldersById = folders.associateBy { it.id }
    val path = mutableListOf<QuestionBankFolderEntity>()
    // Stops on cycles in the parent chain
    val visited = mutableSetOf<Long>()
    var currentId = selectedFolderId
    while (currentId != null && visited.add(currentId)) {
        val folder = foldersById[currentId] ?: break
        path += folder
        currentId = folder.parentFolderId
    }
    // The walk runs leaf to root, so this view reverses it. For example, 3 with parent 2 with
    // parent 1 gives [1, 2, 3].
    return path.asReversed()
}

/**
 * A Monday maps to itself, and a Sunday maps to the Monday six days earlier.
 */
internal fun weekStartFor(date: LocalDate): LocalDate = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

fun calculateCurrentStreak(
    studyDates: Set<LocalDate>,
    today: LocalDate,
): Int {
    // Not studying yet today keeps yesterday's streak alive. For example, yesterday and the two
    // days before give 3. If neither today nor yesterday is a study day, the result is 0.
    var cursor = if (studyDates.contains(today)) today else today.minusDays(1)
    var streak = 0
    while (studyDates.contains(cursor)) {
        streak += 1
        cursor = cursor.minusDays(1)
    }
    return streak
}

fun decodeQuestionOptions(optionsJson: String): List<String> {
    // Throws JSONException if the text is not a JSON array.
    val array = JSONArray(optionsJson)
    return List(array.length()) { index -> array.getString(index) }
}

fun decodeAnswerIndexes(answersJson: String): List<Int> {
    // Throws JSONException if the text is not a JSON array.
    val array = JSONArray(answersJson)
    return List(array.length()) { index -> array.getInt(index) }
}
