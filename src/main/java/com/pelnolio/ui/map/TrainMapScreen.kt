/*
 * Shows live trains on an osmdroid map, grouping nearby trains into counted markers and drawing
 * the route and stops of the selected train. One MapView is built per composition and kept for its
 * whole life. Compose state (the train list, the selection, the camera and the loaded route)
 * drives effects that clear and rebuild the marker and route overlays, while the tap-catching
 * events overlay and the user-location overlay survive every rebuild. The map listener is handed
 * mapMotionKey and currentZoom, and the clusters are keyed on both, so the grouping in screen
 * pixels is redone when the camera changes them.
 */
package com.pelnolio.ui.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.pelnolio.data.RailwayTrackManager
import com.pelnolio.data.SettingsManager
import com.pelnolio.model.TrainItem
import com.pelnolio.ui.components.TrainCard
import com.pelnolio.ui.components.TrainDetailDialog
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

// Opens over Portugal's rail network
private const val INITIAL_ZOOM = 7.0

// Trains closer than this on screen share one marker
private const val CLUSTER_DISTANCE_PX = 48.0

/**
 * Colours are packed ARGB values. Each hex literal exceeds Int.MAX_VALUE and is therefore a Long,
 * and toInt keeps the low 32 bits that Android's Paint reads as the colour.
 */
private const val CLUSTER_COLOR = 0xFF1565C0.toInt()
private const val TRAIN_COLOR = 0xFF2E7D32.toInt()
private const val SELECTED_COLOR = 0xFFD32F2F.toInt()
private const val STOP_COLOR = 0xFF424242.toInt()

@Composable
fun TrainMapScreen(
    trains: List<TrainItem>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    selectedTrain: TrainItem?,
    onTrainSelected: (TrainItem?) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    bottomInsetPadding: Dp = 0.dp,
    settingsManager: SettingsManager
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val settings by settingsManager.settings.collectAsState()

    // The events receiver and marker listeners outlive recompositions, so they read these
    val currentOnTrainSelected by rememberUpdatedState(onTrainSelected)
    // This is kept as a State rather than a delegate, so the events receiver can read .value at
    // tap time and see the latest selection.
    val currentSelectedTrain = rememberUpdatedState(selectedTrain)

    // mapViewRef lets startLocation, which the permission callback can also reach, find the map
    // only while it is attached. locationOverlayRef holds the single location overlay once it has
    // been created.
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    val locationOverlayRef = remember { mutableStateOf<MyLocationNewOverlay?>(null) }
    // Both values are passed to the map listener, and the clusters below are remembered against
    // them, so a change to either redoes the grouping.
    val mapMotionKey = remember { mutableStateOf(0) }
    val currentZoom = remember { mutableStateOf(INITIAL_ZOOM) }
    var routePoints by remember { mutableStateOf<List<GeoPoint>>(emptyList()) }
    var detailTrain by remember { mutableStateOf<TrainItem?>(null) }
    // Drawn once, as the overlays below are rebuilt on every scroll and zoom
    val stopIcon = remember(context) { circleIcon(context, STOP_COLOR, 8, null) }
    val trainIcon = remember(context) { circleIcon(context, TRAIN_COLOR, 16, null) }
    val selectedIcon = remember(context) { circleIcon(context, SELECTED_COLOR, 16, null) }

    // A tap on the empty map clears the selection
    val eventsOverlay = remember {
        MapEventsOverlay(TrainMapEventsReceiver({ currentOnTrainSelected(it) }, currentSelectedTrain))
    }
    // The view is built once and kept across recompositions. The user agent is set on osmdroid's
    // global Configuration before the view exists, so tile requests carry the app's package name.
    val mapView = remember {
        Configuration.getInstance().userAgentValue = context.packageName
        MapView(context).apply {
            setMultiTouchControls(true)
            controller.setZoom(INITIAL_ZOOM)
            controller.setCenter(GeoPoint(39.6, -8.2))
            // Kept first, so markers get taps before it
            overlays.add(eventsOverlay)
            addMapListener(MapMotionListener(mapMotionKey, this, currentZoom))
        }
    }
    // Publishes the map while the composable is in the tree. On disposal the ref is cleared first,
    // so a late call to startLocation returns early, and then onDetach tears the view down.
    DisposableEffect(mapView) {
        mapViewRef.value = mapView
        onDispose {
            mapViewRef.value = null
            mapView.onDetach()
        }
    }

    // Starts location if the user grants either permission; if both are denied, the map stays as
    // it is.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) startLocation(context, mapViewRef, locationOverlayRef)
    }

    // Keyed on the setting, so this runs on entry and again each time the setting flips. It never
    // asks for permission; it only uses one that is already granted.
    LaunchedEffect(settings.autoCenterLocation) {
        if (settings.autoCenterLocation && hasLocationPermission(context)) {
            startLocation(context, mapViewRef, locationOverlayRef)
        }
    }

    // Reads mapView.projection, so the result depends on the current zoom. For example, zooming in
    // one level doubles pixel distances: two trains 30 px apart share a marker, but at 60 px apart
    // they get two.
    val clusters = remember(trains, mapMotionKey.value, currentZoom.value) { clusterTrains(trains, mapView) }

    // Centres on a newly selected train and loads its route off the main thread
    LaunchedEffect(selectedTrain?.id) {
        // Cleared first so the previous train's route disappears at once; it stays empty when the
        // selection is cleared.
        routePoints = emptyList()
        val train = selectedTrain ?: return@LaunchedEffect
        if (train.latitude != null && train.longitude != null) {
            mapView.controller.animateTo(GeoPoint(train.latitude, train.longitude))
        }
        // Track building runs on Dispatchers.Default. If the selection changes meanwhile, this
        // coroutine is cancelled and its result is never assigned.
        routePoints = withContext(Dispatchers.Default) {
            RailwayTrackManager.getTrackPointsForStops(context, train.id, train.stops)
        }
    }

    // Rebuilds every overlay except the events and location ones
    LaunchedEffect(clusters, selectedTrain, routePoints) {
        // Identity comparison keeps exactly the two long-lived overlays; everything added below is
        // rebuilt from scratch on each run.
        mapView.overlays.removeAll { it !== eventsOverlay && it !== locationOverlayRef.value }
        if (routePoints.isNotEmpty()) {
            // The route is added first, so stops and train markers draw above the line. The stroke
            // is 5 dp converted to pixels, e.g. 13.75 px at density 2.75.
            mapView.overlays.add(Polyline().apply {
                setPoints(routePoints)
                outlinePaint.color = SELECTED_COLOR
                outlinePaint.strokeWidth = 5 * context.resources.displayMetrics.density
            })
        }
        selectedTrain?.stops?.forEach { stop ->
            if (stop.latitude != null && stop.longitude != null) {
                mapView.overlays.add(Marker(mapView).apply {
                    position = GeoPoint(stop.latitude, stop.longitude)
                    title = stop.stationName
                    setIcon(stopIcon)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    // Returning true consumes the tap, so tapping a stop neither opens the default
                    // info window nor reaches the events overlay that would clear the selection.
                    setOnMarkerClickListener { _, _ -> true }
                })
            }
        }
        for (cluster in clusters) {
            val marker = Marker(mapView)
            marker.position = GeoPoint(cluster.centerLat, cluster.centerLng)
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            // A cluster of two or more trains gets a 30 dp counted icon, drawn fresh on each
            // rebuild because its label differs; a single train uses one of the shared icons.
            if (cluster.trains.size > 1) {
                marker.title = "${cluster.trains.size} comboios"
                marker.setIcon(circleIcon(context, CLUSTER_COLOR, 30, cluster.trains.size.toString()))
                // Zooms in so the group splits apart
                marker.setOnMarkerClickListener { m, mv ->
                    mv.controller.animateTo(m.position, mv.zoomLevelDouble + 2, 500L)
                    // The animation raises the zoom by 2 over 500 ms, e.g. from 7.0 to 9.0, which
                    // quadruples on-screen distances, so members at least 12 px apart move outside
                    // the 48 px radius. Returning true marks the tap as handled.
                    true
                }
            } else {
                val train = cluster.trains.first()
                marker.title = "${train.markerLabel} ${train.number}"
                // Selection is matched by id, so a refreshed TrainItem for the same train still
                // gets the selected icon.
                marker.setIcon(if (train.id == selectedTrain?.id) selectedIcon else trainIcon)
                // The listener captures this train object, and the call goes through
                // currentOnTrainSelected so the latest handler is used.
                marker.setOnMarkerClickListener { _, _ ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    currentOnTrainSelected(train)
                    true
                }
            }
            mapView.overlays.add(marker)
        }
        // Editing the overlay list alone does not repaint; invalidate forces the map to redraw
        // with the new markers.
        mapView.invalidate()
    }

    Box(modifier = modifier) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }

        Column(
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With permission held, this goes straight to the location fix. Otherwise it requests
            // both fine and coarse location, and the launcher callback continues if either is
            // granted.
            FilledIconButton(onClick = {
                if (hasLocationPermission(context)) {
                    startLocation(context, mapViewRef, locationOverlayRef)
                } else {
                    permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
            }) {
                Icon(imageVector = Icons.Default.MyLocation, contentDescription = "A minha localização")
            }
            FilledIconButton(onClick = onRefresh, enabled = !isRefreshing) {
                if (isRefreshing) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(imageVector = Icons.Default.Refresh, contentDescription = "Atualizar mapa")
                }
            }
        }

        // The selected train's card sits above the bottom inset. Tapping it opens the detail
        // dialog, and its close button clears the selection through onTrainSelected.
        selectedTrain?.let { train ->
            TrainCard(
                train = train,
                onClick = { detailTrain = train },
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = bottomInsetPadding + 16.dp),
                onClose = { onTrainSelected(null) }
            )
        }
    }

    // detailTrain is separate from selectedTrain, so the dialog stays open until it is dismissed,
    // even if the selection changes.
    detailTrain?.let { train ->
        TrainDetailDialog(train = train, onDismiss = { detailTrain = null })
    }
}

/**
 * Greedy grouping of located trains: each joins the first cluster whose first train lies within
 * CLUSTER_DISTANCE_PX on screen, else starts a new one. Depends only on the map's projection.
 */
internal fun clusterTrains(trains: List<TrainItem>, mapView: MapView): List<TrainCluster> {
    // A train missing either coordinate is skipped. Each train is compared with the pixel of each
    // group's first member, not with the group's centre. For trains at x=0, 40 and 80 on one row,
    // 40 joins the first group (40 < 48), but 80 starts a new group because it is 80 px from the
    // first.
    val projection = mapView.projection
    // Screen position of each cluster's first train, paired with its members
    val groups = mutableListOf<Pair<Point, MutableList<TrainItem>>>()
    for (train in trains) {
        val lat = train.latitude ?: continue
        val lng = train.longitude ?: continue
        val point = projection.toPixels(GeoPoint(lat, lng), null)
        val group = groups.firstOrNull { (first, _) ->
            hypot((first.x - point.x).toDouble(), (first.y - point.y).toDouble()) < CLUSTER_DISTANCE_PX
        }
        if (group != null) group.second.add(train) else groups.add(point to mutableListOf(train))
    }
    // The marker sits at the plain average of its members' latitudes and longitudes, so it can
    // differ from the first train's position used for grouping.
    return groups.map { (_, members) ->
        TrainCluster(members.mapNotNull { it.latitude }.average(), members.mapNotNull { it.longitude }.average(), members)
    }
}

/**
 * Either permission is enough, matching the launcher callback, which proceeds when any one of them
 * is granted.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Shows the user's position (overlay created once) and asks for one fix, which recentres the map.
 */
@SuppressLint("MissingPermission")
private fun startLocation(
    context: Context,
    mapViewRef: MutableState<MapView?>,
    locationOverlayRef: MutableState<MyLocationNewOverlay?>
) {
    // Returns quietly when no map is attached, e.g. after disposal.
    val mapView = mapViewRef.value ?: return
    // The overlay is created and enabled only on the first call; later calls reuse it and just ask
    // for a new fix.
    if (locationOverlayRef.value == null) {
        val overlay = MyLocationNewOverlay(GpsMyLocationProvider(context), mapView)
        overlay.enableMyLocation()
        locationOverlayRef.value = overlay
        mapView.overlays.add(overlay)
    }
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // One listener for both providers; it unregisters itself on the first fix
    val listener = ActiveLocationListener(lm, locationOverlayRef, mapViewRef)
    // Updates are requested with zero minimum time and distance on the main looper, and only from
    // enabled providers. With both providers disabled, no fix is requested and the map does not
    // move.
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
        if (lm.isProviderEnabled(provider)) {
            lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        }
    }
    mapView.invalidate()
}

/**
 * A filled circle of sizeDp, with an optional label drawn in white at its centre.
 */
private fun circleIcon(context: Context, color: Int, sizeDp: Int, label: String?): BitmapDrawable {
    // Density scales dp to pixels: 16 dp at density 2.75 gives 44 px, with toInt truncating any
    // fraction.
    val size = (sizeDp * context.resources.displayMetrics.density).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = color
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    if (label != null) {
        paint.color = Color.WHITE
        paint.textSize = size * 0.45f
        paint.textAlign = Paint.Align.CENTER
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the text is vertically centred: with ascent -10 and descent 3, the baseline sits 3.5 px
        // below the middle.
        canvas.drawText(label, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint)
    }
    return BitmapDrawable(context.resources, bitmap)
}
