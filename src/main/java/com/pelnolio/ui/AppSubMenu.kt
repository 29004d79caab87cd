/*
 * Lists the app's four sub-menu entries, each pairing a Portuguese display title with a Material
 * icon.
 */
package com.pelnolio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsTransit
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class AppSubMenu(val title: String, val icon: ImageVector) {
    MAP("Mapa", Icons.Default.Map),
    TRAINS("Comboios", Icons.Default.DirectionsTransit),
    /**
     * The stations entry shows the Schedule (clock) icon rather than a station-specific one.
     */
    STATIONS("Estações", Icons.Default.Schedule),
    SETTINGS("Definições", Icons.Default.Settings)
}
