/*
 * Turns a CP train's JSON stops into TrainStop values and marks its progress. parseCpStops builds
 * the stops, or takes fallbackStops, then flags them from the last station code and status.
 * nextCpStop reads those flags. Every string is read through cleanString, where blanks and "null"
 * count as absent.
 */
package com.pelnolio.data

import com.pelnolio.model.TrainStop
import org.json.JSONArray
import org.json.JSONObject

/** Extrai paragens CP; sem paragens no JSON usa `fallbackStops`, que também completa coordenadas. Mapeia por código ou nome. */
fun parseCpStops(
    stopsArray: JSONArray?,
    lastStationCode: String?,
    status: String?,
    fallbackStops: List<TrainStop> = emptyList(),
): List<TrainStop> {
    // Fallback stops keep their own codes, which drive the marking below.
    val stops = if (stopsArray == null || stopsArray.length() == 0) {
        fallbackStops
    } else {
        (0 until stopsArray.length()).map { i ->
            val jsonStop = stopsArray.getJSONObject(i)
            val station = jsonStop.optJSONObject("station")
            val code = station?.cleanString("code")
            val name = station?.cleanString("designation") ?: "Estação"

            // Codes are compared only when both sides have one; otherwise names are compared
            // ignoring case.
            val fallbackMatch = fallbackStops.firstOrNull { f ->
                if (code != null && f.stationCode != null) f.stationCode == code
                else f.stationName.equals(name, ignoreCase = true)
            }

            val departure = jsonStop.cleanString("departure")
            val arrival = jsonStop.cleanString("arrival")
            val etd = jsonStop.cleanString("ETD")
            val eta = jsonStop.cleanString("ETA")

            // For example, departure "10:00" and ETD "10:05" give scheduled 10:00 and actual
            // 10:05.
            val depTime = departure ?: arrival ?: etd ?: eta ?: "--:--"
            val arrTime = etd ?: eta ?: departure ?: arrival ?: "--:--"

            TrainStop(
                stationName = name,
                scheduledTime = depTime,
                actualTime = arrTime,
                latitude = (jsonStop.cleanString("latitude")?.toDoubleOrNull() ?: fallbackMatch?.latitude),
                longitude = (jsonStop.cleanString("longitude")?.toDoubleOrNull() ?: fallbackMatch?.longitude),
                stationCode = code,
            )
        }
    }

    val lastCode = lastStationCode
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    // If the code is unknown, this gives -1, like a missing code, and no stop is flagged.
    val currentSequence = if (lastCode != null) {
        stops.indexOfFirst { it.stationCode == lastCode }
    } else -1

    val atStation = status == "AT_STATION"

    // With the last station at index 2 and AT_STATION, stops 0 and 1 are passed and 2 is current;
    // with any other status, stops 0 to 2 are passed.
    return stops.mapIndexed { index, stop ->
        stop.copy(
            isPassed = currentSequence >= 0 &&
                (index < currentSequence || (index == currentSequence && !atStation)),
            isCurrent = currentSequence >= 0 && index == currentSequence && atStation,
        )
    }
}

fun nextCpStop(stops: List<TrainStop>): TrainStop? {
    val hasPassed = stops.any { it.isPassed || it.isCurrent }
    // A train with no passed or current stop has no next stop.
    if (!hasPassed) return null
    return stops.firstOrNull { !it.isPassed && !it.isCurrent }
}

/** Valor aparado, ou null se ausente, vazio ou o literal "null". */
private fun JSONObject.cleanString(key: String): String? {
    // isNull covers both a missing key and JSON null.
    if (isNull(key)) return null
    return optString(key)
        .trim()
        .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
}
