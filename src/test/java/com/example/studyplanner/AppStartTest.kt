/*
 * Robolectric smoke tests for app start. The first starts MainActivity through the compose rule,
 * collects every text in the unmerged semantics tree, checks that the plan tab label is among them
 * and saves the rendered window as a PNG. The second checks that resource ids in R agree with
 * lookups by a fixed id and by name.
 */
package com.example.studyplanner

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: MainActivity under Robolectric. Prints the text on screen and writes
 * target/app-start.png, so a person can look at it (README: mvn test -Dtest=AppStartTest).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnThePlanTabAndShowsItsScreen() {
        composeRule.waitForIdle()
        // An empty substring matches every node that has text, and the unmerged tree lists texts
        // inside merged elements such as buttons on their own.
        val texts = composeRule.onAllNodesWithText("", substring = true, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("Screen text: " + texts.joinToString(" | "))
        assertTrue("计划" in texts)
        // Drawn from the window's view: Robolectric's native graphics render real pixels.
        val view = composeRule.activity.window.decorView
        // The bitmap takes the decor view's current size after waitForIdle; a zero width or height
        // would make createBitmap throw.
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        composeRule.runOnUiThread { view.draw(Canvas(image)) }
        File("target").mkdirs()
        File("target/app-start.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun committedResourceIdsResolveThroughTheResourcesApk() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The literal id must resolve to the same string as R.string.app_name.
        assertEquals(context.getString(R.string.app_name), context.resources.getString(0x7f0e0003))
        assertEquals(R.drawable.widget_preview, context.resources.getIdentifier("widget_preview", "drawable", context.packageName))
        assertEquals(R.layout.widget_initial, context.resources.getIdentifier("widget_initial", "layout", context.packageName))
    }
}
