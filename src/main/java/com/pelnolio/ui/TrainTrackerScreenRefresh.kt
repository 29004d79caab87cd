/*
 * Reloads live trains into shared state, flagging loading while the fetch runs.
 */
package com.pelnolio.ui

import androidx.compose.runtime.MutableState

import com.pelnolio.data.TrainRepository
import com.pelnolio.model.TrainItem

internal suspend fun refreshLocalTrains(
    repository: TrainRepository,
    localLoading: MutableState<Boolean>,
    localTrains: MutableState<List<TrainItem>>,
) {
    localLoading.value = true
    try {
        localTrains.value = repository.getLiveTrains()
    } finally {
        // Cleared in finally, so a failed fetch still ends loading and keeps the old list.
        localLoading.value = false
    }
}
