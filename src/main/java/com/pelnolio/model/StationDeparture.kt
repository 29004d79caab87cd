package com.pelnolio.model

/**
 * Saída num dado apeadeiro.
 */
data class StationDeparture(
    val trainNumber: String,
    val origin: String,
    val destination: String,
    val scheduledTime: String,
    val estimatedTime: String,
    val delayMinutes: Int,
    val platform: String?,
    val status: String
)
