/*
 * Shows a departures board for one key station chosen from a row of filter chips. A LaunchedEffect
 * keyed on the selected code and a refresh counter fetches that station's departures into local
 * state. The lazy column then shows a heading, the chips, a summary card for the station and one
 * of three bodies: loading, failure or empty, or the departure list. Each departure row is drawn
 * by StationDepartureCard, which formats times with railClockOrNull and builds a status label from
 * the status text and the delay. The refresh actions in the heading and the empty state both
 * increment the same counter, which restarts the fetch.
 */
package com.pelnolio.ui.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnolio.data.TrainRepository
import com.pelnolio.model.StationDeparture
import com.pelnolio.ui.components.RailEmptyState
import com.pelnolio.ui.components.ScreenHeading
import com.pelnolio.ui.components.railClockOrNull
import java.util.concurrent.CancellationException

@Composable
fun StationsScreen(
    repository: TrainRepository,
    modifier: Modifier = Modifier,
    bottomContentPadding: Dp = 0.dp,
) {
    // Remembered without keys, so the station list is read once while this composable stays in
    // composition; passing a different repository later does not reload it.
    val stations = remember { repository.getKeyStations() }
    val haptics = LocalHapticFeedback.current
    // Survives recreation through rememberSaveable and starts on the first station; first() throws
    // if the repository returns no stations.
    var selectedCode by rememberSaveable { mutableStateOf(stations.first().code) }
    // Throws NoSuchElementException if no station in the list has the selected code.
    val selectedStation = stations.first { it.code == selectedCode }
    var departures by remember { mutableStateOf<List<StationDeparture>>(emptyList()) }
    // Plain remember, so this state resets on recreation; starting at true means the first frame
    // shows the loading indicator before the effect runs.
    var isLoading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    // Only used as an effect key: bumping it from 0 to 1 reruns the fetch for the same station.
    var refreshToken by remember { mutableIntStateOf(0) }

    // A change to either key cancels the running block and starts a new one.
    LaunchedEffect(selectedCode, refreshToken) {
        isLoading = true
        loadFailed = false
        // Clearing the old list stops the previous station's departures from showing under the
        // newly selected heading.
        departures = emptyList()
        try {
            departures = repository.getStationDepartures(selectedCode)
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancellation from a key change or from leaving composition is not
            // recorded as a load failure.
            throw cancellation
        } catch (_: Exception) {
            // Any other exception turns on the failure state; the exception itself is discarded.
            loadFailed = true
        } finally {
            // Runs after success, failure or cancellation, so the spinner is cleared on every
            // path.
            isLoading = false
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(bottom = 24.dp + bottomContentPadding),
    ) {
        item {
            ScreenHeading(
                "Painel de Estações",
                "Horários e partidas em tempo real",
                onRefresh = { refreshToken++ },
                isLoading = isLoading,
            )
        }

        item {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by station code, so codes must be unique; LazyRow rejects duplicate keys.
                items(stations, key = { it.code }) { station ->
                    val selected = station.code == selectedCode
                    FilterChip(
                        selected = selected,
                        onClick = {
                            if (!selected) {
                                // Tapping the chip that is already selected does nothing: no
                                // haptic and no reload, because the effect keys do not change.
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                selectedCode = station.code
                            }
                        },
                        label = { Text(station.name) },
                    )
                }
            }
        }

        item {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text(selectedStation.name, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(6.dp))
                    Text(selectedStation.line, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        item { HorizontalDivider() }

        when {
            // Order matters: loading is checked first, so a stale failure or empty list is never
            // shown during a fetch.
            isLoading -> {
                item { LoadingIndicatorItem() }
            }

            // A failed fetch and a successful fetch that returns nothing share this item and
            // differ only in text; both offer a retry.
            loadFailed || departures.isEmpty() -> {
                item {
                    RailEmptyState(
                        title = if (loadFailed) "Não foi possível carregar as partidas" else "Sem partidas programadas",
                        message = if (loadFailed) {
                            "Por favor, verifique a ligação de rede e tente novamente."
                        } else {
                            "Não existem serviços com partida prevista para esta estação no período atual."
                        },
                        modifier = Modifier.fillMaxWidth(),
                        actionLabel = "Atualizar partidas",
                        onAction = { refreshToken++ },
                    )
                }
            }

            else -> {
                item { PartidasProgramadasHeader() }
                // No keys are given, so rows are identified by their position in the list.
                items(departures) { departure ->
                    StationDepartureCard(departure)
                }
            }
        }
    }
}

@Composable
fun StationDepartureCard(departure: StationDeparture) {
    // Matched case-insensitively on either substring, so "Suprimido" and "CANCELADO" both count as
    // suppressed.
    val suppressed = departure.status.contains("suprim", ignoreCase = true) ||
        departure.status.contains("cancel", ignoreCase = true)
    val scheduledTime = railClockOrNull(departure.scheduledTime)
    val estimatedTime = railClockOrNull(departure.estimatedTime)
    val platform = departure.platform
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.widthIn(min = 68.dp)) {
            // Falls back from estimated to scheduled to a dash when neither time parses.
            Text(
                estimatedTime ?: scheduledTime ?: "—",
                style = MaterialTheme.typography.titleLarge,
                fontFamily = FontFamily.Monospace,
            )
            // The struck-through scheduled time appears only when both times parse and differ,
            // e.g. estimated 10:07 against scheduled 10:00.
            if (estimatedTime != null && scheduledTime != null && estimatedTime != scheduledTime) {
                Text(
                    scheduledTime,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textDecoration = TextDecoration.LineThrough,
                )
            }
            // Suppression takes precedence over delay; a delay of zero or less reads "Pontual".
            // The error colour follows the same two conditions.
            Text(
                when {
                    suppressed -> "Suprimido"
                    departure.delayMinutes > 0 -> "+${departure.delayMinutes} min"
                    else -> "Pontual"
                },
                style = MaterialTheme.typography.labelMedium,
                color = if (suppressed || departure.delayMinutes > 0) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                },
            )
        }
        // Takes all the width left after the time column, which is at least 68dp wide.
        Column(Modifier.weight(1f)) {
            Text(departure.destination, style = MaterialTheme.typography.titleMedium)
            Text(
                "De ${departure.origin}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Comboio ${departure.trainNumber}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Null and whitespace-only platforms hide the badge; platform is a local val, so it
            // smart-casts to non-null below.
            if (!platform.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Surface(
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    shape = RoundedCornerShape(4.dp),
                ) {
                    // Adds the prefix only when it is missing: "3" becomes "Linha 3", while "linha
                    // 3" is shown unchanged.
                    Text(
                        if (platform.startsWith("Linha", ignoreCase = true)) platform else "Linha $platform",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
