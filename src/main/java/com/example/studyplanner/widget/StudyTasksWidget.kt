/*
 * Renders the study-task home-screen widget with Glance. provideGlance loads a WidgetSnapshot for
 * the platform widget id on the IO dispatcher, reloads it whenever the revision in the widget's
 * Preferences state changes, and passes it with the widget's WidgetConfig to WidgetContent.
 * WidgetContent picks a two-pane or stacked layout from the exact widget size and the font scale,
 * and TaskList then shows either a status text or one TaskRow per task. Every tap either starts
 * MainActivity or the configuration activity, or runs CompleteWidgetTaskAction, and each one
 * carries the snapshot's generation string.
 */
package com.example.studyplanner.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.example.studyplanner.ExtraLaunchAction
import com.example.studyplanner.LaunchActionNewTask
import com.example.studyplanner.MainActivity
import com.example.studyplanner.R
import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StudyTasksWidget : GlanceAppWidget() {
    /**
     * Exact mode makes LocalSize report the widget's real dimensions, which the dp thresholds in
     * WidgetContent depend on.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The platform int id is the key for both the stored config and the task reader, so it is
        // resolved once, outside the composition.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideContent {
            val state = currentState<Preferences>()
            // produceState is keyed on this value, so writing a new revision into the widget state
            // cancels the running load and starts a fresh read.
            val revision = state[WidgetUpdateCoordinator.revisionKey]
            // The initial null keeps the "loading" text in TaskList until the first read finishes.
            val snapshot by produceState<WidgetSnapshot?>(initialValue = null, revision) {
                value = try {
                    withContext(Dispatchers.IO) {
                        WidgetTaskReader(context).read(appWidgetId)
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that a restart caused by a new revision is not
                    // turned into the failure snapshot below.
                    throw error
                } catch (_: Exception) {
                    // Any other read error becomes a snapshot whose message replaces the list and
                    // whose empty generation makes the header show a dash.
                    WidgetSnapshot("学习待办", emptyList(), "读取失败，点击标题进入配置页重试", "", false)
                }
            }
            // The config is read on every composition; if nothing is stored for this id, the
            // default config applies (Today scope, Dark palette).
            val config = WidgetConfigStore(context).load(appWidgetId) ?: WidgetConfig()
            WidgetContent(appWidgetId, config, snapshot)
        }
    }
}

// Glance has a limited UI surface (it compiles to RemoteViews) — no Canvas, no
// animation, no custom fonts. We work with background drawables for the round
// checkbox and container surfaces, and hairline Spacers for the dividers.

fun widgetLaunchIntent(
    context: Context,
    id: Int,
    action: String,
    generation: String,
): Intent = Intent(context, MainActivity::class.java).apply {
    // Together these flags reuse a running MainActivity, which receives the intent through
    // onNewIntent, instead of stacking a new copy.
    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    putExtra(ExtraLaunchAction, action)
    putExtra(WidgetLaunchRequest.ExtraGeneration, generation)
    putExtra(WidgetLaunchRequest.ExtraWidgetId, id)
    // PendingIntent equality ignores extras, so a data URI that differs by action, widget id and
    // generation keeps one widget's launch extras from overwriting another's.
    data = Uri.parse("studyplanner-widget://$action/$id/$generation")
}

/**
 * These keys pass a row's task identity and generation to CompleteWidgetTaskAction, which must
 * read them under the same names.
 */
val TaskIdKey = ActionParameters.Key<Long>("taskId")
val CreatedAtKey = ActionParameters.Key<Long>("createdAt")
val GenerationKey = ActionParameters.Key<String>("generation")

@Composable
internal fun WidgetContent(
    id: Int,
    config: WidgetConfig,
    snapshot: WidgetSnapshot?,
) {
    val context = LocalContext.current
    val size = LocalSize.current
    val fontScale = context.resources.configuration.fontScale
    val largeFont = fontScale > 1.3f
    // Example: a 300×240 dp widget at font scale 1.0 is wide and not compact; at 170 dp high it is
    // stacked and compact; a font scale of 1.5 forces the stacked, compact layout at any size.
    val hasWideSpace = size.width >= 250.dp && size.height >= 220.dp && !largeFont
    val compact = size.height < 180.dp || largeFont

    val dark = config.palette == WidgetPalette.Dark
    val titleColor = if (dark) 0xFFF5F5F2 else 0xFF252729
    val supportingColor = if (dark) 0xFFCECFD0 else 0xFF55585D
    val onSurface = ColorProvider(Color(titleColor))
    val supporting = ColorProvider(Color(supportingColor))

    val configIntent = Intent(context, WidgetConfigActivity::class.java).apply {
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // The per-id URI keeps each widget's configure PendingIntent distinct for the same reason
        // as in widgetLaunchIntent.
        data = Uri.parse("studyplanner-widget://configure/$id")
    }
    val addIntent = widgetLaunchIntent(context, id, LaunchActionNewTask, snapshot?.generation.orEmpty()).apply {
        // In goal scope the new task is tied to the configured goal, and -1 is sent when no goal
        // id is set.
        if (config.scope == WidgetScope.Goal) putExtra(WidgetLaunchRequest.ExtraGoalId, config.goalId ?: -1L)
    }
    val title = snapshot?.title ?: "学习待办"
    // The count shows a dash while loading and whenever the snapshot has an empty generation, as
    // the failure snapshot does.
    val count = if (snapshot != null && snapshot.generation.isNotEmpty()) snapshot.count.toString() else "—"

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .background(ImageProvider(if (dark) R.drawable.widget_background_dark else R.drawable.widget_background_light))
            .padding(horizontal = if (hasWideSpace) 16.dp else 8.dp, vertical = if (hasWideSpace) 16.dp else 6.dp),
    ) {
        if (hasWideSpace) {
            Row(modifier = GlanceModifier.fillMaxSize()) {
                // The 32 dp subtracted is the 16 dp padding on each side; for example, a 300 dp
                // wide widget gives a left pane of (300 − 32) × 0.28 ≈ 75 dp.
                Column(modifier = GlanceModifier.width((size.width - 32.dp) * 0.28f).fillMaxHeight()) {
                    Text(
                        text = title,
                        style = TextStyle(color = onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold),
                        maxLines = 2,
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .clickable(actionStartActivity(configIntent))
                            .padding(vertical = 8.dp),
                    )
                    Text(
                        text = count,
                        style = TextStyle(color = onSurface, fontSize = 24.sp, fontWeight = FontWeight.Normal),
                    )
                    // The weighted spacer pushes the add button to the bottom of the left pane.
                    Spacer(GlanceModifier.defaultWeight())
                    // The add button appears only when the snapshot allows adding, and is hidden
                    // while loading.
                    if (snapshot?.canAdd == true) {
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = GlanceModifier
                                .size(48.dp)
                                .clickable(actionStartActivity(addIntent))
                                .semantics { contentDescription = "新建学习任务" },
                        ) {
                            Text("＋", style = TextStyle(color = onSurface, fontSize = 32.sp))
                        }
                    }
                }
                // A 1 dp vertical line separates the header pane from the task list.
                Spacer(
                    modifier = GlanceModifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(Color(if (dark) 0x33FFFFFF else 0x22252729)),
                )
                Box(modifier = GlanceModifier.defaultWeight().fillMaxHeight().padding(start = 8.dp)) {
                    TaskList(id, snapshot, onSurface, supporting, dark, compact)
                }
            }
        } else {
            // In the stacked layout the title, count and add button share one 48 dp bar, and the
            // title takes the space left over.
            Row(
                modifier = GlanceModifier.fillMaxWidth().height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    style = TextStyle(color = onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    maxLines = 1,
                    modifier = GlanceModifier
                        .defaultWeight()
                        .clickable(actionStartActivity(configIntent))
                        .padding(vertical = 10.dp),
                )
                Text(
                    text = count,
                    modifier = GlanceModifier.padding(horizontal = 4.dp).semantics { contentDescription = "待办数量 $count" },
                    style = TextStyle(color = onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    maxLines = 1,
                )
                if (snapshot?.canAdd == true) {
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = GlanceModifier
                            .size(48.dp)
                            .clickable(actionStartActivity(addIntent))
                            .semantics { contentDescription = "新建学习任务" },
                    ) {
                        Text("＋", style = TextStyle(color = onSurface, fontSize = 28.sp))
                    }
                }
            }
            // The list fills whatever height the 48 dp header leaves.
            Box(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                TaskList(id, snapshot, onSurface, supporting, dark, compact)
            }
        }
    }
}

@Composable
private fun TaskList(
    id: Int,
    snapshot: WidgetSnapshot?,
    primary: ColorProvider,
    secondary: ColorProvider,
    dark: Boolean,
    compact: Boolean,
) {
    // A null snapshot means the load is still running; a non-null message, such as the
    // read-failure text, replaces the whole list.
    if (snapshot == null || snapshot.message != null) {
        Box(contentAlignment = Alignment.Center, modifier = GlanceModifier.fillMaxSize()) {
            Text(
                text = snapshot?.message ?: "正在读取任务…",
                style = TextStyle(color = secondary, fontSize = 13.sp),
                maxLines = 3,
            )
        }
        return
    }

    LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
        items(snapshot.tasks) { task ->
            TaskRow(id = id, task = task, generation = snapshot.generation, primary = primary, secondary = secondary, dark = dark, compact = compact)
        }
    }
}

@Composable
private fun TaskRow(
    id: Int,
    task: StudyTaskEntity,
    generation: String,
    primary: ColorProvider,
    secondary: ColorProvider,
    dark: Boolean,
    compact: Boolean,
) {
    val context = LocalContext.current
    // Row taps open the task editor through the same launch path as the add button, with the
    // task's id and creation time added.
    val openIntent = widgetLaunchIntent(context, id, "edit_task", generation).apply {
        putExtra(WidgetLaunchRequest.ExtraTaskId, task.id)
        putExtra(WidgetLaunchRequest.ExtraCreatedAt, task.createdAt)
        // This URI replaces the one set by widgetLaunchIntent so that each row's PendingIntent
        // also differs by task id.
        data = Uri.parse("studyplanner-widget://edit/$id/${task.id}/$generation")
    }

    Column(modifier = GlanceModifier.fillMaxWidth()) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tap target is 48 dp even though the drawn circle is only 22 dp.
            Box(
                modifier = GlanceModifier
                    .size(48.dp)
                    .clickable(
                        actionRunCallback<CompleteWidgetTaskAction>(
                            actionParametersOf(
                                TaskIdKey to task.id,
                                CreatedAtKey to task.createdAt,
                                GenerationKey to generation,
                            ),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Glance has no Canvas — the round checkbox is a drawable.
                val checkboxRes = if (dark) R.drawable.widget_circle_dark else R.drawable.widget_circle_light
                Image(
                    provider = ImageProvider(checkboxRes),
                    contentDescription = "完成 ${task.title}，记录 ${task.estimatedMinutes} 分钟",
                    modifier = GlanceModifier.size(22.dp),
                )
            }
            // Tapping the text opens the editor, while tapping the circle completes the task in
            // place through the callback.
            Column(
                modifier = GlanceModifier
                    .defaultWeight()
                    .clickable(actionStartActivity(openIntent))
                    .padding(vertical = if (compact) 12.dp else 8.dp),
            ) {
                Text(
                    task.title,
                    style = TextStyle(color = primary, fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    maxLines = if (compact) 1 else 2,
                )
                // The date line is left out in compact mode to save height.
                if (!compact) {
                    val dateText = widgetTaskDate(task, LocalDate.now())
                    Text(
                        dateText,
                        style = TextStyle(
                            color = if (task.deadline?.isBefore(LocalDate.now()) == true) {
                                ColorProvider(Color(if (dark) 0xFFFFBC94 else 0xFF9E360B))
                            } else {
                                secondary
                            },
                            fontSize = 11.sp,
                        ),
                        maxLines = 2,
                    )
                }
            }
        }
        // Hairline divider.
        Spacer(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(1.dp)
                .background(
                    Color(if (dark) 0x18FFFFFF else 0x14252729),
                ),
        )
    }
}
