package com.example.studyplanner.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.studyplanner.ui.theme.LocalStudyTheme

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

@Composable
private fun WidgetPreview(config: WidgetConfig, goalName: String?) {
    val dark = config.palette == WidgetPalette.Dark
    val fg = Color(if (dark) 0xFFF5F5F2 else 0xFF252729)
    val panelBg = Color(if (dark) 0xD1242629 else 0xE0F5F5F2)
    val title = when (config.scope) {
        // A Goal scope with no goal name yet falls back to a fixed prompt title.
        WidgetScope.Goal -> goalName ?: "选择目标"
        WidgetScope.Today -> "今日待办"
        WidgetScope.All -> "全部待办"
    }
    // Two backgrounds are stacked in one rounded shape: the fixed opaque colour goes down first,
    // and the palette's translucent panel colour (alpha byte D1 or E0) is drawn over it, so the
    // panel is always seen against the same backdrop.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .background(Color(0xFF879BA9), RoundedCornerShape(24.dp))
            .background(panelBg, RoundedCornerShape(24.dp))
            .padding(16.dp)
    ) {
        // The 0.28 and 0.72 weights add up to 1, so the two columns share whatever width is left
        // after the divider and its padding.
        Column(modifier = Modifier.weight(0.28f).fillMaxHeight()) {
            Text(title, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            // The count and task rows are fixed sample content. Only the title and the colours
            // follow the config.
            Text("2", color = fg, fontSize = 24.sp)
            // The weighted spacer takes up the free height and pushes the plus sign to the bottom.
            Spacer(Modifier.weight(1f))
            Text("＋", color = fg, fontSize = 28.sp)
        }
        // The divider is derived from fg, so it switches along with the palette.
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
