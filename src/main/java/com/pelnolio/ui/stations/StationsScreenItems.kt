/*
 * Provides two list items for the stations screen: a section title for scheduled departures and a
 * centered loading indicator. Both are LazyItemScope extensions, so they can only be called inside
 * a lazy list item.
 */
package com.pelnolio.ui.stations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnolio.ui.components.RailLoadingIndicator

@Composable
fun LazyItemScope.PartidasProgramadasHeader() {
    // The top padding is zero so the title sits right under the previous item, and the 12dp bottom
    // padding separates it from what follows.
    Text(
        text = "Partidas Programadas",
        modifier = Modifier.padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 12.dp),
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
fun LazyItemScope.LoadingIndicatorItem() {
    // fillMaxWidth together with Center alignment keeps the indicator horizontally centered in the
    // row, with 48dp padding on every side.
    Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
        RailLoadingIndicator()
    }
}
