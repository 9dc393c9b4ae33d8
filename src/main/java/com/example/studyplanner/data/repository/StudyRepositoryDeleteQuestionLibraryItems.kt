package com.example.studyplanner.data.repository

suspend fun StudyRepository.deleteQuestionLibraryItems(
    bankIds: Set<Long>,
    folderIds: Set<Long>
): QuestionLibraryDeleteResult {
    // Linked sets keep ids in deletion order and ignore repeats.
    val deletedBankIds = linkedSetOf<Long>()
    val deletedFolderIds = linkedSetOf<Long>()

    // Each bank is deleted on its own and its id is recorded only when the deletion succeeds.
    bankIds.forEach { bankId ->
        if (deleteQuestionBankFullyInTransaction(bankId)) {
            deletedBankIds.add(bankId)
        }
    }
    folderIds.forEach { folderId ->
        deleteQuestionBankFolderTree(folderId, deletedBankIds, deletedFolderIds)
    }

    return QuestionLibraryDeleteResult(
        deletedBankIds = deletedBankIds,
        deletedFolderIds = deletedFolderIds
    )
}
