/*
 * Starts loading railway track data on a background thread, then builds the Compose UI from
 * settings collected as state, so any settings change recomposes it. The theme mode sets light or
 * dark for both the system bar styles and the app theme. The haptic setting decides whether
 * MainAppContainer gets the real haptic feedback or a no-op one.
 */
package com.pelnolio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import com.pelnolio.data.RailwayTrackManager
import com.pelnolio.data.SettingsManager
import com.pelnolio.data.ThemeMode
import com.pelnolio.ui.MainAppContainer
import com.pelnolio.ui.theme.TrackingComboiosTheme
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Default edge-to-edge is applied before the settings are read; the effect below
        // re-applies it with styles for the chosen theme.
        enableEdgeToEdge()

        // Nothing here waits for this thread, so the UI can compose before init finishes.
        thread {
            RailwayTrackManager.init(applicationContext)
        }

        setContent {
            // remember keeps one SettingsManager across recompositions, and the same instance goes
            // to MainAppContainer.
            val settingsManager = remember { SettingsManager.getInstance(applicationContext) }
            val settings by settingsManager.settings.collectAsState()
            
            // Only SYSTEM depends on the device's dark-mode setting.
            val darkTheme = when (settings.themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }

            // Efeito de borda a borda: ajusta as barras do sistema de acordo com o tema
            DisposableEffect(darkTheme) {
                // Keyed on darkTheme, so the bars are restyled only when it flips.
                enableEdgeToEdge(
                    statusBarStyle = if (darkTheme) {
                        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(
                            android.graphics.Color.TRANSPARENT,
                            android.graphics.Color.TRANSPARENT
                        )
                    },
                    navigationBarStyle = if (darkTheme) {
                        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(
                            android.graphics.Color.TRANSPARENT,
                            android.graphics.Color.TRANSPARENT
                        )
                    }
                )
                // There is nothing to undo, because the next run overrides the styles.
                onDispose {}
            }

            TrackingComboiosTheme(darkTheme = darkTheme) {
                // With haptics off, every LocalHapticFeedback user below gets a no-op.
                CompositionLocalProvider(
                    LocalHapticFeedback provides if (settings.hapticFeedbackEnabled) LocalHapticFeedback.current else NoHapticFeedback
                ) {
                    MainAppContainer(settingsManager = settingsManager)
                }
            }
        }
    }
}

/**
 * Ignores every request.
 */
private object NoHapticFeedback : HapticFeedback {
    override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {}
}
