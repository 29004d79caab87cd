/*
 * Lays out the settings tab as one scrolling list. Its controls read the current values from the
 * settings flow and write each change through a matching SettingsManager setter. The screen
 * redraws when the flow emits the stored value, so it keeps no copy of its own. The only local
 * state is which legal sheet is open: tapping a legal row sets it, and the sheet's dismiss
 * callback clears it.
 */
package com.pelnolio.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnolio.data.SettingsManager
import com.pelnolio.data.ThemeMode
import com.pelnolio.model.TrainOperator
import com.pelnolio.ui.components.ScreenHeading

@Composable
fun SettingsScreen(
    settingsManager: SettingsManager,
    modifier: Modifier = Modifier,
    bottomInsetPadding: Dp = 0.dp,
) {
    val settings by settingsManager.settings.collectAsState()
    // The legal tab whose sheet is open, or null when none is.
    var openLegalTab by remember { mutableStateOf<LegalTab?>(null) }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(bottom = 24.dp + bottomInsetPadding),
    ) {
        // No onRefresh is passed, so the heading shows no refresh button.
        item { ScreenHeading("Definições", "Aparência, mapa e atualização dos dados") }

        item {
            SettingsChoice("Tema", ThemeMode.entries, settings.themeMode, { it.title }, settingsManager::setThemeMode)
        }

        item {
            SettingsSwitch(
                "Centrar o mapa na minha localização",
                settings.autoCenterLocation,
                settingsManager::setAutoCenterLocation,
            )
        }

        // A stored interval outside these five, such as 45, leaves every chip unchecked until one
        // of them is tapped.
        item {
            // 0 turns the automatic refresh off.
            SettingsChoice(
                "Atualização automática",
                listOf(0, 15, 30, 60, 120),
                settings.refreshIntervalSeconds,
                { if (it == 0) "Nunca" else "$it s" },
                settingsManager::setRefreshInterval,
            )
        }

        item {
            SettingsChoice("Operador predefinido", TrainOperator.entries, settings.defaultOperator, { it.displayName }, settingsManager::setDefaultOperator)
        }

        item {
            SettingsSwitch(
                "Resposta háptica",
                settings.hapticFeedbackEnabled,
                settingsManager::setHapticFeedbackEnabled,
            )
        }

        // The whole row is clickable and only records which sheet to open; the dialog itself is
        // shown after the list.
        item {
            ListItem(
                headlineContent = { Text(LegalTab.TERMS.title) },
                modifier = Modifier.clickable { openLegalTab = LegalTab.TERMS },
            )
        }
        item {
            ListItem(
                headlineContent = { Text(LegalTab.PRIVACY.title) },
                modifier = Modifier.clickable { openLegalTab = LegalTab.PRIVACY },
            )
        }
    }

    // Terms and privacy open different dialogs. Dismissing either one resets the state to null,
    // which shows nothing.
    when (openLegalTab) {
        LegalTab.TERMS -> LegalTermsDialog(LegalTab.TERMS, onDismiss = { openLegalTab = null })
        LegalTab.PRIVACY -> PrivacyPolicyDialog(onDismiss = { openLegalTab = null })
        null -> {}
    }
}

/** A titled row of chips, one for each option, the selected one checked. */
@Composable
private fun <T> SettingsChoice(title: String, options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // Works for any option type: labels come from the label function, and a chip is checked when
    // its option == selected, so the option type needs meaningful equality. FlowRow wraps the
    // chips onto further lines when they do not fit the width.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { Text(label(option)) },
                )
            }
        }
    }
}

@Composable
private fun SettingsSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The label has weight 1f, which pushes the switch to the end. Only the Switch itself toggles;
    // the rest of the row is not clickable.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The switch shows the checked value it is given, so it moves only after the caller's
        // value changes.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
