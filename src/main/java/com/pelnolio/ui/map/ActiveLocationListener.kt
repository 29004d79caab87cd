/*
 * Feeds one location fix to the map and then stops listening. It hands the fix to the location
 * overlay and moves the camera to it at zoom 15. It then unregisters itself from the
 * LocationManager, so later fixes are ignored. The overlay and the map are read from their
 * MutableState holders at call time, so either may be null and is then skipped.
 */
package com.pelnolio.ui.map

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import androidx.compose.runtime.MutableState

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class ActiveLocationListener(
    private val lm: LocationManager,
    private val locationOverlayRef: MutableState<MyLocationNewOverlay?>,
    private val mapViewRef: MutableState<MapView?>
) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        try {
            val overlay = locationOverlayRef.value
            if (overlay != null) {
                // Force the overlay to act on this location manually
                @Suppress("DEPRECATION")
                overlay.onLocationChanged(loc, null)
            }
            
            val map = mapViewRef.value
            // post runs the camera move on the map view's UI thread. The state is read again
            // inside the block because it may have changed, for example to null, before the
            // runnable runs.
            map?.post {
                 val mv = mapViewRef.value
                 mv?.controller?.animateTo(GeoPoint(loc.latitude, loc.longitude))
                 mv?.controller?.setZoom(15.0)
            }
            // Stop updates once a fix arrives
            lm.removeUpdates(this)
        } catch (e: Exception) {
            // Ignore
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
