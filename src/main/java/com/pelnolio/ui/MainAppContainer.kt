/*
 * Hosts the app's top-level screen. It holds the shared train list, loading flags and selected
 * train id, loads trains once, then polls the repository on the interval taken from settings. Its
 * content box shows one of four menu screens. At 600dp width or more a navigation rail sits beside
 * the content; below that a floating bottom bar overlays the content, and each screen receives a
 * bottom padding that keeps it clear of the bar. Screens are wrapped in a saveable state holder
 * keyed by the menu, so each screen's saved state persists while another menu is shown.
 */
package com.pelnolio.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelnolio.data.SettingsManager
import com.pelnolio.data.TrainRepository
import com.pelnolio.model.TrainItem
import com.pelnolio.ui.map.TrainMapScreen
import com.pelnolio.ui.settings.SettingsScreen
import com.pelnolio.ui.stations.StationsScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * When callers pass nothing, the repository is created once per composition via remember, and the
 * settings manager comes from its getInstance call for the current context.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun MainAppContainer(
    repository: TrainRepository = remember { TrainRepository() },
    settingsManager: SettingsManager = SettingsManager.getInstance(LocalContext.current)
) {
    // rememberSaveable lets the chosen menu survive recreation such as rotation; the app starts on
    // TRAINS.
    var selectedMenu by rememberSaveable { mutableStateOf(AppSubMenu.TRAINS) }
    // Keeps each menu's rememberSaveable state under its enum key, so switching away and back
    // restores that screen's state.
    val saveableStateHolder = rememberSaveableStateHolder()
    
    // Global state so selections survive navigation menu switches
    var selectedTrainId by remember { mutableStateOf<String?>(null) }
    
    // Coroutines launched from this scope are cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()
    // Held with plain remember, so the list is lost on recreation and the initial load in the
    // effect below runs again.
    var trains by remember { mutableStateOf<List<TrainItem>>(emptyList()) }
    // Starts true so the first frames show loading before the effect has fetched anything.
    var isLoading by remember { mutableStateOf(true) }
    var isSilentRefreshing by remember { mutableStateOf(false) }
    var lastUpdateMillis by remember { mutableStateOf(System.currentTimeMillis()) }

    // Intercept system back button to navigate back to TRAINS if not already there
    BackHandler(enabled = selectedMenu != AppSubMenu.TRAINS) {
        // Back returns to TRAINS from any other menu; on TRAINS the handler is disabled, so back
        // falls through to the next handler.
        selectedMenu = AppSubMenu.TRAINS
    }

    val settingsState by settingsManager.settings.collectAsState()
    // Reading the interval here and keying the effect on it restarts polling whenever the setting
    // changes.
    val refreshInterval = settingsState.refreshIntervalSeconds

    // Manual refresh skips while the flag is set. The finally block clears the flag even if the
    // fetch throws or is cancelled. An empty result keeps the previous list and timestamp.
    val refreshData: () -> Unit = {
        if (!isSilentRefreshing) {
            scope.launch {
                isSilentRefreshing = true
                try {
                    val fetchedTrains = repository.getLiveTrains()
                    if (fetchedTrains.isNotEmpty()) {
                        trains = fetchedTrains
                        lastUpdateMillis = System.currentTimeMillis()
                    }
                } finally {
                    isSilentRefreshing = false
                }
            }
        }
    }

    // Changing the interval cancels this block and starts it again. The initial fetch runs only
    // while the list is empty, so a restart with trains already loaded goes straight to polling.
    LaunchedEffect(refreshInterval) {
        // Initial load
        if (trains.isEmpty()) {
            isLoading = true
            // Unlike the refreshes, this assigns the result even when it is empty, so a later
            // restart of the effect loads again.
            trains = repository.getLiveTrains()
            isLoading = false
            lastUpdateMillis = System.currentTimeMillis()
        }
        
        // Auto-refresh loop
        if (refreshInterval <= 0) return@LaunchedEffect
        
        // With an interval of 0 or less the early return leaves only the initial load. Otherwise
        // it waits, fetches and repeats until the effect is cancelled.
        while (isActive) {
            // The Long literal makes the wait in milliseconds a Long, e.g. an interval of 30 gives
            // 30000 ms.
            delay(refreshInterval * 1000L)
            isSilentRefreshing = true
            try {
                // Same rule as manual refresh: an empty fetch leaves the shown list untouched.
                val fetchedTrains = repository.getLiveTrains()
                if (fetchedTrains.isNotEmpty()) {
                    trains = fetchedTrains
                    lastUpdateMillis = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                // A failed fetch is only printed; the loop continues to the next tick.
                e.printStackTrace()
            } finally {
                isSilentRefreshing = false
            }
        }
    }

    BoxWithConstraints {
        // Width decides the layout: 600dp or wider uses the rail, narrower uses the floating bar.
        val isTabletOrDesktop = maxWidth >= 600.dp
        // The bottom bar is hidden while the keyboard is showing.
        val showBottomBar = !isTabletOrDesktop && !WindowInsets.isImeVisible

        // Reserve room for the floating bottom bar plus the device navigation bar
        val bottomInsetPadding = if (showBottomBar) {
            // Bar area plus the system navigation bar height, e.g. 96dp + 48dp = 144dp. Screens
            // use this as bottom padding so their last items are not hidden under the bar.
            96.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        } else {
            0.dp
        }

        // On wide screens the Scaffold pads every safe-drawing side. On phones it leaves out the
        // bottom, which the floating bar and bottomInsetPadding handle.
        val parentContentInsets = if (isTabletOrDesktop) {
            WindowInsets.safeDrawing
        } else {
            // The bottom inset is handled by the floating navigation instead
            WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
        }

        Scaffold(
            contentWindowInsets = parentContentInsets
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .consumeWindowInsets(innerPadding)
            ) {
                // Insets consumed by the parent Box are not applied again, so imePadding adds only
                // the keyboard height beyond the padding already given.
                Row(modifier = Modifier.fillMaxSize().imePadding()) {
                    // NavigationRail for expanded/wide screens
                    if (isTabletOrDesktop) {
                        NavigationRail(
                            containerColor = MaterialTheme.colorScheme.surface
                        ) {
                            // One rail item per enum entry, in declaration order.
                            AppSubMenu.entries.forEach { menu ->
                                NavigationRailItem(
                                    selected = selectedMenu == menu,
                                    onClick = { selectedMenu = menu },
                                    icon = { Icon(menu.icon, contentDescription = null) },
                                    label = { Text(menu.title) }
                                )
                            }
                        }
                    }

                    // weight(1f) gives the content all the width the rail leaves.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    ) {
                        // The key must be the menu itself so that each screen's saved state stays
                        // separate.
                        saveableStateHolder.SaveableStateProvider(selectedMenu) {
                            when (selectedMenu) {
                                AppSubMenu.MAP -> {
                                    // find returns null when the selected id is no longer in the
                                    // list, so the map shows no selection while the id itself is
                                    // kept.
                                    val selectedTrain = trains.find { it.id == selectedTrainId }
                                    TrainMapScreen(
                                        trains = trains,
                                        isLoading = isLoading,
                                        isRefreshing = isSilentRefreshing,
                                        selectedTrain = selectedTrain,
                                        onTrainSelected = { selectedTrainId = it?.id },
                                        onRefresh = refreshData,
                                        modifier = Modifier.fillMaxSize(),
                                        bottomInsetPadding = bottomInsetPadding,
                                        settingsManager = settingsManager
                                    )
                                }
                                AppSubMenu.TRAINS -> {
                                    // The TRAINS screen shares the list and refresh callback with
                                    // the map, so both show the same data.
                                    TrainTrackerScreen(
                                        repository = repository,
                                        trainsList = trains,
                                        isListLoading = isLoading,
                                        onRefreshList = refreshData,
                                        onViewOnMap = { train ->
                                            selectedTrainId = train.id
                                            selectedMenu = AppSubMenu.MAP
                                        },
                                        modifier = Modifier.fillMaxSize(),
                                        isRefreshing = isSilentRefreshing,
                                        bottomContentPadding = bottomInsetPadding,
                                        defaultOperator = settingsState.defaultOperator
                                    )
                                }
                                // The stations screen receives only the repository and padding,
                                // not the shared train list.
                                AppSubMenu.STATIONS -> {
                                    StationsScreen(
                                        repository = repository,
                                        modifier = Modifier.fillMaxSize(),
                                        bottomContentPadding = bottomInsetPadding
                                    )
                                }
                                // Settings edits flow back through settingsManager.settings, which
                                // can restart polling via refreshInterval.
                                AppSubMenu.SETTINGS -> {
                                    SettingsScreen(
                                        settingsManager = settingsManager,
                                        modifier = Modifier.fillMaxSize(),
                                        bottomInsetPadding = bottomInsetPadding
                                    )
                                }
                            }
                        }
                    }
                }

                // Floating Bottom Navigation Bar overlay for Phone screens
                if (showBottomBar) {
                    // Drawn after the Row, so it sits on top of the content. navigationBarsPadding
                    // lifts it above the system navigation bar.
                    FloatingAppNavigation(
                        selected = selectedMenu,
                        onSelect = { selectedMenu = it },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .navigationBarsPadding()
                            .padding(horizontal = 24.dp, vertical = 16.dp)
                    )
                }
            }
        }
    }
}
