/*
 * Upper bounds the parser enforces on UTF-8 input size and task count.
 */
package com.example.studyplanner.data.importer

const val MaxGoalTaskImportBytes: Int = 1_048_576

const val MaxGoalTaskImportTasks: Int = 1_000
