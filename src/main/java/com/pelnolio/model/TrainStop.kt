/*
 * Holds one route stop: string times, passed/current flags, optional coordinates and station code.
 */
package com.pelnolio.model

data class TrainStop(
    val stationName: String,
    val scheduledTime: String,
    val actualTime: String,
    val isPassed: Boolean = false,
    val isCurrent: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val stationCode: String? = null
)
