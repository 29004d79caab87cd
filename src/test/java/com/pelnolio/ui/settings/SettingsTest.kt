/*
 * Tests the settings screen through the whole app: each choice takes effect at once and survives a
 * restart, stored names matching no option fall back to defaults, and the legal sheet shows its
 * two tabs. The helpers read the screen's semantics: node picks an element by its text, selected
 * and switches read their state, click runs an OnClick action directly, and felt walks the view
 * tree for haptic feedback. restart closes every started activity before startApp drops the
 * settings singleton, so the second run reads only what was stored.
 */
package com.pelnolio.ui.settings

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState.Off
import androidx.compose.ui.state.ToggleableState.On
import androidx.core.view.WindowCompat
import com.pelnolio.ApiServer
import com.pelnolio.closeApps
import com.pelnolio.screenNodes
import com.pelnolio.MainActivity
import com.pelnolio.screenTexts
import com.pelnolio.settle
import com.pelnolio.startApp
import com.pelnolio.tap
import com.pelnolio.waitFor
import com.pelnolio.waitForTrains
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The last element labelled [label]: the sheet's, when the sheet and the screen both show one. */
private fun node(label: String) =
    screenNodes().last { label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

/**
 * Reading config[key] throws when the node has no Selected property, so this only works for
 * selectable options.
 */
private fun selected(label: String) = node(label).config[SemanticsProperties.Selected]

/**
 * Used where tap cannot pick the element: a switch has no label of its own, and the Privacidade
 * label shows twice once the sheet is open.
 */
private fun click(node: SemanticsNode) {
    node.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

/** Auto-centre's switch, then haptic feedback's. */
private fun switches() = screenNodes().filter { SemanticsProperties.ToggleableState in it.config }

/** Whether [view] or a view inside it has performed haptic feedback. */
private fun felt(view: View): Boolean = shadowOf(view).lastHapticFeedbackPerformed() != -1 ||
    view is ViewGroup && (0 until view.childCount).any { felt(view.getChildAt(it)) }

/**
 * True when the status bar is set for a light background; choosing Escuro must turn it off.
 */
private fun MainActivity.lightStatusBar() =
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars

/** Closes the app and starts it afresh, its settings read again from storage. */
private fun restart(): MainActivity {
    closeApps()
    return startApp().also { waitForTrains() }
}

// Tall enough for the whole settings list and legal sheet.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w700dp-h1400dp")
class SettingsTest {
    @get:Rule
    val api = ApiServer()

    @Test
    fun eachSettingAppliesAtOnceAndSurvivesARestart() {
        var app = startApp()
        waitForTrains()
        assertTrue(app.lightStatusBar())
        tap("Definições")
        tap("Escuro")
        assertFalse(app.lightStatusBar())
        tap("Fertagus")
        tap("Nunca")
        click(switches()[0])
        click(switches()[1])
        tap("Estações")
        tap("Pragal")
        assertFalse(felt(app.window.decorView))

        app = restart()
        assertFalse(app.lightStatusBar())
        // Only the chosen operator's trains appear: vehicle 3504 shows, AP 131 does not.
        waitFor { "3504" in screenTexts() }
        assertFalse("AP 131" in screenTexts())
        tap("Estações")
        tap("Pragal")
        assertFalse(felt(app.window.decorView))
        tap("Definições")
        assertTrue(selected("Escuro") && selected("Fertagus") && selected("Nunca"))
        // Both switches are flipped from their first-run state: auto-centre is now On and haptic
        // feedback Off.
        assertEquals(listOf(On, Off), switches().map { it.config[SemanticsProperties.ToggleableState] })
        click(switches()[1])
        tap("Estações")
        tap("Coina")
        // Turning haptic feedback back on makes a station tap felt again.
        assertTrue(felt(app.window.decorView))
    }

    @Test
    fun legalSheetShowsTheTermsAndThePrivacyPolicy() {
        val terms = listOf(
            "1. Aceitação dos Termos", "2. Isenção de Vínculo Oficial (Disclaimer)",
            "3. Caráter Indicativo da Informação em Tempo Real", "4. Limitação e Exclusão de Responsabilidade",
            "5. Direitos de Autor e Propriedade Intelectual", "6. Atualizações e Alterações",
        )
        val privacy = listOf(
            "1. Sem Recolha de Dados Pessoais", "2. Localização GPS (Estritamente Local)",
            "3. Comunicações com Fontes Públicas", "4. Preferências Locais no Dispositivo", "5. Direitos e Controlo (RGPD)",
        )
        startApp()
        waitForTrains()
        tap("Definições")
        tap("Termos de Serviço")
        assertTrue(screenTexts().containsAll(terms))
        click(node("Privacidade"))
        assertTrue(screenTexts().containsAll(privacy))
        assertFalse(terms[0] in screenTexts())
        tap("Compreendi e Aceito")
        assertFalse("Informação Legal" in screenTexts())

        tap("Privacidade")
        assertTrue(screenTexts().containsAll(privacy))
        assertFalse(terms[0] in screenTexts())
        tap("Compreendi e Aceito")
        assertFalse("Informação Legal" in screenTexts())
    }

    @Test
    fun unknownStoredNamesFallBackToSystemAndAll() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_tracking_settings", 0).edit()
            .putString("theme_mode", "NIGHT").putString("default_operator", "SNCF").commit()
        startApp()
        waitForTrains()
        waitFor { "AP 131" in screenTexts() && "3504" in screenTexts() }
        tap("Definições")
        assertTrue(selected("Sistema") && selected("Todos"))
    }
}
