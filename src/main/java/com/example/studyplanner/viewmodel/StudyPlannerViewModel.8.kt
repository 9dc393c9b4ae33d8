package com.example.studyplanner.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionBankSummary
import com.example.studyplanner.data.model.QuestionWithProgress
import com.example.studyplanner.data.repository.StudyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyPlannerViewModel(
    application: Application,
    internal val repository: StudyRepository,
) : AndroidViewModel(application) {
    private val questionLibraryMessage = MutableStateFlow("")
    private val selectedQuestionBankId = MutableStateFlow<Long?>(null)

    fun reorderQuestionBankFolders(folders: List<QuestionBankFolderEntity>) {
        // The list's order becomes the new order, and only the ids are passed on, so the folders'
        // other fields are not saved here.
        viewModelScope.launch { repository.reorderQuestionBankFolders(folders.map { it.id }) }
    }

    fun reorderQuestionBanks(banks: List<QuestionBankSummary>) {
        viewModelScope.launch { repository.reorderQuestionBanks(banks.map { it.id }) }
    }

    fun renameQuestionBank(bankId: Long, name: String) {
        viewModelScope.launch {
            // On failure the exception's own message is shown, and the fixed text only when it has
            // none.
            repository.renameQuestionBank(bankId, name)
                .onSuccess { questionLibraryMessage.value = "已重命名题库" }
                .onFailure { questionLibraryMessage.value = it.message ?: "重命名题库失败" }
        }
    }

    fun moveQuestionBank(bankId: Long, folderId: Long?) {
        viewModelScope.launch {
            repository.moveQuestionBank(bankId, folderId)
            questionLibraryMessage.value = "已移动题库"
        }
    }

    fun importQuestionBankFromJson(jsonText: String) {
        viewModelScope.launch {
            parseImportedQuestionBank(jsonText)
                .onSuccess { import ->
                    if (import.questions.isEmpty()) {
                        // An empty question list writes nothing to the repository and only sets a
                        // message.
                        questionLibraryMessage.value = "JSON 中没有可导入题目"
                    } else {
                        repository.importQuestionBank(import.title, import.questions)
                        questionLibraryMessage.value = "已导入 ${import.title} (${import.questions.size} 道题)"
                    }
                }
                .onFailure { error ->
                    questionLibraryMessage.value = error.message ?: "题库 JSON 解析失败"
                }
        }
    }

    fun submitQuestionAnswer(question: QuestionWithProgress, selectedAnswers: Set<Int>) {
        val correctAnswers = decodeAnswerIndexes(question.answersJson).toSet()
        // Set equality ignores selection order and duplicates, but a partial or extra pick counts
        // as wrong: {0, 2} against correct {0, 2} passes, while {0} does not.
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

    fun deleteQuestionBank(bankId: Long) {
        viewModelScope.launch {
            repository.deleteQuestionBank(bankId)
            // Runs only after the repository delete returns, and clears the selection only when
            // the deleted bank was the selected one, so any other selection stays.
            if (selectedQuestionBankId.value == bankId) {
                selectedQuestionBankId.value = null
            }
            questionLibraryMessage.value = "已删除题库"
        }
    }

}
