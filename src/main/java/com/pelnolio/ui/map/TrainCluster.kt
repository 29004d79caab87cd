/*
 * Holds a group of trains drawn together at one center coordinate.
 */
package com.pelnolio.ui.map

import com.pelnolio.model.TrainItem

data class TrainCluster(val centerLat: Double, val centerLng: Double, val trains: List<TrainItem>)
