/*
 * Provides stateless Compose pieces shared by the rail screens, and two pure string helpers that
 * search and time display rely on. The composables hold no state of their own: the caller passes
 * in the current selection, counts or loading flag and receives taps through callbacks, so each
 * one redraws only when its arguments change. The helpers work on text alone. One folds accents
 * and case so that user input and station names compare equal, and the other pulls a clock time
 * out of mixed free text.
 */
package com.pelnolio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelnolio.model.TrainOperator
import java.text.Normalizer

/** Ponto e rótulo: dados em tempo real ou dados de exemplo. */
@Composable
fun LiveIndicator(hasLive: Boolean) {
    // One colour serves both the dot and the label, so the two always switch together: primary
    // when live, onSurfaceVariant for samples.
    val color = if (hasLive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color, CircleShape),
        )
        Text(
            text = if (hasLive) "Tempo real" else "Dados de exemplo",
            style = MaterialTheme.typography.labelMedium,
            color = color,
        )
    }
}

/**
 * Shows one chip for every TrainOperator entry, in declaration order, whether or not any train
 * belongs to that operator. A chip's count comes from counts and reads 0 when the map lacks that
 * operator. Tapping a chip reports its operator even when it is already selected.
 */
@Composable
fun OperatorFilters(
    operator: TrainOperator,
    counts: Map<TrainOperator, Int>,
    onOperatorChange: (TrainOperator) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(TrainOperator.entries) { op ->
            FilterChip(
                selected = op == operator,
                onClick = { onOperatorChange(op) },
                label = { Text("${op.displayName} (${counts[op] ?: 0})") },
            )
        }
    }
}

@Composable
fun RailEmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The caller's modifier comes first, so the 24 dp padding applies inside whatever size or
    // alignment the caller sets.
    Column(
        modifier = modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // The button shows only when both a label and an action are given.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(16.dp))
            Button(onClick = onAction) {
                Text(actionLabel)
            }
        }
    }
}

/**
 * \p{Mn} matches the non-spacing marks that NFD splits off accented letters: "ú" becomes "u" plus
 * a combining acute, and this pattern removes the acute. normalizeForSearch then lowercases and
 * trims, so "  Setúbal " ends as "setubal".
 */
private val combiningMarks = Regex("\\p{Mn}+")

/** Drops accents and case, so "setubal" finds "Setúbal". */
fun String.normalizeForSearch(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD).replace(combiningMarks, "").lowercase().trim()

// The first H:mm or HH:mm in the value; the digit lookbehind keeps "123:45" from reading as 23:45.
private val clockTime = Regex("(?<!\\d)([01]?\\d|2[0-3]):([0-5]\\d)")

/**
 * The HH:mm clock time the value holds, else null. "7:05" gives "07:05" and "2026-12-17T10:05:00"
 * gives "10:05"; "--:--", "Em Circulação" or "Previsto" give null.
 */
fun String.railClockOrNull(): String? {
    // find returns the earliest match, so a value holding two times yields the first one; with no
    // match the function returns null at once.
    val match = clockTime.find(this) ?: return null
    // Group 1 is the hour and may be a single digit, so it is padded: "7:05" gives "7", which
    // becomes "07". "24:00" never matches, because 2[0-3] rejects the 4 and the lookbehind blocks
    // a match that would start at the 4.
    return "${match.groupValues[1].padStart(2, '0')}:${match.groupValues[2]}"
}

/**
 * Both functions compile to static methods that take a single String, so without a distinct JVM
 * name their signatures would clash; a null value gives null.
 */
@JvmName("railClockOrNullOf")
fun railClockOrNull(value: String?): String? = value?.railClockOrNull()

/**
 * Tab heading in the style of the train list's header. The refresh button shows only when
 * onRefresh is given and is disabled while loading.
 */
@Composable
fun ScreenHeading(
    title: String,
    subtitle: String,
    onRefresh: (() -> Unit)? = null,
    isLoading: Boolean = false,
) {
    Surface(color = MaterialTheme.colorScheme.primaryContainer) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The title has weight 1f and fills the row, so the refresh button, when present, sits
            // at the far end.
            Row(modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 8.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text = title, modifier = Modifier.weight(1f).padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.displaySmall)
                // Untinted, the icon takes the Surface's content colour and dims when disabled.
                if (onRefresh != null) {
                    IconButton(onClick = onRefresh, enabled = !isLoading) {
                        Icon(imageVector = Icons.Default.Refresh, contentDescription = "Atualizar")
                    }
                }
            }
            Text(text = subtitle, modifier = Modifier.padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 20.dp), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun RailLoadingIndicator() {
    CircularProgressIndicator()
}
