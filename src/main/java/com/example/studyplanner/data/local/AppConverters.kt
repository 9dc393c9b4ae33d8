/*
 * Lets Room store LocalDate and five enum types as text columns: dates become ISO yyyy-MM-dd
 * strings and enums their constant names, and each pair of functions reverses the other.
 * AppDatabase registers the class, so Room applies it wherever these types appear in its entities
 * and DAOs.
 */
package com.example.studyplanner.data.local

import androidx.room.TypeConverter
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.data.model.MealType
import com.example.studyplanner.data.model.QuestionType
import com.example.studyplanner.data.model.RecurrenceType
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDate

class AppConverters {
    @TypeConverter
    fun localDateToString(value: LocalDate?) = value?.toString()

    @TypeConverter
    fun stringToLocalDate(value: String?) = value?.let(LocalDate::parse)

    @TypeConverter
    fun taskStatusToString(value: TaskStatus) = value.name

    /**
     * valueOf throws IllegalArgumentException for any text that is not an exact constant name, so
     * renaming a constant breaks reading rows saved under the old name; the other enum readers
     * behave the same.
     */
    @TypeConverter
    fun stringToTaskStatus(value: String) = TaskStatus.valueOf(value)

    @TypeConverter
    fun questionTypeToString(value: QuestionType) = value.name

    @TypeConverter
    fun stringToQuestionType(value: String) = QuestionType.valueOf(value)

    @TypeConverter
    fun goalStatusToString(value: GoalStatus) = value.name

    @TypeConverter
    fun stringToGoalStatus(value: String) = GoalStatus.valueOf(value)

    @TypeConverter
    fun recurrenceTypeToString(value: RecurrenceType) = value.name

    @TypeConverter
    fun stringToRecurrenceType(value: String) = RecurrenceType.valueOf(value)

    @TypeConverter
    fun mealTypeToString(value: MealType) = value.name

    @TypeConverter
    fun stringToMealType(value: String) = MealType.valueOf(value)
}
