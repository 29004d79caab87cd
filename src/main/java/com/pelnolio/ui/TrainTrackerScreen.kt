/*
 * Shows a scrollable train-tracking list that the user narrows by operator and free-text search,
 * and opens a detail dialog for a selected train. Trains come from the caller's list or from an
 * internally loaded list; either source feeds one filtered list that drives the count line, the
 * empty state and the rows. One refresh lambda is shared by the header button, the empty-state
 * action and the first-load effect. Operator and query are saveable state, while the selected
 * train is plain remembered state handed to the row content and read by the dialog.
 */
package com.pelnolio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnolio.data.TrainRepository
import com.pelnolio.model.TrainItem
import com.pelnolio.model.TrainOperator
import com.pelnolio.ui.components.LiveIndicator
import com.pelnolio.ui.components.OperatorFilters
import com.pelnolio.ui.components.RailEmptyState
import com.pelnolio.ui.components.TrainDetailDialog
import com.pelnolio.ui.components.normalizeForSearch
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrainTrackerScreen(
    repository: TrainRepository = remember { TrainRepository() },
    trainsList: List<TrainItem>? = null,
    isListLoading: Boolean? = null,
    onRefreshList: (() -> Unit)? = null,
    onViewOnMap: ((TrainItem) -> Unit)? = null,
    modifier: Modifier = Modifier,
    isRefreshing: Boolean = false,
    bottomContentPadding: Dp = 0.dp,
    defaultOperator: TrainOperator = TrainOperator.ALL,
) {
    // Used for internal refreshes and passed to the rows; coroutines launched here are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The state holders themselves are kept, not only their delegated values, because
    // refreshLocalTrains receives them and writes the list and loading flag directly.
    val internalTrainsState = remember { mutableStateOf<List<TrainItem>>(emptyList()) }
    val internalTrains by internalTrainsState
    val internalIsLoadingState = remember { mutableStateOf(true) }
    val internalIsLoading by internalIsLoadingState

    // A caller-supplied list and loading flag replace the internal state completely. The internal
    // values then go unused, and the internal loading flag starts true so the skeleton shows until
    // the first internal load finishes. A list supplied without a flag counts as loaded.
    val trains = trainsList ?: internalTrains
    val isLoading = isListLoading ?: (trainsList == null && internalIsLoading)

    // defaultOperator is read only when this state is first created, so a later change to the
    // parameter does not reset a selection the user already made.
    var selectedOperator by rememberSaveable { mutableStateOf(defaultOperator) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // Kept with remember rather than rememberSaveable, so an open detail dialog is not restored
    // after the activity is recreated.
    val selectedTrainState = remember { mutableStateOf<TrainItem?>(null) }
    var selectedTrain by selectedTrainState

    // Rebuilt only when the callback, scope or repository changes. The trailing Unit makes the
    // lambda return Unit instead of the if/else value, which is a Job in the else branch, so it
    // fits onClick and onAction.
    val refreshTrains = remember(onRefreshList, scope, repository) {
        {
            // A caller's refresh callback takes priority over the repository, even when no caller
            // list is supplied.
            if (onRefreshList != null) {
                onRefreshList()
            } else scope.launch {
                refreshLocalTrains(repository, internalIsLoadingState, internalTrainsState)
            }
            Unit
        }
    }

    // Keyed on a Boolean, so new caller lists do not restart it; it runs on first composition and
    // again only when the caller stops supplying a list, for example a non-null list becoming null
    // triggers an internal load.
    LaunchedEffect(trainsList == null) {
        if (trainsList == null) refreshTrains()
    }

    // Recomputed only when the trains, operator or query change. The query is normalized once and
    // each field per train, so both sides compare in the same normalized form. A blank query
    // matches every train; otherwise any one of number, origin, destination, line, position
    // description or any stop's station name must contain it. A query naming an intermediate
    // station therefore matches trains that only pass through it.
    val filtered = remember(trains, selectedOperator, searchQuery) {
        val normalizedQuery = searchQuery.normalizeForSearch()
        trains.filter { t ->
            val operatorOk = selectedOperator == TrainOperator.ALL || t.operator == selectedOperator
            val queryOk = normalizedQuery.isBlank() ||
                t.number.normalizeForSearch().contains(normalizedQuery) ||
                t.origin.normalizeForSearch().contains(normalizedQuery) ||
                t.destination.normalizeForSearch().contains(normalizedQuery) ||
                t.lineName.normalizeForSearch().contains(normalizedQuery) ||
                t.currentPositionDescription.normalizeForSearch().contains(normalizedQuery) ||
                t.stops.any { it.stationName.normalizeForSearch().contains(normalizedQuery) }
            operatorOk && queryOk
        }
    }

    // Built from the full list, so chip counts ignore the search query. Every operator gets an
    // entry, zero if no train matches; ALL counts every train. With 10 trains, 4 of one operator,
    // ALL maps to 10 and that operator to 4.
    val counts = remember(trains) { TrainOperator.entries.associateWith { op -> trains.count { op == TrainOperator.ALL || it.operator == op } } }

    // The caller's bottom padding is added to a fixed 24dp, so the last row can scroll clear of
    // whatever the caller reports occupies the bottom edge.
    LazyColumn(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentPadding = PaddingValues(bottom = 24.dp + bottomContentPadding), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Surface(color = MaterialTheme.colorScheme.primaryContainer) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 8.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(text = "Tracking Comboios", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.12f),
                            ) {
                                Text(text = "ALPHA", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelSmall, letterSpacing = 0.sp)
                            }
                        }
                        // Disabled while loading or refreshing so a tap cannot start a second,
                        // overlapping refresh. Only the caller's isRefreshing swaps the icon for a
                        // spinner; internal loading just disables the button.
                        IconButton(onClick = refreshTrains, enabled = !isLoading && !isRefreshing) {
                            if (isRefreshing) {
                                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(imageVector = Icons.Default.Refresh, contentDescription = "Atualizar circulação", tint = MaterialTheme.colorScheme.onPrimaryContainer)
                            }
                        }
                    }
                    Text(text = "Circulação\nFerroviária.", modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.displaySmall)
                    Text(text = "Monitorização da rede nacional em tempo real.", modifier = Modifier.padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 20.dp), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        item {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                label = { Text("Pesquisar comboio, estação ou linha") },
                placeholder = { Text("Ex.: Cascais, 359, Oriente, Rossio") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        IconButton(onClick = { searchQuery = "" }) { Icon(Icons.Default.Close, contentDescription = "Limpar pesquisa") }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = MaterialTheme.colorScheme.surface, unfocusedContainerColor = MaterialTheme.colorScheme.surface),
            )
        }
        item {
            OperatorFilters(
                operator = selectedOperator,
                counts = counts,
                onOperatorChange = { selectedOperator = it },
            )
        }
        item {
            // Checked against all trains, not the filtered ones, so the live indicator does not
            // change with search or operator.
            val hasLive = trains.any { it.isLiveRealTime }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only exactly one result uses the singular: 1 gives "1 serviço", while 0 and 2
                // give "0 serviços" and "2 serviços".
                Text(
                    text = if (isLoading) {
                        "A consultar serviços em circulação…"
                    } else {
                        "${filtered.size} ${if (filtered.size == 1) "serviço" else "serviços"} em circulação"
                    },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                if (!isLoading) LiveIndicator(hasLive = hasLive)
            }
        }
        // Exactly one body is shown: the skeleton while loading, an empty state when nothing
        // passes the filter, otherwise the train rows.
        if (isLoading) {
            item { TrainListSkeleton() }
        } else if (filtered.isEmpty()) {
            item {
                // An empty source list and a filter that excludes everything get different texts
                // and actions. The first offers a refresh; the second clears the filters instead,
                // since the data is present.
                RailEmptyState(
                    title = if (trains.isEmpty()) "Sem informação de circulação" else "Nenhum serviço correspondente",
                    message = if (trains.isEmpty()) {
                        "Não foi possível carregar os dados de circulação de momento."
                    } else {
                        "Verifique os termos de pesquisa ou ajuste os filtros selecionados."
                    },
                    modifier = Modifier.fillMaxWidth(),
                    actionLabel = if (trains.isEmpty()) "Atualizar dados" else "Repor filtros",
                    onAction = {
                        if (trains.isEmpty()) refreshTrains() else {
                            // A blank query and the ALL operator make both filter conditions true
                            // for every train, so the full list comes back.
                            searchQuery = ""
                            selectedOperator = TrainOperator.ALL
                        }
                    },
                )
            }
        } else {
            // The row content receives the repository, scope and the selected-train state holder.
            // Both lookups receive the same filtered list that sets the item count, so indexes
            // line up with the rows being shown.
            val itemContent = TrainItemContent(filtered, repository, scope, selectedTrainState)
            items(filtered.size, TrainItemKeyLookup({ it.id }, filtered), TrainItemContentTypeLookup(NullContentType, filtered)) { itemContent(this, it) }
        }
    }

    // Drawn outside the list, so the dialog stays open even if a later filter or refresh drops the
    // selected train from the rows. Dismissing clears the selection, which removes the dialog.
    selectedTrain?.let { train ->
        TrainDetailDialog(
            train = train,
            onDismiss = { selectedTrain = null },
            onViewOnMap = onViewOnMap,
        )
    }
}
