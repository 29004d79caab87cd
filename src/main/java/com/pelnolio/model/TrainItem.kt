/*
 * Describes one train with its route, timing, live position and stops, and derives two values from
 * its fields. The status and map label are recomputed on each read from delayMinutes and
 * serviceType, so they are never stored and cannot drift from those fields.
 */
package com.pelnolio.model

/**
 * Um comboio, com a sua posição e paragens.
 */
data class TrainItem(
    val id: String,
    val number: String,
    val operator: TrainOperator,
    val serviceType: TrainServiceType,
    val lineName: String,
    val origin: String,
    val destination: String,
    val departureTime: String,
    val arrivalTime: String,
    val delayMinutes: Int = 0,
    val currentPositionDescription: String,
    val nextStop: String,
    val progressPercent: Float,
    val platform: String? = null,
    val stops: List<TrainStop> = emptyList(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val isLiveRealTime: Boolean = false
) {
    /** Estado derivado do atraso; -1 indica comboio suprimido. */
    val status: TrainStatus
        get() = when {
            // Only exactly -1 means cancelled; any other negative delay falls through to ON_TIME.
            delayMinutes == -1 -> TrainStatus.CANCELLED
            // A delay of 1 or 2 minutes still counts as on time; 3 gives DELAYED.
            delayMinutes > 2 -> TrainStatus.DELAYED
            else -> TrainStatus.ON_TIME
        }

    /** Rótulo curto para apresentação no mapa, ex: "Intercidades (IC)". */
    val markerLabel: String get() = when (serviceType) {
        // The when has no else, so every new TrainServiceType constant needs its own label here.
        TrainServiceType.ALFA_PENDULAR -> "Alfa (AP)"
        TrainServiceType.INTERCIDADES -> "Intercidades (IC)"
        TrainServiceType.URBANO_CP -> "Urbano (U)"
        TrainServiceType.REGIONAL -> "Regional (R)"
        TrainServiceType.INTERREGIONAL -> "InterRegional (IR)"
        TrainServiceType.INTERNACIONAL -> "Internacional (IN)"
        // Unlike the other labels, this one adds no abbreviation in parentheses.
        TrainServiceType.FERTAGUS_SUB -> "Fertagus"
    }
}
