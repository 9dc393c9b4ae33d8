package com.example.studyplanner.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.studyplanner.data.AppDatabase
import com.example.studyplanner.data.repository.StudyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyPlannerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = StudyRepository(AppDatabase.getInstance(application))

    private val selectedQuestionFolderId = MutableStateFlow<Long?>(null)
    private val selectedQuestionBankId = MutableStateFlow<Long?>(null)
    private val questionLibraryMessage = MutableStateFlow("")

    fun createQuestionBankFolder(name: String) {
        viewModelScope.launch {
            // A new folder goes under the currently selected folder, or at the root when none is
            // selected.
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
            // The path is read before the repository call, so it still lists the folders that were
            // open when deletion started.
            val currentPath = uiState.value.questionFolderPath
            val result = repository.deleteQuestionBankFolder(folderId)
            // With no bank selected, null is never in the set, so nothing changes.
            if (selectedQuestionBankId.value in result.deletedBankIds) selectedQuestionBankId.value = null
            // The selection is cleared if the open folder or any folder above it was deleted; a
            // view inside a removed subtree would otherwise stay selected.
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

    fun moveQuestionLibraryItems(bankIds: Set<Long>, folderIds: Set<Long>, folderId: Long?) {
        // An empty selection returns before launching, so no message is posted.
        if (bankIds.isEmpty() && folderIds.isEmpty()) return
        viewModelScope.launch {
            repository.moveQuestionLibraryItems(bankIds, folderIds, folderId)
                .onSuccess { questionLibraryMessage.value = "已移动所选项目" }
                .onFailure { questionLibraryMessage.value = it.message ?: "移动所选项目失败" }
        }
    }

    fun deleteQuestionLibraryItems(bankIds: Set<Long>, folderIds: Set<Long>) {
        if (bankIds.isEmpty() && folderIds.isEmpty()) return
        viewModelScope.launch {
            // As in single-folder deletion, the path is read before items are removed.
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

}
