/*
 * Clears the selected train when the map is tapped. The tap is consumed only if a train was
 * selected; otherwise it is passed on to other handlers.
 */
package com.pelnolio.ui.map

import androidx.compose.runtime.State

import com.pelnolio.model.TrainItem

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

class TrainMapEventsReceiver(
    private val updateSelectedTrain: (TrainItem?) -> Unit,
    private val currentSelectedTrain: State<TrainItem?>
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        if (currentSelectedTrain.value != null) {
            updateSelectedTrain(null)
            return true
        }
        return false
    }

    /**
     * Long presses are never handled here.
     */
    override fun longPressHelper(p: GeoPoint?): Boolean = false
}
