/*
 * Holds the fixed pieces of stats-screen UI as composable lambda values: list items, button labels
 * and icons. Because each is a val in one object, every caller passes the same lambda instance
 * rather than a new one on each recomposition. The receiver type of each value decides which slot
 * it fits.
 */
package com.example.studyplanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the stats screen. */
internal object StatsScreenContent {
    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content. The
     * subtitle says study time counts the actual minutes entered at completion.
     */
    internal val statsHeader: @Composable LazyItemScope.() -> Unit = {
        ScreenHeader("统计", "学习时长按完成时填写的实际分钟数计算")
    }

    /**
     * The button labels take a RowScope receiver to match a button's content slot, and each one
     * renders a single string.
     */
    internal val batchCompleteButtonText: @Composable RowScope.() -> Unit = {
        Text("批量完成")
    }

    internal val batchPostponeButtonText: @Composable RowScope.() -> Unit = {
        Text("推迟一天")
    }

    internal val batchArchiveButtonText: @Composable RowScope.() -> Unit = {
        Text("归档")
    }

    internal val exitBatchModeButtonText: @Composable RowScope.() -> Unit = {
        Text("退出")
    }

    internal val enterBatchModeButtonText: @Composable RowScope.() -> Unit = {
        Text("批量管理任务")
    }

    internal val overviewEmptyItem: @Composable LazyItemScope.() -> Unit = {
        TaskOverviewEmptyState()
    }

    internal val previousWeekIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronLeft, "上一周")
    }

    internal val nextWeekIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, "下一周")
    }

    /**
     * maxLines = 1 keeps this label from wrapping to a second line in a narrow button.
     */
    internal val currentWeekButtonText: @Composable RowScope.() -> Unit = {
        Text("回到本周", maxLines = 1)
    }

    /**
     * The null content description marks the icon as decorative, because the text after it already
     * names the action.
     */
    internal val addTaskButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, null)
        Spacer(Modifier.width(6.dp))
        Text("任务")
    }

    internal val searchFieldLabel: @Composable () -> Unit = {
        Text("搜索任务")
    }

    /**
     * This value has no scope receiver, unlike overviewEmptyItem, so it fits a plain slot such as
     * a card body.
     */
    internal val overviewEmptyCardContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "暂时没有任务",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "这里会集中显示普通任务和打卡任务，方便快速安排。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    /**
     * The primary-colour tint sets this edit icon apart from default icon colouring.
     */
    internal val editCheckInTemplateIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Edit,
            "编辑打卡任务",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
