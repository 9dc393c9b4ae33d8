/*
 * Lets the user set up one home-screen task widget: which tasks it lists (today, all, or one goal)
 * and its background palette. onCreate first checks that the launch intent names a widget of
 * StudyTasksWidgetReceiver, then shows the Compose screen in Configuration. The screen starts from
 * the widget's saved WidgetConfig or a default one. It keeps the user's choices as saveable
 * enum-name drafts and rebuilds a WidgetConfig from them on each recomposition for both the
 * preview and the save. Goals stream from the database into shared state that the loading, save
 * and refresh helpers also write, and a saving flag disables every control while one of them runs.
 * The only RESULT_OK set here is in the onSaved callback; every other exit keeps the
 * RESULT_CANCELED set at the start.
 */
package com.example.studyplanner.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.ui.ThemeModePreferenceKey
import com.example.studyplanner.ui.ThemePreferencesName
import com.example.studyplanner.ui.theme.LocalStudyTheme
import com.example.studyplanner.ui.theme.StudyPlannerTheme
import com.example.studyplanner.ui.theme.ThemeMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Launched by the widget host with EXTRA_APPWIDGET_ID; the host keeps a newly added widget only if
 * this activity finishes with RESULT_OK.
 */
class WidgetConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Set before any check, so every early finish, back press or cancel reports a canceled
        // result and the host drops a widget it was about to add.
        setResult(RESULT_CANCELED)

        // A missing extra yields INVALID_APPWIDGET_ID, which the check below rejects.
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        val expectedProvider = ComponentName(this, StudyTasksWidgetReceiver::class.java)
        // getAppWidgetInfo gives null for an id the manager doesn't know, so provider is null and
        // fails the comparison, just as an id owned by another provider does.
        val provider = if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider else null
        // Only ids bound to this app's StudyTasksWidgetReceiver reach the screen; anything else
        // finishes here with the result still canceled.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || provider != expectedProvider) {
            finish()
            return
        }

        setContent {
            // remember reads the preference once per composition, so a theme change made elsewhere
            // while this screen is open is not picked up.
            val themeMode = remember {
                val storedMode = getSharedPreferences(ThemePreferencesName, MODE_PRIVATE)
                    .getString(ThemeModePreferenceKey, ThemeMode.System.name)
                // 无法识别的存储值回退到跟随系统
                runCatching { ThemeMode.valueOf(storedMode ?: "") }.getOrDefault(ThemeMode.System)
            }
            StudyPlannerTheme(themeMode = themeMode) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The result intent carries back the same widget id the host sent in.
                    Configuration(
                        appWidgetId = appWidgetId,
                        onCancel = { finish() },
                        onSaved = {
                            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
                            finish()
                        },
                    )
                }
            }
        }
    }

    /**
     * The helpers launched from here receive the MutableState holders themselves, not their
     * current values, so they can update the screen after the click's recomposition has passed.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Configuration(
        appWidgetId: Int,
        onCancel: () -> Unit,
        onSaved: () -> Unit,
    ) {
        // remember keeps one store for the life of this composition instead of creating one on
        // every recomposition.
        val configStore = remember { WidgetConfigStore(applicationContext) }
        // Keyed on appWidgetId, so the saved config is read once; a widget with nothing saved
        // starts from WidgetConfig's defaults.
        val initialConfig = remember(appWidgetId) {
            configStore.load(appWidgetId) ?: WidgetConfig()
        }
        // Enum names are stored so the drafts survive rotation and activity recreation through
        // saved state; keying on appWidgetId resets them if the id changes.
        var draftScope by rememberSaveable(appWidgetId) { mutableStateOf(initialConfig.scope.name) }
        var draftPalette by rememberSaveable(appWidgetId) { mutableStateOf(initialConfig.palette.name) }
        // Starts as the saved goal id, which may name a goal that no longer exists; the Save rule
        // below covers that case.
        var draftGoalId by rememberSaveable(appWidgetId) { mutableStateOf(initialConfig.goalId) }
        // The save, refresh and goal-loading helpers write these states directly.
        val goalsState = remember { mutableStateOf<List<GoalEntity>>(emptyList()) }
        val goals by goalsState
        val goalLoadedState = remember { mutableStateOf(false) }
        val goalLoaded by goalLoadedState
        val savingState = remember { mutableStateOf(false) }
        var saving by savingState
        // An empty message shows nothing.
        val messageState = remember { mutableStateOf("") }
        var message by messageState
        // Coroutines launched from this scope are cancelled when Configuration leaves composition,
        // for example when the activity is destroyed.
        val scope = rememberCoroutineScope()
        // valueOf throws on an unknown name. The drafts only ever hold names taken from enum
        // values, either initialConfig or entries.
        val selectedScope = WidgetScope.valueOf(draftScope)
        val selectedGoalId = draftGoalId
        val selectedPalette = WidgetPalette.valueOf(draftPalette)
        // Rebuilt on every recomposition from the drafts, so the preview, the Save rule and the
        // save all see the same choice. A goal id picked earlier stays in the draft even after
        // switching to another scope.
        val draft = WidgetConfig(selectedScope, selectedGoalId, selectedPalette)

        // 处理中屏蔽系统返回键
        BackHandler(enabled = saving) { }

        // Keyed on Unit, so collection starts once when the screen enters composition and is
        // cancelled when it leaves. CancellationException is rethrown so that this cancellation
        // isn't shown as a read failure; any other exception ends collection and sets the message.
        LaunchedEffect(Unit) {
            try {
                AppDatabase.getInstance(applicationContext).goalDao().observeGoals()
                    .collect(GoalsLoadedCollector(goalsState, goalLoadedState))
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                message = "目标读取失败，请退出后重试"
            }
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("桌面组件") },
                    navigationIcon = {
                        IconButton(onClick = onCancel, enabled = !saving) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "取消")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                )
            },
            containerColor = MaterialTheme.colorScheme.background,
            bottomBar = {
                Surface(
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 1.dp,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cancel only finishes; the host receives the canceled result set in
                        // onCreate.
                        OutlinedButton(
                            onClick = onCancel,
                            modifier = Modifier.weight(1f),
                            enabled = !saving,
                        ) {
                            Text("取消")
                        }
                        // Save needs a listed goal in Goal scope. Example: the saved goalId
                        // belongs to a deleted goal, so nothing in goals matches and Save stays
                        // disabled until the user picks a listed goal; while goals is still empty
                        // during loading it is disabled too.
                        Button(
                            onClick = {
                                saving = true
                                message = ""
                                scope.launch {
                                    // saving and the message are changed synchronously in the
                                    // click, so the button disables at once and a second tap can't
                                    // start a second save. The draft captured at this
                                    // recomposition, the onSaved callback and both state holders
                                    // are passed to saveWidgetConfig.
                                    saveWidgetConfig(
                                        configStore,
                                        appWidgetId,
                                        onSaved,
                                        this@WidgetConfigActivity,
                                        draft,
                                        messageState,
                                        savingState,
                                    )
                                }
                            },
                            modifier = Modifier.weight(2f),
                            // 按目标显示时必须先选中一个已存在的目标
                            enabled = !saving &&
                                (draft.scope != WidgetScope.Goal || goals.any { it.id == selectedGoalId }),
                        ) {
                            Text(if (saving) "处理中…" else "保存")
                        }
                    }
                }
            },
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "把待办放在桌面，随手记录每一次学习。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // 组件预览
                ConfigSection("桌面预览") {
                    // Null when no goal is chosen or the chosen id isn't among the loaded goals;
                    // the preview then shows its prompt title.
                    val selectedGoal = goals.firstOrNull { it.id == selectedGoalId }
                    WidgetPreview(
                        config = draft,
                        goalName = selectedGoal?.name,
                    )
                    Text(
                        "默认 4×4，可长按调整大小；背景半透明，不模糊壁纸。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // 任务范围
                ConfigSection("任务范围") {
                    Column(modifier = Modifier.selectableGroup()) {
                        // entries covers every scope and the when below must name each one, so
                        // adding a scope requires a description here.
                        WidgetScope.entries.forEach { scopeOption ->
                            val description = when (scopeOption) {
                                WidgetScope.Today -> "只显示今天安排的待办"
                                WidgetScope.All -> "显示所有尚未完成的任务"
                                WidgetScope.Goal -> "专注一个目标下的待办"
                            }
                            // The whole row is the selectable target with role RadioButton while
                            // the RadioButton's onClick is null, so a tap anywhere on the row
                            // selects it and accessibility services see one radio item, not two.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .selectable(
                                        selected = draftScope == scopeOption.name,
                                        enabled = !saving,
                                        role = Role.RadioButton,
                                        onClick = { draftScope = scopeOption.name },
                                    )
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                RadioButton(
                                    selected = draftScope == scopeOption.name,
                                    onClick = null,
                                    enabled = !saving,
                                )
                                Column(modifier = Modifier.padding(start = 12.dp)) {
                                    Text(scopeOption.label, style = MaterialTheme.typography.bodyLarge)
                                    Text(
                                        description,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                    // goalLoaded is checked before emptiness, so an empty list during loading
                    // reads as loading rather than as having no goals.
                    if (draft.scope == WidgetScope.Goal) {
                        HorizontalDivider(color = LocalStudyTheme.current.cardBorderColor)
                        when {
                            !goalLoaded -> Text("正在读取目标…", style = MaterialTheme.typography.bodyMedium)
                            goals.isEmpty() -> Text("尚无目标，请先到 APP 创建目标。", style = MaterialTheme.typography.bodyMedium)
                            else -> {
                                // heightIn bounds this inner list; a verticalScroll nested in the
                                // outer verticalScroll with no height limit would be measured with
                                // infinite height and throw. Longer lists scroll inside the 180 dp
                                // box.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = 180.dp)
                                        .verticalScroll(rememberScrollState())
                                        .selectableGroup(),
                                ) {
                                    // Every goal is listed whatever its status, including
                                    // completed and archived ones, each with its status label.
                                    goals.forEach { goal ->
                                        val statusLabel = when (goal.status) {
                                            GoalStatus.Active -> "进行中"
                                            GoalStatus.Paused -> "已暂停"
                                            GoalStatus.Completed -> "已完成"
                                            GoalStatus.Archived -> "已归档"
                                        }
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .selectable(
                                                    selected = selectedGoalId == goal.id,
                                                    enabled = !saving,
                                                    role = Role.RadioButton,
                                                    onClick = { draftGoalId = goal.id },
                                                )
                                                .padding(vertical = 8.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            RadioButton(
                                                selected = selectedGoalId == goal.id,
                                                onClick = null,
                                                enabled = !saving,
                                            )
                                            Column(modifier = Modifier.padding(start = 12.dp)) {
                                                Text(
                                                    goal.name,
                                                    maxLines = 2,
                                                    style = MaterialTheme.typography.bodyMedium,
                                                )
                                                Text(
                                                    statusLabel,
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 背景配色
                ConfigSection("背景配色") {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each chip gets weight 1f, so the chips share the row width equally for
                        // any number of palettes.
                        WidgetPalette.entries.forEach { paletteOption ->
                            FilterChip(
                                selected = draftPalette == paletteOption.name,
                                onClick = { draftPalette = paletteOption.name },
                                label = { Text(paletteOption.label) },
                                modifier = Modifier.weight(1f),
                                enabled = !saving,
                            )
                        }
                    }
                    Text(
                        "每个小组件独立设置，不随 APP 主题变化。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // 补充说明
                Text(
                    "桌面勾选会按预计时长记录学习时间。点击任务文字可进入 APP 编辑。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                // Shows either the goal-loading failure or whatever the save and refresh helpers
                // put into messageState.
                if (message.isNotEmpty()) {
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // 已有保存的配置说明是修改已有组件
                if (configStore.load(appWidgetId) != null) {
                    // configStore.load runs on every recomposition here rather than being
                    // remembered, so the button follows the store's current content.
                    TextButton(
                        onClick = {
                            saving = true
                            // Refreshes this widget only, from its saved config; unsaved changes on
                            // screen are not part of it. The job resets saving on every path.
                            scope.launch {
                                WidgetRefreshJob(this@WidgetConfigActivity, appWidgetId, messageState, savingState).run()
                            }
                        },
                        enabled = !saving,
                    ) {
                        Text("立即刷新")
                    }
                }
            }
        }
    }
}

/**
 * Wraps one titled group in a card styled from LocalStudyTheme, so sections follow the app theme
 * rather than the widget palette; content runs inside the card's Column and inherits its 16 dp
 * padding and 12 dp spacing.
 */
@Composable
private fun ConfigSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    val theme = LocalStudyTheme.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = theme.cardShape,
        colors = CardDefaults.cardColors(containerColor = theme.cardContainerColor),
        border = BorderStroke(1.dp, theme.cardBorderColor)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(text = title, color = theme.pageTitleColor, style = MaterialTheme.typography.titleSmall)
            content()
        }
    }
}

/**
 * Draws an approximation of the widget in Compose from the draft config, so it changes as soon as
 * a choice changes, before anything is saved. Only the title and the colors follow the config; the
 * count and the two task rows are fixed text.
 */
@Composable
private fun WidgetPreview(config: WidgetConfig, goalName: String?) {
    // Any palette other than Dark gets the light colors.
    val dark = config.palette == WidgetPalette.Dark
    val fg = Color(if (dark) 0xFFF5F5F2 else 0xFF252729)
    // Colors are ARGB: alpha 0xD1 is about 82% opaque and 0xE0 about 88%, so the backdrop drawn
    // first shows faintly through the panel.
    val panelBg = Color(if (dark) 0xD1242629 else 0xE0F5F5F2)
    val title = when (config.scope) {
        WidgetScope.Goal -> goalName ?: "选择目标"
        WidgetScope.Today -> "今日待办"
        WidgetScope.All -> "全部待办"
    }
    // The two background calls paint in order: an opaque blue-grey rounded fill, then the
    // translucent panel over it, showing how the widget looks over a wallpaper.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .background(Color(0xFF879BA9), RoundedCornerShape(24.dp))
            .background(panelBg, RoundedCornerShape(24.dp))
            .padding(16.dp)
    ) {
        // Weights 0.28 and 0.72 split the width left beside the divider about 28% to 72% between
        // the header column and the task column.
        Column(modifier = Modifier.weight(0.28f).fillMaxHeight()) {
            Text(title, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            Text("2", color = fg, fontSize = 24.sp)
            // The spacer takes the remaining height and pushes the plus sign to the bottom of the
            // 180 dp preview.
            Spacer(Modifier.weight(1f))
            Text("＋", color = fg, fontSize = 28.sp)
        }
        // The divider uses the foreground color at 18% alpha, so it tracks the palette without
        // overpowering the text.
        VerticalDivider(modifier = Modifier.padding(horizontal = 8.dp), color = fg.copy(alpha = 0.18f))
        Column(
            modifier = Modifier.weight(0.72f),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("○  阅读 30 分钟", color = fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text("     今天", color = fg.copy(alpha = 0.8f), fontSize = 11.sp)
            Text("○  复习一道错题", color = fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text("     今天", color = fg.copy(alpha = 0.8f), fontSize = 11.sp)
        }
    }
}
