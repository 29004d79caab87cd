/*
 * Shows one train's details in a modal bottom sheet with three parts. A fixed header holds the
 * operator and status badges, the service title and a close button. One scrolling list holds a
 * summary block followed by one timeline row per stop. An optional fixed footer passes the train
 * to a map callback. TrainDetailDialog gives each stop to StopTimelineRow along with whether it is
 * first or last, and the row uses that to draw its piece of the vertical track so consecutive rows
 * join into one line. The sheet's own dismiss request, the close button and the map button all end
 * by calling onDismiss.
 */
package com.pelnolio.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelnolio.model.TrainItem
import com.pelnolio.model.TrainOperator
import com.pelnolio.model.TrainStop

/**
 * Builds the detail sheet for one train; onViewOnMap is optional, and when it is null the footer
 * button is never composed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrainDetailDialog(
    train: TrainItem,
    onViewOnMap: ((TrainItem) -> Unit)? = null,
    onDismiss: () -> Unit
) {
    // Só estados oculto e expandido (sem meia altura)
    val sheetState = rememberBottomSheetState(
        SheetValue.Hidden,
        setOf(SheetValue.Hidden, SheetValue.Expanded)
    )

    // onDismissRequest is wired straight to onDismiss, so dismissing the sheet itself and pressing
    // the close button notify the caller in the same way.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // Caps the content at 92% of the height the sheet offers. Inside, the header and the
        // footer keep their natural height and the weighted LazyColumn takes whatever is left, so
        // only the middle part scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
        ) {
            // ── Cabeçalho compacto (badges em linha; botão de fechar) ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes this column take all the width left after the close button,
                // which keeps the button pinned to the right edge however long the title is.
                Column(modifier = Modifier.weight(1f)) {
                    // FlowRow moves the status badge onto a second line, 6dp below, when both
                    // badges don't fit side by side.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        OperatorBadge(train.operator)
                        StatusBadge(train)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // The title is the service category followed by the train number, separated by
                    // a single space.
                    Text(
                        text = "${train.serviceType.category} ${train.number}",
                        style = MaterialTheme.typography.headlineSmall
                    )
                }

                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Fechar detalhes")
                }
            }

            // ── Corpo com scroll único: resumo + itinerário ──
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp)
            ) {
                // The summary, the section heading and the empty-itinerary message share one lazy
                // item, so they scroll as a block above the stop rows instead of staying fixed.
                item {
                    Text(
                        text = "${train.origin} → ${train.destination}",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = train.lineName,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    Surface(
                        color = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp)
                        ) {
                            Text(
                                text = train.currentPositionDescription,
                                style = MaterialTheme.typography.titleSmall
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "Próxima paragem: ${train.nextStop}",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Copied to a local so the null check covers the value used in the
                            // text; when it is null the planned-track line is left out rather than
                            // printing an empty value.
                            val platform = train.platform
                            if (platform != null) {
                                Text(
                                    text = "Linha prevista: $platform",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(24.dp))

                    Text(
                        text = "Itinerário e Paragens",
                        style = MaterialTheme.typography.titleMedium
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // The empty-state message lives inside the first item. With an empty list,
                    // itemsIndexed below adds no rows, so this message is the only itinerary
                    // content.
                    if (train.stops.isEmpty()) {
                        Text(
                            text = "O itinerário detalhado deste serviço não está disponível de momento.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // isFirst and isLast come from the index. A train with a single stop passes true
                // for both, and that row then draws only its dot with no connecting line.
                itemsIndexed(train.stops) { index, stop ->
                    StopTimelineRow(
                        stop = stop,
                        isFirst = index == 0,
                        isLast = index == train.stops.lastIndex,
                        operator = train.operator
                    )
                }
            }

            // ── Rodapé fixo: botão do mapa (quando existe coordenada válida) ──
            if (onViewOnMap != null && train.latitude != null && train.longitude != null && train.latitude != 0.0) {
                // The click calls onViewOnMap before onDismiss, so the map action receives the
                // train before the sheet is closed.
                Button(
                    onClick = {
                        onViewOnMap(train)
                        onDismiss()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 12.dp)
                        .heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "Mostrar no mapa",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one itinerary row with three parts. A 24dp-wide canvas column shows a track segment and a
 * stop marker, a middle column shows the station name and state, and a right column shows times.
 * isFirst and isLast control how far the segment reaches, and isPassed and isCurrent choose the
 * colours, sizes and labels.
 */
@Composable
fun StopTimelineRow(
    stop: TrainStop,
    isFirst: Boolean,
    isLast: Boolean,
    operator: TrainOperator
) {
    // The theme colours are read here because the Canvas draw lambda is not composable and cannot
    // read MaterialTheme itself.
    val primaryColor = MaterialTheme.colorScheme.primary
    val outlineVariantColor = MaterialTheme.colorScheme.outlineVariant
    val surfaceColor = MaterialTheme.colorScheme.surface

    // IntrinsicSize.Min sizes the row to its content, and the row is never shorter than 68dp. That
    // gives the fillMaxHeight Box, and the canvas inside it, the full row height, so each segment
    // reaches the row's top and bottom edges and meets the segments of the neighbouring rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .heightIn(min = 68.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Coluna da linha da timeline
        Box(
            modifier = Modifier
                .width(24.dp)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(modifier = Modifier.matchParentSize()) {
                // The marker sits at the canvas centre, halfway down the row, which lines it up
                // with the vertically centred text beside it.
                val centerX = size.width / 2f
                val centerY = size.height / 2f

                // Linha da timeline
                val lineColor = if (stop.isPassed) primaryColor else outlineVariantColor
                // The first row starts its segment at the marker and the last row ends it at the
                // marker. As a result, no track sticks out above the first stop or below the last
                // one.
                val startPointY = if (isFirst) centerY else 0f
                val endPointY = if (isLast) centerY else size.height

                // A passed stop colours its whole segment, both above and below the marker, in the
                // primary colour. An unpassed stop uses the outline colour.
                drawLine(
                    color = lineColor,
                    start = Offset(centerX, startPointY),
                    end = Offset(centerX, endPointY),
                    strokeWidth = 2.dp.toPx()
                )

                // Ponto circular da paragem
                drawCircle(
                    color = if (stop.isPassed || stop.isCurrent) primaryColor else outlineVariantColor,
                    radius = (if (stop.isCurrent) 7f else 5f).dp.toPx(),
                    center = Offset(centerX, centerY)
                )

                // An unpassed stop gets a surface-coloured centre punched into its marker, turning
                // it into a ring. The current stop has a 7dp outer and 3dp inner radius, a
                // 4dp-thick primary ring. Any other unpassed stop has 5dp and 2dp, a 3dp-thick
                // outline ring. A passed stop stays a solid primary dot.
                if (!stop.isPassed) {
                    drawCircle(
                        color = surfaceColor,
                        radius = (if (stop.isCurrent) 3f else 2f).dp.toPx(),
                        center = Offset(centerX, centerY)
                    )
                }
            }
        }

        // Detalhes da estação e estado
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 10.dp)
        ) {
            // The current stop's name uses a larger title style so it stands out in the list.
            Text(
                text = stop.stationName,
                style = if (stop.isCurrent) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium
            )

            // isCurrent is checked before isPassed, so a stop with both flags shows only the
            // current-position label.
            if (stop.isCurrent) {
                Text(
                    text = "Posição atual",
                    style = MaterialTheme.typography.labelMedium,
                    color = primaryColor
                )
            } else if (stop.isPassed) {
                Text(
                    text = "Paragem efetuada",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Horários
        Column(
            horizontalAlignment = Alignment.End
        ) {
            // Shows the actual time as formatted by railClockOrNull; when that returns null, a
            // dash keeps the column in place.
            Text(
                text = railClockOrNull(stop.actualTime) ?: "—",
                style = MaterialTheme.typography.titleSmall,
                fontFamily = FontFamily.Monospace
            )

            // Mostra a hora prevista se for diferente da efetiva
            val scheduledDisp = railClockOrNull(stop.scheduledTime)
            // Shown only when the scheduled time formats to non-null and its raw value differs
            // from actualTime. Like the actual time, it prints the formatted clock time.
            // When actualTime is null, this line appears under the dash.
            if (scheduledDisp != null && stop.scheduledTime != stop.actualTime) {
                // The planned time is shown with the "Prev." prefix in a smaller, muted style,
                // placed below the actual time or the dash.
                Text(
                    text = "Prev. $scheduledDisp",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
