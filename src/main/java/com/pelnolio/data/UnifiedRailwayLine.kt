/*
 * A named railway line: its points plus min/max longitude and latitude.
 */
package com.pelnolio.data

import org.osmdroid.util.GeoPoint

data class UnifiedRailwayLine(
    val name: String,
    val minLon: Double,
    val minLat: Double,
    val maxLon: Double,
    val maxLat: Double,
    val coords: List<GeoPoint>
)
