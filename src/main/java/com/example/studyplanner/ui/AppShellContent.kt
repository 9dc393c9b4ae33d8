package com.example.studyplanner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 应用外壳（抽屉、用户指南、设置、外观对话框）共用的固定可组合内容。Each lambda is stored once in
 * this object, so every composition reuses the same instance instead of allocating a new one.
 */
internal object AppShellContent {
    internal val appearanceDrawerLabel: @Composable () -> Unit = {
        Text("外观与主题")
    }

    internal val appearanceDialogTitle: @Composable () -> Unit = {
        Text("外观与主题")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services do
     * not announce it.
     */
    internal val appearanceDrawerIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Palette, null)
    }

    internal val guideDrawerLabel: @Composable () -> Unit = {
        Text(DrawerPage.Guide.label)
    }

    internal val guideDrawerIcon: @Composable () -> Unit = {
        Icon(DrawerPage.Guide.icon, null)
    }

    /**
     * The RowScope receiver lets these be passed to slots that expect row-scoped content; the
     * text itself uses nothing from the scope.
     */
    internal val appearanceDoneButtonText: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    /**
     * The LazyItemScope receiver lets these fill a lazy list's item slot, one lambda per guide
     * entry.
     */
    internal val guideHeader: @Composable LazyItemScope.() -> Unit = {
        ScreenHeader("用户指南", "了解计划、记录、统计和题库背题")
    }

    internal val guideStudyPlanSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "学习计划",
            "在计划页按日期创建学习任务，填写预计分钟数、优先级、所属目标和截止日期。任务可以完成、推迟到明天、恢复，也可以进入番茄钟或不限时专注模式记录学习时长。",
        )
    }

    internal val guideMealsSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "饮食记录",
            "饮食页按日期记录文字和图片，适合追踪学习日的饮食状态。图片来自系统选择器，删除记录不会删除相册原图。",
        )
    }

    internal val guideGoalsAndStatsSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "目标与统计",
            "目标页用于维护学习目标。点击目标卡片可以展开对应任务，并在“未完成”和“全部”之间切换；任务按未完成优先、优先级从高到低、DDL 从近到远、创建时间从新到旧排列。目标页可以直接完成、专注、编辑、推迟、复制、归档或删除任务；目标的更多操作支持清空未完成任务、与另一个目标合并或与目标任务 JSON 文件合并。归档任务需要到统计页的“已归档”筛选中恢复。",
        )
    }

    /**
     * The \n escapes and two-space indents lay the sample out as multi-line JSON. The first
     * task uses scheduleOffsetDays and the second uses scheduledDate, showing both forms of
     * the rule described in the next entry.
     */
    internal val guideGoalTaskJsonSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "目标任务 JSON",
            "在目标页点击“从文件导入目标与任务”，选择 UTF-8 JSON 文件。校验成功后会先显示预览，确认后一次性创建目标和全部任务；同名目标、未知字段或无效日期都会被拒绝。\n\n{\n  \"formatVersion\": 1,\n  \"baseDate\": \"2026-09-01\",\n  \"goal\": {\n    \"name\": \"线性代数复习\",\n    \"priority\": 2,\n    \"deadlineOffsetDays\": 30\n  },\n  \"tasks\": [\n    {\n      \"title\": \"复习向量与矩阵\",\n      \"estimatedMinutes\": 45,\n      \"scheduleOffsetDays\": 0,\n      \"remindOnPlanDay\": true\n    },\n    {\n      \"title\": \"完成模拟题\",\n      \"estimatedMinutes\": 90,\n      \"scheduledDate\": \"2026-09-15\",\n      \"deadline\": \"2026-09-16\"\n    }\n  ]\n}",
        )
    }

    /**
     * The ranges and limits here, such as 1–999 minutes, priority 1–3, 1 MB and 1000 tasks,
     * are only displayed text; nothing in this file checks them.
     */
    internal val guideGoalFileFieldsSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "目标文件字段",
            "baseDate 省略时使用导入当天；scheduleOffsetDays、deadlineOffsetDays 都相对 baseDate 计算，0 表示基准日。绝对日期使用 YYYY-MM-DD，不能和对应的 OffsetDays 同时填写。任务必须提供 title 和 1–999 的 estimatedMinutes，priority 范围为 1–3。remindOnPlanDay 是计划日 08:00 提醒，remindBeforeDeadline 是 DDL 前一天 20:00 提醒。文件最大 1 MB，最多 1000 个任务。",
        )
    }

    internal val guideAppearanceSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "外观与主题",
            "抽屉菜单中的外观与主题可以切换默认、森林、素笺等视觉风格，也可以选择跟随系统、浅色或深色模式。",
        )
    }

    internal val guideQuestionBankSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "题库背题",
            "题库背题支持导入多套 JSON 题库。进入题库后可以练习全部题目，也可以切换到错题本。提交答案后会立刻显示对错、正确答案和解析；答错题会自动进入错题本。",
        )
    }

    internal val guideWrongBookSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "错题本",
            "错题本按题库保存。答错自动加入，答对不会自动移出；当你确认已经掌握某题时，点击“已掌握”手动移出。",
        )
    }

    /**
     * The review intervals of 1, 3, 6 and 12 days are only described to the user here; this
     * text does not compute them.
     */
    internal val guideMistakeProneAndReviewSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "易错题与今日复习",
            "易错题会收录累计答错次数多于答对次数的题目；今日复习采用类似艾宾浩斯理念的间隔复习机制：首次作答或答错后安排在 1 天后复习，连续答对后间隔依次延长为 3、6、12 天等，达到预定时间的题目会出现在今日复习中。",
        )
    }

    /**
     * In this sample, answers [1] picks the second option, "B 选项", because indexes start at 0
     * as the next entry explains.
     */
    internal val guideQuestionBankTemplateSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "JSON 模板",
            "{\n  \"name\": \"题库名称\",\n  \"description\": \"可选说明\",\n  \"questions\": [\n    {\n      \"type\": \"single\",\n      \"prompt\": \"题干\",\n      \"options\": [\"A 选项\", \"B 选项\", \"C 选项\", \"D 选项\"],\n      \"answers\": [1],\n      \"explanation\": \"可选解析\"\n    }\n  ]\n}",
        )
    }

    internal val guideQuestionBankFieldsSection: @Composable LazyItemScope.() -> Unit = {
        GuideSection(
            "题库字段说明",
            "type 支持 single、multiple、indeterminate。answers 使用从 0 开始的选项下标，例如 [1] 表示第二个选项；多选和不定项可填写多个下标，例如 [0, 2]。每题至少需要 2 个选项，单选题只能有 1 个答案。",
        )
    }

    internal val questionBankDrawerLabel: @Composable () -> Unit = {
        Text(DrawerPage.QuestionBank.label)
    }

    internal val questionBankDrawerIcon: @Composable () -> Unit = {
        Icon(DrawerPage.QuestionBank.icon, null)
    }

    internal val settingsDrawerLabel: @Composable () -> Unit = {
        Text(DrawerPage.Settings.label)
    }

    internal val settingsDrawerIcon: @Composable () -> Unit = {
        Icon(DrawerPage.Settings.icon, null)
    }

    internal val exportBackupButtonText: @Composable RowScope.() -> Unit = {
        Text("导出备份")
    }

    internal val exportCsvButtonText: @Composable RowScope.() -> Unit = {
        Text("导出学习记录 CSV")
    }

    internal val restoreBackupButtonText: @Composable RowScope.() -> Unit = {
        Text("恢复备份")
    }

    internal val settingsHeader: @Composable LazyItemScope.() -> Unit = {
        ScreenHeader("设置", "调整任务、统计和题库背题偏好")
    }
}
