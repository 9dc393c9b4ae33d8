package com.example.studyplanner.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToNode

// The UI tests' waits on what the app shows: up to a minute on a slow, shared machine, returning as
// soon as the condition holds.

@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntilAtLeastOneExists(hasText(text, substring = substring), 60_000)

/** Scrolls the screen's only scrollable list to [matcher] once the list holds it: a list shown just after a change may still show the earlier rows. */
internal fun ComposeTestRule.scrollToListed(matcher: SemanticsMatcher) = waitUntil(60_000) {
    runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
}
