/*
 * Checks the train repository and its parsing helpers against a MockWebServer that answers each
 * request path from the routes map. Each test first fills routes through serve, then calls
 * TrainRepository or a parse helper. startServer must run before the repository reads
 * trains.api.base, and stopServer clears that property so the next test sets its own port. The
 * JSON builders stop and cpTrain make small feeds over stations A, B and C. marks turns a stop
 * list into a string of p, c and -, so the passed and current flags of every stop are compared in
 * one assertion.
 */
package com.pelnolio.data

import com.pelnolio.model.StationDeparture
import com.pelnolio.model.TrainItem
import com.pelnolio.model.TrainOperator
import com.pelnolio.model.TrainServiceType
import com.pelnolio.model.TrainStatus
import com.pelnolio.model.TrainStop
import java.io.IOException
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveDataTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and its own
     * routes.
     */
    private val server = MockWebServer()
    /**
     * Keyed by encoded path; serving a path again replaces its earlier answer, which
     * sampleTrainsWhenFeedsFailOrAreEmpty uses to swap the failures for empty feeds.
     */
    private val routes = mutableMapOf<String, MockResponse>()
    private val fertagusPath = "/v2/fertagus/vehicle-positions"
    private val cpPath = "/api/cache/trains/active"

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            // A path no test served gets 404, so an unexpected request gets an error status rather
            // than an empty 200.
            override fun dispatch(request: RecordedRequest) = routes[request.url.encodedPath] ?: MockResponse(404)
        }
        server.start()
        // The trailing slash is removed so that the base ends at the port and the repository's
        // paths, which start with a slash, join it with a single slash.
        System.setProperty("trains.api.base", server.url("/").toString().removeSuffix("/"))
    }

    @After fun stopServer() {
        System.clearProperty("trains.api.base")
        server.close()
    }

    /**
     * The status defaults to 200; a test passes 500 to make a feed fail.
     */
    private fun serve(path: String, body: String, code: Int = 200) {
        routes[path] = MockResponse(code, body = body)
    }

    /**
     * One trainStops entry with a station code and designation and a fixed departure time.
     */
    private fun stop(code: String, name: String) =
        """{"station": {"code": "$code", "designation": "$name"}, "departure": "10:00"}"""

    /**
     * An entry of the cp feed with stops A, B and C and lastStationCode B; the status decides
     * whether B counts as passed or current.
     */
    private fun cpTrain(number: Int, service: String, status: String) = """{"train_id": "$number",
        "data": {"status": {"trainNumber": $number, "status": "$status", "lastStationCode": "B"}},
        "fixed": {"trainService": {"code": "$service"},
                  "trainStops": [${stop("A", "Alfa")}, ${stop("B", "Beta")}, ${stop("C", "Gama")}]}}"""

    // p passed, c current, - ahead
    private fun marks(stops: List<TrainStop>) =
        stops.joinToString("") { if (it.isCurrent) "c" else if (it.isPassed) "p" else "-" }

    /**
     * A live train with a single stop B at (1.0, 2.0); getTrainDetails takes those coordinates for
     * the fetched stop with code B, and statusFromDelay varies only its delayMinutes.
     */
    private val cpLive = TrainItem(
        "cp_131", "131", TrainOperator.CP, TrainServiceType.REGIONAL, "", "", "", "", "",
        currentPositionDescription = "", nextStop = "", progressPercent = 0f, isLiveRealTime = true,
        stops = listOf(TrainStop("Beta", "", "", latitude = 1.0, longitude = 2.0, stationCode = "B")),
    )

    /**
     * The expected order puts the two fertagus vehicles first, in the feed's key order, with ids
     * built as fertagus_ plus the key, and then the cp trains in array order.
     */
    @Test fun liveTrainsMergeFertagusThenCp() = runBlocking {
        serve(fertagusPath, """{"3504": {"lat": 38.70, "lng": -9.17, "bearing": 350},
            "3511": {"lat": 38.62, "lng": -9.12, "bearing": 140}}""")
        serve(cpPath, "[${cpTrain(700, "AP", "IN_TRANSIT")}, ${cpTrain(19215, "", "AT_STATION")}]")

        val trains = TrainRepository().getLiveTrains()

        assertEquals(listOf("fertagus_3504", "fertagus_3511", "cp_700", "cp_19215"), trains.map { it.id })
        assertEquals(listOf("Setúbal>Roma-Areeiro", "Roma-Areeiro>Setúbal"),
            trains.take(2).map { "${it.origin}>${it.destination}" })
        val cp = trains.drop(2)
        // Service code AP maps to ALFA_PENDULAR and the empty code to URBANO_CP.
        assertEquals(listOf(TrainServiceType.ALFA_PENDULAR, TrainServiceType.URBANO_CP), cp.map { it.serviceType })
        // With lastStationCode B, IN_TRANSIT leaves B passed (pp-) while AT_STATION makes B
        // current (pc-); either way the next stop is Gama, the first stop still ahead.
        assertEquals(listOf("pp-", "pc-"), cp.map { marks(it.stops) })
        assertEquals(listOf("Gama", "Gama"), cp.map { it.nextStop })
    }

    /**
     * A 500 and an empty feed ({} for one, [] for the other) must both give the same two sample
     * trains.
     */
    @Test fun sampleTrainsWhenFeedsFailOrAreEmpty() = runBlocking {
        val samples = listOf("fertagus_10243", "cp_ap_123")
        serve(fertagusPath, "", 500)
        serve(cpPath, "", 500)
        assertEquals(samples, TrainRepository().getLiveTrains().map { it.id })
        serve(fertagusPath, "{}")
        serve(cpPath, "[]")
        assertEquals(samples, TrainRepository().getLiveTrains().map { it.id })
    }

    @Test fun cpStopsAndNextStop() {
        val fallback = listOf(
            TrainStop("Beta", "", "", latitude = 1.0, longitude = 2.0, stationCode = "B"),
            TrainStop("gama", "", "", latitude = 3.0, longitude = 4.0),
        )
        // No stops in the JSON: the fallback stops, marked.
        val noJson = parseCpStops(JSONArray(), "B", "AT_STATION", fallback)
        // The fallback stops keep their own names; B, the last station with status AT_STATION, is
        // current and gama is ahead, giving c-.
        assertEquals(listOf("Beta", "gama"), noJson.map { it.stationName })
        assertEquals("c-", marks(noJson))
        // Coordinates from the fallback, by code, else by name.
        val located = parseCpStops(JSONArray("[${stop("B", "Outra")}, ${stop("C", "Gama")}]"), null, null, fallback)
        // The JSON stop B named Outra takes Beta's coordinates through the code match; C has no
        // code match and finds the fallback named gama, so the name match ignores case.
        assertEquals(listOf(1.0 to 2.0, 3.0 to 4.0), located.map { it.latitude to it.longitude })

        // Each row pairs a stop's time fields with the expected scheduled/actual pair: scheduled
        // prefers departure, then arrival, then ETD, then ETA; actual prefers ETD, then ETA, else
        // the scheduled time. A JSON null or the string null counts as absent, and no times at all
        // gives --:-- for both.
        val times = listOf(
            "'departure': '1', 'arrival': '2', 'ETD': '3', 'ETA': '4'" to "1/3",
            "'departure': null, 'arrival': '2', 'ETA': '4'" to "2/4",
            "'ETD': '3', 'ETA': '4'" to "3/3",
            "'ETA': '4'" to "4/4",
            "'departure': '1', 'arrival': '2'" to "1/1",
            "'departure': 'null', 'arrival': '2'" to "2/2",
            "" to "--:--/--:--",
        )
        // No last station and no fallback, so only the time fields matter here.
        val timed = parseCpStops(JSONArray(times.joinToString(",", "[", "]") { "{${it.first}}" }), null, null)
        assertEquals(times.map { it.second }, timed.map { "${it.scheduledTime}/${it.actualTime}" })

        val json = JSONArray("[${stop("A", "Alfa")}, ${stop("B", "Beta")}]")
        // A last station code that is the string null, or is blank, marks no stop, even with
        // AT_STATION.
        assertEquals(listOf("--", "--"), listOf("null", " ").map { marks(parseCpStops(json, it, "AT_STATION")) })

        // With no last station every stop is ahead, and nextCpStop is expected to give null there,
        // as it does when every stop is passed.
        val ahead = parseCpStops(json, null, null)
        assertNull(nextCpStop(ahead))
        assertNull(nextCpStop(ahead.map { it.copy(isPassed = true) }))
    }

    /**
     * The status is derived from delayMinutes alone: -1 gives CANCELLED, 2 gives ON_TIME and 3
     * gives DELAYED.
     */
    @Test fun statusFromDelay() {
        assertEquals(listOf(TrainStatus.CANCELLED, TrainStatus.ON_TIME, TrainStatus.DELAYED),
            listOf(-1, 2, 3).map { cpLive.copy(delayMinutes = it).status })
    }

    /**
     * The second departure has no origin, destination or delay, a null scheduledDeparture and a
     * blank platform: it is expected with empty strings, its arrival times 10:19 and 10:20 in
     * place of the departure times, delay 0 and platform null. A 500 for another station must
     * throw an IOException rather than return an empty list.
     */
    @Test fun stationDeparturesAndTheirHttpError() = runBlocking {
        serve("/api/station/94-1/upcoming", """{"upcoming": [
            {"trainNumber": "14210", "origin": "Setúbal", "destination": "Roma - Areeiro",
             "scheduledDeparture": "10:04", "estimatedDeparture": "10:06", "scheduledArrival": "10:03",
             "estimatedArrival": "10:05", "delay": 2, "platform": "Linha 1", "status": "Atrasado"},
            {"trainNumber": "14214", "scheduledDeparture": null, "scheduledArrival": "10:19",
             "estimatedArrival": "10:20", "platform": " ", "status": "Suprimido"}]}""")
        serve("/api/station/94-2/upcoming", "", 500)
        val repo = TrainRepository()
        assertEquals(listOf(
            StationDeparture("14210", "Setúbal", "Roma - Areeiro", "10:04", "10:06", 2, "Linha 1", "Atrasado"),
            StationDeparture("14214", "", "", "10:19", "10:20", 0, null, "Suprimido"),
        ), repo.getStationDepartures("94-1"))
        try {
            repo.getStationDepartures("94-2")
            fail("no IOException")
        } catch (e: IOException) {
        }
    }

    /**
     * For the live train, origin comes from db.trainOrigin and the delay from fixed.delay; with A
     * current at AT_STATION, the next stop is Beta.
     */
    @Test fun trainDetailsEnrichLiveCpTrainsOnly() = runBlocking {
        serve("/api/train/131", """{"fixed": {"trainNumber": 131, "delay": 5,
            "trainStops": [${stop("A", "Alfa")}, ${stop("B", "Beta")}]},
            "db": {"trainOrigin": {"designation": "Lisboa"}},
            "data": {"status": {"status": "AT_STATION", "lastStationCode": "A"}}}""")
        val repo = TrainRepository()

        val details = repo.getTrainDetails(cpLive)
        assertEquals(TrainServiceType.ALFA_PENDULAR, details.serviceType)
        assertEquals(listOf("Lisboa", "5", "Beta"), listOf(details.origin, "${details.delayMinutes}", details.nextStop))
        assertEquals(1.0 to 2.0, details.stops[1].latitude to details.stops[1].longitude)

        // A train of another operator comes back as the very same object and the request count
        // stays the same, so no request is made for it.
        val fertagus = cpLive.copy(operator = TrainOperator.FERTAGUS)
        val requests = server.requestCount
        assertSame(fertagus, repo.getTrainDetails(fertagus))
        assertEquals(requests, server.requestCount)
    }

    /**
     * The two stops become the two ends of the route, with four points from the track data between
     * them.
     */
    @Test fun routeFollowsTheLineBetweenTwoStops() {
        val stops = listOf(
            TrainStop("Cais do Sodré", "", "", latitude = 38.706, longitude = -9.1447),
            TrainStop("Oeiras", "", "", latitude = 38.687, longitude = -9.3147),
        )
        val route = RailwayTrackManager.getTrackPointsForStops(RuntimeEnvironment.getApplication(), "t1", stops)
        assertEquals(
            listOf(38.706 to -9.1447, 38.7031 to -9.176, 38.6973 to -9.2003, 38.6987 to -9.2295,
                38.6935 to -9.2915, 38.687 to -9.3147),
            route.map { it.latitude to it.longitude })
    }
}
