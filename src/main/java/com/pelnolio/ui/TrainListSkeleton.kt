/*
 * Draws a loading placeholder of three full-width rounded boxes in the theme's surfaceVariant
 * colour, each 140 dp tall, inset 24 dp on each side and stacked with 12 dp gaps.
 */
package com.pelnolio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Três cartões de marcação mostrados enquanto a lista carrega. */
@Composable
fun TrainListSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The count is fixed at three, whatever length the list ends up with; the boxes have only
        // shape and colour and no content.
        repeat(3) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .height(140.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp)),
            )
        }
    }
}
