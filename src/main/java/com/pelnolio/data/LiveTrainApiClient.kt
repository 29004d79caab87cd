/*
 * Fetches live train data from two JSON HTTP APIs and maps it to TrainItem and StationDeparture
 * models. Each public suspend method builds a GET request with a fixed User-Agent and runs it
 * blocking on Dispatchers.IO through the shared OkHttpClient. It then parses the body with
 * org.json and maps the fields to models. The Fertagus feed gives only positions, so place, next
 * station, progress, direction and a stop list are derived from latitude and bearing by
 * estimateFertagusLocation and getFertagusStopsTemplate. The CP methods pass raw stops to
 * parseCpStops and nextCpStop and use identifyCpService's train-number ranges as a fallback for
 * service type, line and endpoints. getStationUpcoming lets network and JSON errors reach its
 * caller, while the other three fetchers print them and return a partial or empty list, or null,
 * rethrowing only cancellation.
 */
package com.pelnolio.data

import com.pelnolio.model.StationDeparture
import com.pelnolio.model.TrainItem
import com.pelnolio.model.TrainOperator
import com.pelnolio.model.TrainServiceType
import com.pelnolio.model.TrainStop
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client gives up after 8 seconds connecting or 10 seconds waiting for data. A caller
 * may pass its own client, and every request from this instance then uses it.
 */
class LiveTrainApiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
) {

    // The JVM system property trains.api.base, when set (e.g. http://127.0.0.1:8080), replaces both
    // API hosts.
    private val fertagusBase = System.getProperty("trains.api.base") ?: "https://api.livetagus.pt"
    /**
     * Both base URLs are read once, when the instance is built, so changing the property later has
     * no effect on an existing client.
     */
    private val cpBase = System.getProperty("trains.api.base") ?: "https://comboios-api.example"

    // Trims the value and treats blank strings and a literal "null" as missing.
    private fun cleanJsonString(value: String?): String? {
        // A null input returns null at once; otherwise surrounding whitespace is removed before
        // the checks, so "  12:05 " becomes "12:05".
        val trimmed = value?.trim() ?: return null
        // Examples: "" and "   " give null, and "NULL" or "Null" also give null because the
        // comparison ignores case.
        if (trimmed.isEmpty() || trimmed.equals("null", ignoreCase = true)) return null
        return trimmed
    }

    /**
     * Fetches the live vehicle positions from the LiveTagus API for Fertagus.
     */
    suspend fun getLiveFertagusTrains(): List<TrainItem> = withContext(Dispatchers.IO) {
        // Items are added as each vehicle is parsed, so if parsing fails partway the vehicles
        // already added are still returned.
        val trainItems = mutableListOf<TrainItem>()
        try {
            val request = Request.Builder()
                .url("$fertagusBase/v2/fertagus/vehicle-positions")
                .header("User-Agent", "PelnoLio/1.0")
                .build()

            val response = client.newCall(request).execute()
            // A non-2xx reply is closed to release the connection and yields an empty list rather
            // than an error.
            if (!response.isSuccessful) {
                response.close()
                return@withContext trainItems
            }

            // string() reads the whole body into memory; a response with no body gives an empty
            // list.
            val jsonStr = response.body?.string() ?: return@withContext emptyList()
            val root = JSONObject(jsonStr)

            // The root object is keyed by vehicle id. A value that is not an object makes
            // getJSONObject throw, which ends the loop and skips every remaining vehicle.
            val keys = root.keys()
            while (keys.hasNext()) {
                val vehicleId = keys.next()
                val vehicle = root.getJSONObject(vehicleId)
                
                // Missing coordinates become 0.0. A latitude of 0.0 matches none of the bands in
                // estimateFertagusLocation, so it gets the generic text with 0.5 progress. A
                // missing bearing of 0.0 counts as northbound.
                val lat = vehicle.optDouble("lat", 0.0)
                val lng = vehicle.optDouble("lng", 0.0)
                val bearing = vehicle.optDouble("bearing", 0.0)

                // Calculate along-track progress and real location
                val (locationText, nextStation, progress) = estimateFertagusLocation(lat, lng)

                // A roughly northbound bearing means the train comes from Setúbal and heads to Roma-Areeiro
                val isHeadingNorth = bearing < 45 || bearing > 315
                // Examples: bearing 30 or 350 gives Setúbal to Roma-Areeiro, while 45, 180 or
                // exactly 315 gives the southbound direction, because both comparisons are strict.
                val directionOrigin = if (isHeadingNorth) "Setúbal" else "Roma-Areeiro"
                val directionDest = if (isHeadingNorth) "Roma-Areeiro" else "Setúbal"

                // The departure time is a fixed status text, the arrival field holds a region
                // label rather than a time, and the delay is always 0. The platform depends only
                // on whether the latitude is above 38.74.
                trainItems.add(
                    TrainItem(
                        id = "fertagus_$vehicleId",
                        number = vehicleId,
                        operator = TrainOperator.FERTAGUS,
                        serviceType = TrainServiceType.FERTAGUS_SUB,
                        lineName = "Linha do Sul (Ponte 25 de Abril)",
                        origin = directionOrigin,
                        destination = directionDest,
                        departureTime = "Em Circulação",
                        arrivalTime = if (directionDest == "Roma-Areeiro") "Lisboa" else "Margem Sul",
                        delayMinutes = 0,
                        currentPositionDescription = locationText,
                        nextStop = nextStation,
                        progressPercent = progress,
                        platform = if (lat > 38.74) "Linha 3" else "Linha 1",
                        stops = getFertagusStopsTemplate(directionOrigin, directionDest, lat),
                        latitude = lat,
                        longitude = lng,
                        isLiveRealTime = true
                    )
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below cannot swallow it and leave the
            // coroutine running as if it had succeeded.
            throw e
        } catch (e: Exception) {
            // Any other failure, whether network or JSON, is printed, and whatever trainItems
            // holds at that point is returned.
            e.printStackTrace()
        }
        trainItems
    }

    /**
     * Fetches upcoming train departures for a given CP station.
     */
    suspend fun getStationUpcoming(stationCode: String): List<StationDeparture> = withContext(Dispatchers.IO) {
        // This method has no try/catch, so request and parse failures propagate to the caller as
        // exceptions.
        val request = Request.Builder()
            .url("$cpBase/api/station/$stationCode/upcoming")
            .header("User-Agent", "PelnoLio/1.0")
            .build()

        // use closes the response on every path, including when one of the throws below fires.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Station departures failed (HTTP ${response.code})")
            val jsonStr = response.body?.string() ?: throw IOException("Station departures response has no body")
            val jsonObj = JSONObject(jsonStr)
            // A missing or non-array "upcoming" key throws JSONException, which also propagates.
            val upcomingArr = jsonObj.getJSONArray("upcoming")

            val departures = ArrayList<StationDeparture>(upcomingArr.length())
            for (i in 0 until upcomingArr.length()) {
                val obj = upcomingArr.getJSONObject(i)
                // For times, a departure value is preferred over an arrival value. An entry whose
                // departure is missing, blank or "null" but whose arrival is "10:32" gets "10:32";
                // if both are absent the result is "". The platform stays null when cleaned to
                // nothing.
                departures.add(
                    StationDeparture(
                        trainNumber = obj.optString("trainNumber", ""),
                        origin = obj.optString("origin", ""),
                        destination = obj.optString("destination", ""),
                        scheduledTime = cleanJsonString(obj.optString("scheduledDeparture"))
                            ?: cleanJsonString(obj.optString("scheduledArrival"))
                            ?: "",
                        estimatedTime = cleanJsonString(obj.optString("estimatedDeparture"))
                            ?: cleanJsonString(obj.optString("estimatedArrival"))
                            ?: "",
                        delayMinutes = obj.optInt("delay", 0),
                        platform = cleanJsonString(obj.optString("platform")),
                        status = obj.optString("status", "")
                    )
                )
            }
            departures
        }
    }

    /**
     * Fetches live CP trains that are currently active.
     */
    suspend fun getLiveCpTrains(): List<TrainItem> = withContext(Dispatchers.IO) {
        // As in the Fertagus fetcher, a failure partway through returns the trains parsed so far.
        val trainItems = mutableListOf<TrainItem>()
        try {
            val request = Request.Builder()
                .url("$cpBase/api/cache/trains/active")
                .header("User-Agent", "PelnoLio/1.0")
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext trainItems
            }

            val jsonStr = response.body?.string() ?: return@withContext emptyList()
            // The body must be a JSON array; an object or malformed text throws and ends in the
            // catch with an empty list.
            val rootArr = JSONArray(jsonStr)

            for (i in 0 until rootArr.length()) {
                val trainObj = rootArr.getJSONObject(i)
                val trainId = trainObj.optString("train_id", "")

                // Entries lacking data or data.status are skipped silently instead of producing a
                // partial item.
                val dataObj = trainObj.optJSONObject("data") ?: continue
                val statusObj = dataObj.optJSONObject("status") ?: continue

                val trainNum = statusObj.optInt("trainNumber", 0)
                val delaySeconds = statusObj.optInt("delay", 0)
                // The delay is in seconds and integer division truncates toward zero: 150 s gives
                // 2 minutes, 59 s gives 0, and -90 s gives -1.
                val delayMins = delaySeconds / 60

                val lat = statusObj.optDouble("latitude", 0.0)
                val lng = statusObj.optDouble("longitude", 0.0)
                val rawStatus = statusObj.optString("status", "IN_TRANSIT")

                val fixedObj = trainObj.optJSONObject("fixed")
                // The code is trimmed and upper-cased so " ic " matches "IC". A missing fixed or
                // trainService object gives "", which falls to the number-based type.
                val serviceCode = fixedObj
                    ?.optJSONObject("trainService")
                    ?.optString("code", "")
                    ?.trim()
                    ?.uppercase()
                    .orEmpty()
                val dbObj = trainObj.optJSONObject("db")
                // Empty designations are turned into null so that the number-range defaults apply
                // instead of blank names.
                val dbOriginName = dbObj?.optJSONObject("trainOrigin")?.optString("designation", "")?.takeIf { it.isNotEmpty() }
                val dbDestinationName = dbObj?.optJSONObject("trainDestination")?.optString("designation", "")?.takeIf { it.isNotEmpty() }
                // The line name always comes from the number range, even when the service code
                // overrides the type. Train 720 with code "AP" becomes ALFA_PENDULAR on "Linha do
                // Norte".
                val (typeFromNumber, lineName, defaultOrigin, defaultDest) = identifyCpService(trainNum)
                val type = when (serviceCode) {
                    "AP" -> TrainServiceType.ALFA_PENDULAR
                    "IC" -> TrainServiceType.INTERCIDADES
                    "IN" -> TrainServiceType.INTERNACIONAL
                    "IR" -> TrainServiceType.INTERREGIONAL
                    "R" -> TrainServiceType.REGIONAL
                    "U" -> TrainServiceType.URBANO_CP
                    else -> typeFromNumber
                }
                val displayOrigin = dbOriginName ?: defaultOrigin
                val displayDestination = dbDestinationName ?: defaultDest

                // AT_STATION takes precedence. Otherwise a latitude of exactly 0.0 is read as "no
                // position" and gives the shorter text.
                val statusText = if (rawStatus == "AT_STATION") "Na estação de passageiros" else if (lat == 0.0) "Em marcha" else "Em circulação na via ferroviária"

                // Constructing real stops list
                val trainStopsArray = fixedObj?.optJSONArray("trainStops")
                // The live status code is preferred, and the static fixed code is used only when
                // it is blank or absent.
                val lastStopCode = cleanJsonString(statusObj.optString("lastStationCode"))
                    ?: cleanJsonString(fixedObj?.optString("lastStationCode"))
                val stopsList = parseCpStops(
                    stopsArray = trainStopsArray,
                    lastStationCode = lastStopCode,
                    status = rawStatus
                )
                val nextStopObj = nextCpStop(stopsList)
                // When no next stop is found, the placeholder depends on whether the train is
                // stopped at a station.
                val nextStation = nextStopObj?.stationName
                    ?: if (rawStatus == "AT_STATION") "Na estação" else "Próxima estação"

                // The departure time is the first parsed stop's scheduled time, cleaned, with "Em
                // Marcha" when there are no stops or the time is blank.
                val depTime = cleanJsonString(stopsList.firstOrNull()?.scheduledTime) ?: "Em Marcha"
                // The last raw JSON stop is read separately from the parsed list. For an empty
                // array the index is -1, optJSONObject gives null, and the chain falls back to
                // parsed times.
                val rawLastStop = trainStopsArray?.let { it.optJSONObject(it.length() - 1) }
                // An explicit JSON null or a missing "arrival" skips to the ETA; a value that
                // cleans to nothing also yields null here.
                val fixedArrival = if (rawLastStop != null && !rawLastStop.isNull("arrival")) {
                    cleanJsonString(rawLastStop.optString("arrival"))
                } else {
                    null
                }
                val fixedEta = rawLastStop?.takeIf { !it.isNull("ETA") }?.let { cleanJsonString(it.optString("ETA")) }
                // Order of preference: fixed arrival, then the last stop's ETA, then the last
                // parsed scheduled time, then "Previsto".
                val arrTime = fixedArrival ?: fixedEta ?: cleanJsonString(stopsList.lastOrNull()?.scheduledTime) ?: "Previsto"
                val eta = fixedArrival ?: fixedEta ?: arrTime

                // Progress is a fixed 0.5, and a coordinate of exactly 0.0 is stored as null so
                // the train shows no map position.
                trainItems.add(
                    TrainItem(
                        id = "cp_$trainId",
                        number = trainId,
                        operator = TrainOperator.CP,
                        serviceType = type,
                        lineName = lineName,
                        origin = displayOrigin,
                        destination = displayDestination,
                        departureTime = depTime,
                        arrivalTime = eta,
                        delayMinutes = delayMins,
                        currentPositionDescription = statusText,
                        nextStop = nextStation,
                        progressPercent = 0.5f,
                        platform = null,
                        stops = stopsList,
                        latitude = if (lat != 0.0) lat else null,
                        longitude = if (lng != 0.0) lng else null,
                        isLiveRealTime = true
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        }
        trainItems
    }

    /**
     * Fetches specific details for a single CP train.
     */
    suspend fun fetchCpTrainDetails(trainId: String, fallbackStops: List<TrainStop> = emptyList()): TrainItem? = withContext(Dispatchers.IO) {
        // Every failure other than cancellation ends in null, so callers cannot tell a network
        // error from a missing train.
        try {
            val request = Request.Builder()
                .url("$cpBase/api/train/$trainId")
                .header("User-Agent", "PelnoLio/1.0")
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext null
            }

            val jsonStr = response.body?.string() ?: return@withContext null
            val trainObj = JSONObject(jsonStr)

            val fixedObj = trainObj.optJSONObject("fixed")
            val dbObj = trainObj.optJSONObject("db")
            val dataObj = trainObj.optJSONObject("data")
            val statusObj = dataObj?.optJSONObject("status")

            // The chain moves on only when an object along the path is missing; the "db" data is
            // preferred over "fixed".
            val originName = dbObj?.optJSONObject("trainOrigin")?.optString("designation")
                ?: fixedObj?.optJSONObject("trainOrigin")?.optString("designation")
                ?: "Origem"
            val destName = dbObj?.optJSONObject("trainDestination")?.optString("designation")
                ?: fixedObj?.optJSONObject("trainDestination")?.optString("designation")
                ?: "Destino"

            // Unlike getLiveCpTrains, the number and delay come from "fixed", and the delay is
            // passed on as minutes without conversion.
            val trainNum = fixedObj?.optInt("trainNumber", 0) ?: 0
            val delayMins = fixedObj?.optInt("delay", 0) ?: 0

            // These stay null when the status object is absent, which the position text and
            // coordinates below handle.
            val lat = statusObj?.optDouble("latitude", 0.0)
            val lng = statusObj?.optDouble("longitude", 0.0)

            // Only the type and line are used; there is no service-code override here, so the type
            // depends on the number range alone.
            val (type, line) = identifyCpService(trainNum)

            val rawStatus = cleanJsonString(statusObj?.optString("status"))
            val lastCode = cleanJsonString(statusObj?.optString("lastStationCode"))
                ?: cleanJsonString(fixedObj?.optString("lastStationCode"))
            // The caller's fallbackStops are handed on to parseCpStops together with the live
            // status and last station code.
            val stops = parseCpStops(
                stopsArray = fixedObj?.optJSONArray("trainStops"),
                lastStationCode = lastCode,
                status = rawStatus,
                fallbackStops = fallbackStops
            )

            // Times are taken as given, without cleanJsonString. The GPS text shows four decimals,
            // so a latitude of 38.71234 appears as "38.7123".
            TrainItem(
                id = "cp_$trainId",
                number = trainId,
                operator = TrainOperator.CP,
                serviceType = type,
                lineName = line,
                origin = originName,
                destination = destName,
                departureTime = stops.firstOrNull()?.scheduledTime ?: "Em Marcha",
                arrivalTime = stops.lastOrNull()?.scheduledTime ?: "Previsto",
                delayMinutes = delayMins,
                // As in the live list, a missing or 0.0 latitude means no position was reported.
                currentPositionDescription = if (lat == null || lat == 0.0) "Em marcha" else "Posição GPS: ${String.format("%.4f", lat)}, ${String.format("%.4f", lng)}",
                nextStop = nextCpStop(stops)?.stationName ?: "Próxima Estação",
                progressPercent = 0.5f,
                stops = stops,
                latitude = lat?.takeIf { it != 0.0 },
                longitude = lng?.takeIf { it != 0.0 },
                isLiveRealTime = true
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Ranges are checked top to bottom and do not overlap. Example: 19050 gives the Cascais line,
     * and 140 or 0 gives the generic Regional fallback.
     */
    private fun identifyCpService(trainNum: Int): Quadruple<TrainServiceType, String, String, String> {
        return when {
            trainNum in 120..139 -> Quadruple(TrainServiceType.ALFA_PENDULAR, "Linha do Norte", "Lisboa Santa Apolónia", "Porto Campanhã")
            trainNum in 180..189 -> Quadruple(TrainServiceType.ALFA_PENDULAR, "Eixo Norte-Sul", "Porto Campanhã", "Faro")
            trainNum in 500..599 -> Quadruple(TrainServiceType.INTERCIDADES, "Linha da Beira Alta", "Guarda", "Lisboa Santa Apolónia")
            trainNum in 600..699 -> Quadruple(TrainServiceType.INTERCIDADES, "Linha do Alentejo / Algarve", "Lisboa Oriente", "Faro / Évora")
            trainNum in 700..799 -> Quadruple(TrainServiceType.INTERCIDADES, "Linha do Norte", "Lisboa Santa Apolónia", "Porto Campanhã")
            trainNum in 800..999 -> Quadruple(TrainServiceType.REGIONAL, "Linha do Oeste / Norte", "Caldas da Rainha", "Lisboa Santa Apolónia")
            trainNum in 15000..18999 -> Quadruple(TrainServiceType.URBANO_CP, "Linha de Sintra / Azambuja", "Sintra", "Lisboa Rossio / Oriente")
            trainNum in 19000..19999 -> Quadruple(TrainServiceType.URBANO_CP, "Linha de Cascais", "Cais do Sodré", "Cascais")
            else -> Quadruple(TrainServiceType.REGIONAL, "Rede Ferroviária Nacional", "Origem", "Destino")
        }
    }

    /**
     * Latitude bands run north to south with progress rising from 0.05 to 0.98, whatever the
     * direction of travel. Example: 38.70 gives the bridge text, Pragal and 0.35. Values in the
     * gaps, such as 38.725 or 38.6795, match no band and take the final generic case.
     */
    private fun estimateFertagusLocation(lat: Double, lng: Double): Triple<String, String, Float> {
        // Estimates the location along the Linha do Sul Lisbon-Setúbal path
        return if (lat >= 38.742) {
            Triple("Em Roma-Areeiro / Entrecampos", "Entrecampos", 0.05f)
        } else if (lat >= 38.730) {
            Triple("Em Sete Rios / Campolide", "Campolide", 0.15f)
        } else if (lat in 38.680..38.720) {
            Triple("A atravessar a Ponte 25 de Abril sobre o Rio Tejo", "Pragal", 0.35f)
        } else if (lat in 38.650..38.679) {
            Triple("Junto ao Pragal / Corroios", "Corroios", 0.50f)
        } else if (lat in 38.610..38.649) {
            Triple("Entre Foros de Amora e Fogueteiro", "Fogueteiro", 0.65f)
        } else if (lat in 38.580..38.609) {
            Triple("Zona de Coina / Penalva", "Coina", 0.80f)
        } else if (lat in 38.550..38.579) {
            Triple("Entre Pinhal Novo e Palmela", "Palmela", 0.90f)
        } else if (lat < 38.550 && lat > 38.000) {
            Triple("A chegar à estação de Setúbal", "Setúbal", 0.98f)
        } else {
            Triple("Em circulação na Linha do Sul", "Próxima Estação", 0.5f)
        }
    }

    /**
     * The template is ordered from Roma-Areeiro to Setúbal and has 13 stops. Its fixed coordinates
     * feed both the passed and current tests.
     */
    private fun getFertagusStopsTemplate(origin: String, destination: String, currentLat: Double): List<TrainStop> {
        val template = listOf(
            Triple("Roma-Areeiro", 38.7458, -9.1332),
            Triple("Entrecampos", 38.7447, -9.1486),
            Triple("Sete Rios", 38.7401, -9.1670),
            Triple("Campolide", 38.7322, -9.1681),
            Triple("Pragal", 38.6662, -9.1796),
            Triple("Corroios", 38.6475, -9.1504),
            Triple("Foros de Amora", 38.6256, -9.1308),
            Triple("Fogueteiro", 38.6146, -9.1174),
            Triple("Coina", 38.5912, -9.0558),
            Triple("Penalva", 38.5861, -8.9984),
            Triple("Pinhal Novo", 38.6302, -8.9121),
            Triple("Palmela", 38.5719, -8.8728),
            Triple("Setúbal", 38.5305, -8.8850)
        )
        
        // A southern origin reverses the list, so the stops are shown in travel order from
        // Setúbal.
        val routeList = if (origin == "Setúbal" || origin == "Coina") {
            // Starting from the south: list the stops in reverse order, towards Roma-Areeiro
            template.reversed()
        } else {
            // Starting from Roma-Areeiro towards the south
            template
        }

        return routeList.map { (name, lat, lng) ->
            val isPassed = if (destination == "Roma-Areeiro") currentLat > lat else currentLat < lat
            val distanceToCurrent = Math.abs(currentLat - lat)
            // A stop is current within 0.015° of latitude, so several stops can be current at
            // once, and a passed stop can also be current. Example: southbound at 38.66, Pragal
            // (38.6662) is passed and current, while Corroios (38.6475, 0.0125 away) is current.
            val isCurrent = distanceToCurrent < 0.015

            // There is no timetable for these stops, so both times are the "--:--" placeholder.
            TrainStop(
                stationName = name,
                scheduledTime = "--:--",
                actualTime = "--:--",
                isPassed = isPassed,
                isCurrent = isCurrent,
                latitude = lat,
                longitude = lng
            )
        }
    }

}
