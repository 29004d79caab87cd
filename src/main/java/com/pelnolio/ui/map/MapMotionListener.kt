/*
 * Turns osmdroid scroll and zoom callbacks into Compose state changes. Every event bumps a counter
 * that observers can key on, and a zoom also copies the map's current fractional zoom level.
 */
package com.pelnolio.ui.map

import androidx.compose.runtime.MutableState

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

class MapMotionListener(
    private val mapMotionKey: MutableState<Int>,
    private val mapView: MapView,
    private val currentZoom: MutableState<Double>
) : MapListener {
    override fun onScroll(event: ScrollEvent?): Boolean {
        mapMotionKey.value++
        return false
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        currentZoom.value = mapView.zoomLevelDouble
        mapMotionKey.value++
        return false
    }
}
