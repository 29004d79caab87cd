/*
 * Drives the map screen and its helpers under Robolectric: the full app, whose MapView shows the
 * trains that ApiServer serves, and bare MapViews in a plain Activity for the clustering and
 * location tests. mapView finds the osmdroid MapView in the view tree, markers and route read its
 * overlays, and tapAt draws the map before sending a synthetic touch. Location tests feed fixes
 * either straight to an ActiveLocationListener or through the shadow LocationManager, then let the
 * looper run before reading the map's centre and zoom.
 */
package com.pelnolio.ui.map

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import com.pelnolio.ApiServer
import com.pelnolio.data.SettingsManager
import com.pelnolio.model.TrainItem
import com.pelnolio.model.TrainOperator
import com.pelnolio.model.TrainServiceType
import com.pelnolio.screenTexts
import com.pelnolio.settle
import com.pelnolio.startApp
import com.pelnolio.tap
import com.pelnolio.waitFor
import com.pelnolio.waitForTrains
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MapTest {
    // Serves the stand-in's example trains: five around Lisbon and Alfa 131 near Entroncamento.
    @get:Rule val api = ApiServer()
    private val app = RuntimeEnvironment.getApplication()
    private val lm = app.getSystemService(LocationManager::class.java)!!

    private fun View.mapView(): MapView? =
        this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }

    private fun MapView.markers() = overlays.filterIsInstance<Marker>()

    /**
     * Gives null when there is no polyline, and also when there are several.
     */
    private fun MapView.route() = overlays.filterIsInstance<Polyline>().singleOrNull()

    // A finger's tap on the map at [p], once the map is drawn (markers take taps where they were drawn)
    private fun MapView.tapAt(p: GeoPoint) {
        draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
        // The projection turns the geo point into screen pixels for the current zoom and centre.
        val pt = projection.toPixels(p, null)
        val t = SystemClock.uptimeMillis()
        // DOWN and UP 50 ms apart, sharing one down time, make a single short tap.
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50)) {
            dispatchTouchEvent(MotionEvent.obtain(t, time, action, pt.x.toFloat(), pt.y.toFloat(), 0))
        }
        settle(600)
    }

    /**
     * Auto-centre is stored before the trains load and the map tab opens; the wait for markers
     * covers the time until the trains arrive.
     */
    private fun openMap(autoCentre: Boolean = false): MapView {
        val activity = startApp()
        SettingsManager.getInstance(activity).setAutoCenterLocation(autoCentre)
        waitForTrains()
        tap("Mapa")
        val map = activity.window.decorView.mapView()!!
        waitFor { map.markers().isNotEmpty() }
        return map
    }

    @Test fun mapGroupsTrainsAndShowsTheSelectedTrainsRoute() {
        val map = openMap()
        // The clustered trains share one marker titled by their count, while the train far from
        // them keeps its own title.
        assertEquals(setOf("5 comboios", "Alfa (AP) 131"), map.markers().map { it.title }.toSet())
        map.tapAt(map.markers().first { it.title == "Alfa (AP) 131" }.position)
        // Selecting the train shows its number and a close button, and draws its route.
        waitFor { "AP 131" in screenTexts() && "×" in screenTexts() && map.route() != null }
        assertTrue(map.route()!!.actualPoints.size > 6)
        tap("×")
        assertFalse("×" in screenTexts())
        // The panel is gone as soon as the tap settles, but the test waits for the route to be
        // removed.
        waitFor { map.route() == null }
    }

    /**
     * The id is built from the latitude, so trains in one test differ by position; null
     * coordinates are allowed.
     */
    private fun train(lat: Double?, lng: Double?) = TrainItem(
        "t$lat", "1", TrainOperator.CP, TrainServiceType.REGIONAL, "", "", "", "", "",
        currentPositionDescription = "", nextStop = "", progressPercent = 0f, latitude = lat, longitude = lng
    )

    /**
     * A MapView alone in a bare Activity, laid out so its projection works, without the rest of
     * the app.
     */
    private fun laidOutMap(): MapView {
        val map = MapView(app)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(map)
        settle(100)
        return map
    }

    /**
     * At zoom 8 the two located trains form one cluster centred on their mean, (38.70 + 38.71) / 2
     * = 38.705 and (-9.17 + -9.15) / 2 = -9.16, and the train without coordinates is left out. At
     * zoom 16 the same two points lie farther apart on screen and split into two clusters.
     */
    @Test fun clustersFollowScreenDistanceAtTheZoom() {
        val map = laidOutMap()
        val trains = listOf(train(38.70, -9.17), train(null, null), train(38.71, -9.15))
        map.controller.setZoom(8.0)
        val low = clusterTrains(trains, map).single()
        assertEquals(listOf(trains[0], trains[2]), low.trains)
        assertEquals(38.705, low.centerLat, 1e-9)
        assertEquals(-9.16, low.centerLng, 1e-9)
        map.controller.setZoom(16.0)
        assertEquals(2, clusterTrains(trains, map).size)
    }

    /**
     * With a train selected, a tap clears the selection and reports the tap handled; with nothing
     * selected, the tap is reported not handled.
     */
    @Test fun mapTapClearsOnlyASelection() {
        val selected = mutableStateOf<TrainItem?>(train(38.7, -9.1))
        val receiver = TrainMapEventsReceiver({ selected.value = it }, selected)
        assertTrue(receiver.singleTapConfirmedHelper(GeoPoint(38.0, -9.0)))
        assertNull(selected.value)
        assertFalse(receiver.singleTapConfirmedHelper(GeoPoint(38.0, -9.0)))
    }

    private fun fix(lat: Double, lng: Double) =
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }

    /**
     * The first fix moves the map centre to it at zoom 15, and the listener is no longer
     * registered with the LocationManager afterwards.
     */
    @Test fun firstFixCentresTheMapAndUnregisters() {
        val map = laidOutMap()
        val listener = ActiveLocationListener(lm, mutableStateOf(null), mutableStateOf(map))
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        listener.onLocationChanged(fix(41.15, -8.61))
        // Two seconds of looper time before the centre and zoom are read.
        settle(2_000)
        assertEquals(41.15, map.mapCenter.latitude, 1e-4)
        assertEquals(-8.61, map.mapCenter.longitude, 1e-4)
        assertEquals(15.0, map.zoomLevelDouble, 0.0)
        assertFalse(listener in shadowOf(lm).locationUpdateListeners)
    }

    /**
     * With permission granted and GPS enabled, opening the map with auto-centre on registers an
     * ActiveLocationListener, and a simulated fix then centres the map at zoom 15; waitFor polls
     * until the zoom and the latitude both match.
     */
    @Test fun autoCentreCentresTheOpenedMapOnTheUser() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val map = openMap(autoCentre = true)
        waitFor { shadowOf(lm).locationUpdateListeners.any { it is ActiveLocationListener } }
        shadowOf(lm).simulateLocation(fix(38.72, -9.14))
        waitFor { map.zoomLevelDouble == 15.0 && map.mapCenter.latitude in 38.7199..38.7201 }
        assertEquals(-9.14, map.mapCenter.longitude, 1e-4)
    }
}
