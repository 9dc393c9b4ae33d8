/*
 * Shared Compose building blocks that give the planner's screens one look, taken from the tokens
 * in LocalStudyTheme: a page header, cards, empty states, a week date strip, themed buttons and
 * chips, and fixed dialog labels. Most components read the current theme from the composition and
 * pass its colors, shape or border into Material 3 components. ThemedCardSurface is the common
 * container: GuideSection, EmptyState, TaskOverviewEmptyState and the date strip are all drawn
 * inside it. The date strip lays out seven DateCell entries starting from the Monday of the
 * selected week, and the caller owns every date change.
 */
package com.example.studyplanner.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.studyplanner.R
import com.example.studyplanner.ui.theme.LocalStudyTheme
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * Page title with an optional subtitle and action. When the shell provides LocalOpenDrawer, a menu
 * button opens the drawer from every page.
 */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val theme = LocalStudyTheme.current
    // When openDrawer is null the menu button and its spacer are left out entirely, so the title
    // starts at the row's edge.
    val openDrawer = LocalOpenDrawer.current
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (openDrawer != null) {
            IconButton(onClick = openDrawer) { Icon(Icons.Outlined.Menu, contentDescription = "打开菜单") }
            Spacer(Modifier.size(4.dp))
        }
        // weight(1f) gives the title column all width the menu and action buttons leave over, so a
        // long title takes less room instead of pushing the action button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                fontFamily = PageTitleFontFamily,
                fontSize = 28.sp,
                color = theme.pageTitleColor,
            )
            // Blank subtitles are skipped as well as null ones, so an empty string adds no empty
            // text line.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The button needs both a label and a callback; if either is missing, nothing is shown.
        if (actionLabel != null && onAction != null) {
            Button(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/** 用户指南中的一节：标题与说明文字。 */
@Composable
fun GuideSection(title: String, body: String) {
    ThemedCardSurface(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 空列表提示；primaryAction 为 false 时动作按钮用描边样式。 */
@Composable
fun EmptyState(
    title: String,
    subtitle: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    primaryAction: Boolean = true,
) {
    // dimContent = true makes ThemedCardSurface draw its texture at alpha 0.35 instead of 0.7
    // under the centred text.
    ThemedCardSurface(modifier = Modifier.fillMaxWidth(), dimContent = true) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // As in ScreenHeader, a label without a callback, or the reverse, draws no button;
            // primaryAction then picks a filled Button or the bordered ThemedOutlinedButton.
            if (actionLabel != null && onAction != null) {
                if (primaryAction) {
                    Button(onClick = onAction) { Text(actionLabel) }
                } else {
                    ThemedOutlinedButton(onClick = onAction) { Text(actionLabel) }
                }
            }
        }
    }
}

/** 统计页任务总览在筛选结果为空时的提示。 */
@Composable
fun TaskOverviewEmptyState() {
    // The card's text is the stats screen's own (StatsScreenContent.kt).
    ThemedCardSurface(modifier = Modifier.fillMaxWidth(), content = StatsScreenContent.overviewEmptyCardContent)
}

/**
 * Week strip around the selected date with previous/next/today controls. countsByDate puts a badge
 * on days that have records.
 */
@Composable
fun ThemedPlanDateSection(
    selectedDate: LocalDate,
    today: LocalDate,
    countsByDate: Map<LocalDate, Int>,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    val theme = LocalStudyTheme.current
    // Monday first, matching WeekLabels.
    val weekStart = selectedDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    // The strip swaps the default card container color for the theme's planCalendarColor.
    ThemedCardSurface(modifier = modifier.fillMaxWidth(), containerColor = theme.planCalendarColor) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    selectedDate.format(MonthFormatter),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // The arrows and the today button only report clicks; the caller supplies the new
                // selectedDate, and the strip then shows the week that contains it.
                IconButton(onClick = onPrevious) { Icon(Icons.Outlined.ChevronLeft, contentDescription = "前一天") }
                // Disabled while today is already selected, so the button never reports a change
                // to the same date.
                ThemedTextButton(onClick = onToday, enabled = selectedDate != today) { Text("今天") }
                IconButton(onClick = onNext) { Icon(Icons.Outlined.ChevronRight, contentDescription = "后一天") }
            }
            // Offsets 0 to 6 walk forward from weekStart; for a selected Sunday, weekStart is six
            // days earlier and the Sunday lands in the last cell with WeekLabels[6], so WeekLabels
            // must hold at least seven entries, Monday first.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                (0 until 7).forEach { offset ->
                    val date = weekStart.plusDays(offset.toLong())
                    DateCell(
                        date = date,
                        weekLabel = WeekLabels[offset],
                        selected = date == selectedDate,
                        isToday = date == today,
                        count = countsByDate[date] ?: 0,
                        onClick = { onSelectDate(date) },
                    )
                }
            }
        }
    }
}

/**
 * One day of the week strip: weekday label, day number and a count badge. It takes RowScope so
 * weight(1f) can give all seven cells equal width.
 */
@Composable
private fun RowScope.DateCell(
    date: LocalDate,
    weekLabel: String,
    selected: Boolean,
    isToday: Boolean,
    count: Int,
    onClick: () -> Unit,
) {
    val theme = LocalStudyTheme.current
    val shape = RoundedCornerShape(10.dp)
    // clip comes before background, border and clickable, so the selected fill, the today outline
    // and the click ripple all follow the 10 dp rounded shape; non-today cells still get a
    // zero-width transparent border so both cases share one modifier chain.
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(shape)
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .border(if (isToday) 1.5.dp else 0.dp, if (isToday) theme.todayBorderColor else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(weekLabel, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(date.dayOfMonth.toString(), style = MaterialTheme.typography.titleSmall)
        // The badge box keeps a fixed 18 dp height even when the count is 0, so cells with and
        // without records line up.
        Box(modifier = Modifier.height(18.dp), contentAlignment = Alignment.Center) {
            if (count > 0) {
                Text(
                    count.toString(),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(theme.checkInBadgeColor)
                        .padding(horizontal = 6.dp),
                    color = theme.checkInBadgeContentColor,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Card in the theme's shape and colors. Decorated themes lay their paper/felt texture under the
 * content; dimContent draws it fainter so dense text stays readable.
 */
@Composable
fun ThemedCardSurface(
    modifier: Modifier = Modifier,
    dimContent: Boolean = false,
    containerColor: Color = LocalStudyTheme.current.cardContainerColor,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val theme = LocalStudyTheme.current
    val border = BorderStroke(1.dp, theme.cardBorderColor)
    // Wrapping content in a Box lets the texture layer use matchParentSize: it takes the size the
    // content gives the Box and never changes that size itself.
    val body: @Composable () -> Unit = {
        Box {
            // For themes without a texture resource, cardTextureRes returns null and no extra
            // layer is composed; otherwise the drawable is turned into a brush by ZhiYuBitmapCache
            // using this composition's resources.
            cardTextureRes(theme)?.let { resId ->
                val brush = ZhiYuBitmapCache.getBrush(LocalContext.current.resources, resId)
                // The texture is emitted before content(), so it is drawn underneath the content.
                Box(Modifier.matchParentSize().alpha(if (dimContent) 0.35f else 0.7f).background(brush))
            }
            content()
        }
    }
    // The onClick overload of Surface is used only when a callback exists, so plain cards get no
    // click handling or ripple.
    if (onClick != null) {
        Surface(onClick = onClick, modifier = modifier, shape = theme.cardShape, color = containerColor, border = border, content = body)
    } else {
        Surface(modifier = modifier, shape = theme.cardShape, color = containerColor, border = border, content = body)
    }
}

/** Texture behind cards, only for the decorated themes. */
private fun cardTextureRes(theme: com.example.studyplanner.ui.theme.StudyThemeTokens): Int? = when {
    // decoratedBackground is checked first, so a theme with one of the isForest, isSuJian or
    // isZhiYu flags but no decorated background gets no texture; among the flags, the first true
    // one in this order wins.
    !theme.decoratedBackground -> null
    theme.isForest -> R.drawable.forest_paper_light
    theme.isSuJian -> R.drawable.sujian_paper_texture
    theme.isZhiYu -> R.drawable.zhiyu_felt_card_ivory
    else -> null
}

/** 卡片上的小图标操作按钮。 */
@Composable
fun TaskActionIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A fixed 36 dp button holding a 20 dp icon; only the container color is taken from the theme,
    // and the other colors, including the disabled ones, come from the filled tonal defaults.
    FilledTonalIconButton(
        onClick = onClick,
        modifier = modifier.size(36.dp),
        enabled = enabled,
        colors = IconButtonDefaults.filledTonalIconButtonColors(
            containerColor = LocalStudyTheme.current.actionButtonContainerColor,
        ),
    ) {
        Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(20.dp))
    }
}

/** 图片未加载或无法读取时的占位内容。 */
@Composable
fun ImagePlaceholderContent() {
    // Fills all space the parent gives it and centres the icon and message both ways.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Outlined.Image, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("图片暂时无法显示", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Passes every argument unchanged to TextButton and applies no theme token.
 */
@Composable
fun ThemedTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}

/**
 * Same as OutlinedButton except the outline, which is 1 dp in the theme's card border color so it
 * matches ThemedCardSurface.
 */
@Composable
fun ThemedOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        border = BorderStroke(1.dp, LocalStudyTheme.current.cardBorderColor),
        content = content,
    )
}

/**
 * Only the selected container color is overridden, using primaryContainer, the same fill a
 * selected DateCell uses; all other chip colors stay at their defaults.
 */
@Composable
fun ThemedFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: @Composable (() -> Unit)? = null,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        modifier = modifier,
        enabled = enabled,
        leadingIcon = leadingIcon,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
        ),
    )
}

// Labels shared by the editing dialogs.
@Composable
fun saveButtonLabel() = Text("保存")

@Composable
fun dismissButtonLabel() = Text("取消")

/**
 * Each of these label functions emits one Text with a fixed string and returns nothing, so it can
 * be passed wherever a composable slot is expected.
 */
@Composable
fun eatenAtLabel() = Text("就餐时间")

@Composable
fun eatenAtPlaceholder() = Text("例如 12:30")

@Composable
fun noteLabel() = Text("吃了什么")

@Composable
fun notePlaceholder() = Text("写下这一餐的内容")

@Composable
fun clearImageLabel() = Text("移除图片")
