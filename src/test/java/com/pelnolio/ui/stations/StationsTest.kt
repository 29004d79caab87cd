/*
 * Tests the station boards: the default board and a switch to another station, the labels of each
 * departure, and reloading after a failed or empty answer. ApiServer answers each /upcoming
 * request from the boards queue while it has entries and otherwise from the files under
 * stubs/data, so a test queues its answers before openBoard, in the order the board will request
 * them. The queue is concurrent because the server's dispatcher polls it from its own thread.
 */
package com.pelnolio.ui.stations

import com.pelnolio.ApiServer
import com.pelnolio.screenTexts
import com.pelnolio.startApp
import com.pelnolio.tap
import com.pelnolio.waitFor
import com.pelnolio.waitForTrains
import java.util.concurrent.ConcurrentLinkedQueue
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Tall, so each board shows whole.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w700dp-h1400dp")
class StationsTest {
    /** Answers to the next station-board requests; when none is left, the stand-in's files answer. */
    private val boards = ConcurrentLinkedQueue<MockResponse>()

    @get:Rule
    val api = ApiServer { path -> if (path.endsWith("/upcoming")) boards.poll() else null }

    private fun openBoard() {
        startApp()
        waitForTrains()
        tap("Estações")
    }

    @Test
    fun showsTheDeparturesOfTheSelectedStation() {
        openBoard()
        waitFor { "Comboio 18412" in screenTexts() }
        // Only the texts from the board heading on count, so labels elsewhere on screen cannot
        // satisfy the check.
        val roma = screenTexts().dropWhile { it != "Partidas Programadas" }
        assertTrue(roma.containsAll(listOf("Alverca", "De Sintra", "Comboio 14213", "Comboio 14217")))
        // Pragal's board replaces the first one, so its train 18412 must be gone.
        tap("Pragal")
        waitFor { "Comboio 14210" in screenTexts() }
        assertTrue(screenTexts().containsAll(listOf("De Setúbal", "De Coina", "Comboio 14214")))
        assertFalse("Comboio 18412" in screenTexts())
    }

    /**
     * Each row reads estimated time, scheduled time, state, destination, De plus origin, train
     * number and platform. Status Cancelado shows Suprimido, a delay of 4 shows +4 min, and equal
     * times show a single time and Pontual. A bare platform number gains the Linha prefix, while
     * Linha 1 is left as it is.
     */
    @Test
    fun labelsEachDepartureByItsStateAndPlatform() {
        boards += MockResponse(
            body = """{"upcoming": [
            {"trainNumber": "1", "destination": "Faro", "origin": "Tunes", "scheduledDeparture": "10:00",
             "estimatedDeparture": "10:05", "delay": 5, "platform": "2", "status": "Cancelado"},
            {"trainNumber": "2", "destination": "Faro", "origin": "Tunes", "scheduledDeparture": "10:07",
             "estimatedDeparture": "10:11", "delay": 4, "platform": "3", "status": "Atrasado"},
            {"trainNumber": "3", "destination": "Faro", "origin": "Tunes", "scheduledDeparture": "10:15",
             "estimatedDeparture": "10:15", "delay": 0, "platform": "Linha 1", "status": "Programado"}]}""",
        )
        openBoard()
        waitFor { "Comboio 3" in screenTexts() }
        assertEquals(
            listOf(
                "Partidas Programadas",
                "10:05", "10:00", "Suprimido", "Faro", "De Tunes", "Comboio 1", "Linha 2",
                "10:11", "10:07", "+4 min", "Faro", "De Tunes", "Comboio 2", "Linha 3",
                "10:15", "Pontual", "Faro", "De Tunes", "Comboio 3", "Linha 1",
            ),
            screenTexts().dropWhile { it != "Partidas Programadas" },
        )
    }

    @Test
    fun failedAndEmptyBoardsLoadAgain() {
        // The first request fails, the first reload gets an empty board, and the second reload
        // finds the queue empty, so the file answers.
        boards += MockResponse(code = 500)
        boards += MockResponse(body = """{"upcoming": []}""")
        openBoard()
        waitFor { "Não foi possível carregar as partidas" in screenTexts() }
        tap("Atualizar partidas")
        waitFor { "Sem partidas programadas" in screenTexts() }
        tap("Atualizar partidas")
        waitFor { "Comboio 14213" in screenTexts() }
    }
}
