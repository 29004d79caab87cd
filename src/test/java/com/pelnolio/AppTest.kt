/*
 * Runs the app under Robolectric against a mock API whose responses come from stub files, then
 * checks the on-screen text and semantics. The ApiServer rule answers each request from the two
 * mutable feed bodies. A test can make a feed fail by setting its body to null before start and
 * restore it later, since a null body becomes a 500. The train-details request blocks on a latch,
 * so a test can see the screen before fresh details arrive and then release them on cue.
 */
package com.pelnolio

import android.app.Activity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.WindowCompat
import com.pelnolio.data.SettingsManager
import com.pelnolio.data.ThemeMode
import com.pelnolio.data.TrainRepository
import com.pelnolio.ui.TrainTrackerScreen
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    /**
     * Paths are relative to the test's working directory; a missing file throws while the test
     * instance is being constructed.
     */
    private val stub = { path: String -> File("stubs/data$path").readText() }
    private var fertagus: String? = stub("/v2/fertagus/vehicle-positions")
    private var cp: String? = stub("/api/cache/trains/active")
    private val details = CountDownLatch(1)

    @get:Rule
    val api = ApiServer { path ->
        val body = when (path) {
            "/v2/fertagus/vehicle-positions" -> fertagus
            "/api/cache/trains/active" -> cp
            "/api/train/131" -> {
                // Blocks the server thread until the test counts down; releaseDetails does so
                // after every test, so no request stays stuck.
                details.await()
                // One stop more than the list has.
                stub("/api/train/131").replace("{\"station\": {\"code\": \"94-33050\"",
                    "{\"station\": {\"designation\": \"Santarém\"}}, {\"station\": {\"code\": \"94-33050\"")
            }
            else -> null
        }
        MockResponse.Builder().code(if (body == null) 500 else 200).body(body ?: "").build()
    }

    @Before
    fun resetSettings() {
        // settings() may be called before startApp(): drop the last test's instance first.
        dropSettingsManager()
    }

    @After
    fun releaseDetails() = details.countDown()

    private fun start() = startApp().also { waitForTrains(); settle() }

    private fun settings() = SettingsManager.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Looks among unmerged nodes for one whose content description is exactly the single entry
     * "Mapa".
     */
    private fun toolbarShown(): Boolean = screenNodes(merged = false).any {
        it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Mapa")
    }

    private fun lightStatusBars(activity: Activity) =
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars

    @Test
    fun startsOnTheServersTrainsAndSwitchesTabs() {
        // Set before start, so the dark theme applies from the first frame; the later switch to
        // light must change the status bar appearance without a restart.
        settings().setThemeMode(ThemeMode.DARK)
        val activity = start()
        assertTrue(toolbarShown())
        assertTrue(screenTexts().containsAll(listOf("6 serviços em circulação", "Tempo real", "3504")))
        assertFalse("10243" in screenTexts())
        assertFalse(lightStatusBars(activity))
        settings().setThemeMode(ThemeMode.LIGHT)
        settle()
        assertTrue(lightStatusBars(activity))

        // Each tab must show its marker text, and Back must return to the list with its count
        // intact.
        for ((tab, shown) in listOf("Mapa" to "Atualizar mapa", "Estações" to "Painel de Estações", "Definições" to "Aparência, mapa e atualização dos dados")) {
            tap(tab)
            assertTrue(shown in screenTexts())
            activity.onBackPressedDispatcher.onBackPressed()
            settle()
            assertFalse(shown in screenTexts())
            assertTrue("6 serviços em circulação" in screenTexts())
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun wideScreensGetTheNavigationRail() {
        val activity = start()
        assertFalse(toolbarShown())
        tap("Mapa")
        assertTrue("Atualizar mapa" in screenTexts())
    }

    @Test
    fun failingFeedsShowTheSamplesUntilRefreshed() {
        fertagus = null
        cp = null
        // Interval 0 disables the automatic refresh, so live data can come back only through the
        // manual tap.
        settings().setRefreshInterval(0)
        start()
        assertTrue(screenTexts().containsAll(listOf("2 serviços em circulação", "Dados de exemplo", "10243")))
        fertagus = stub("/v2/fertagus/vehicle-positions")
        tap("Atualizar circulação")
        waitFor { "Tempo real" in screenTexts() }
        assertTrue("3504" in screenTexts())
    }

    @Test
    fun aListHandedInWithoutALoadingFlagShowsAtOnce() {
        // The trains are loaded ahead with runBlocking and handed in directly, so the screen must
        // show them without waiting for a load of its own.
        val trains = runBlocking { TrainRepository().getLiveTrains() }
        startApp().setContent { TrainTrackerScreen(trainsList = trains) }
        settle()
        assertTrue(screenTexts().containsAll(listOf("6 serviços em circulação", "3504")))
    }

    @Test
    fun searchAndOperatorChipsFilterTheList() {
        start()
        type("setubal")
        // The unaccented query matches Setúbal. The chip counts stay at the full totals while the
        // list narrows to 3.
        assertTrue(screenTexts().containsAll(listOf("3 serviços em circulação", "3504", "Todos (6)", "Fertagus (3)")))
        type("")
        tap("Fertagus (3)")
        assertTrue("3 serviços em circulação" in screenTexts())
        type("Cascais")
        assertTrue("Nenhum serviço correspondente" in screenTexts())
        // "Repor filtros" clears both the search text and the operator chip, bringing back all 6
        // services.
        tap("Repor filtros")
        assertTrue("6 serviços em circulação" in screenTexts())
    }

    @Test
    fun aTappedCardShowsItsFreshDetailsAndGoesToTheMap() {
        fertagus = null
        start()
        tap("AP 131")
        assertTrue("Lisboa Santa Apolónia → Porto Campanhã" in screenTexts())
        // Santarém is absent until the latch is released, because only the detail response adds
        // that stop.
        assertFalse("Santarém" in screenTexts())
        details.countDown()
        waitFor { "Santarém" in screenTexts() }
        // The map must open with the selected train's card and its × close button.
        tap("Mostrar no mapa")
        waitFor { "Atualizar mapa" in screenTexts() }
        assertTrue(screenTexts().containsAll(listOf("AP 131", "×")))
    }
}
