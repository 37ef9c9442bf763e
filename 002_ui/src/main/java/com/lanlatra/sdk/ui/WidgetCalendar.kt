package com.lanlatra.sdk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.lanlatra.sdk.LitopisCalendar
import com.lanlatra.sdk.WidgetSpacing

/**
 * Accessible weekday header using [LitopisCalendar] order.
 */
@Composable
fun WidgetCalendarWeekdayHeader(
    locale: String,
    firstDayOfWeek: Int,
    spacing: WidgetSpacing,
) {
    // Column order is whatever LitopisCalendar returns for this locale and firstDayOfWeek; nothing
    // here reorders it.
    val labels = LitopisCalendar.weekdayLabels(locale, firstDayOfWeek)
    // mergeDescendants makes the row one accessibility node, so screen readers read all weekdays
    // together rather than stopping on each label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(spacing.xs()),
        verticalAlignment = Alignment.Top,
    ) {
        // Each label gets an equal share of the width, and its accessibilityLabel replaces the
        // short text for screen readers.
        labels.forEach { label ->
            Text(
                text = label.shortLabel,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = label.accessibilityLabel },
            )
        }
    }
}
