/*
 * Renders one train as a clickable card: a header with operator badge, train label, status badge
 * and optional close button; departure and arrival times with origin and destination; a progress
 * line; and the current position with the next stop. TrainCard composes the other four composables
 * in this order, reading only fields of the TrainItem it is given. JourneyTime turns a raw time
 * string into either a clock value or a muted fallback label. JourneyLine draws progress on a
 * Canvas, and OperatorBadge and StatusBadge derive their colours from the operator and status
 * enums.
 */
package com.pelnolio.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnolio.R
import com.pelnolio.model.TrainItem
import com.pelnolio.model.TrainOperator
import com.pelnolio.model.TrainStatus

/**
 * Lays the card out as four stacked sections separated by fixed spacing. The whole card is
 * clickable through onClick, while the close button, if present, handles its own clicks
 * separately.
 */
@Composable
fun TrainCard(
    train: TrainItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
) {
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the badges and label wrap onto extra lines, rather than push the
                // close button off the row when the header is too long for one line.
                FlowRow(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    OperatorBadge(train.operator)
                    // The service short name is prefixed only when it is missing. With shortName
                    // "X", number "123" shows as "X 123", while "x123" is kept as is because the
                    // match ignores case. Fertagus trains always show the bare number.
                    Text(
                        text = if (
                            train.operator == TrainOperator.FERTAGUS ||
                            train.number.startsWith(train.serviceType.shortName, ignoreCase = true)
                        ) {
                            train.number
                        } else {
                            "${train.serviceType.shortName} ${train.number}"
                        },
                        style = MaterialTheme.typography.titleSmall,
                    )
                    StatusBadge(train)
                }
                // A null onClose leaves out the button entirely, so the header then uses the full
                // card width.
                if (onClose != null) {
                    IconButton(onClick = onClose) {
                        Text("×", style = MaterialTheme.typography.titleLarge)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both end columns take weight 1f, so the arrow stays centred however long the
                // station names are. Departure aligns to the start and arrival to the end.
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    JourneyTime(train.departureTime, fallback = "Em circulação")
                    Text(
                        text = train.origin,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                    JourneyTime(train.arrivalTime, fallback = "Previsto")
                    Text(
                        text = train.destination,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Vertical padding is applied before height, so the 14dp on each side is added outside
            // the 12dp drawing area rather than taken from it.
            JourneyLine(
                progress = train.progressPercent,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 14.dp)
                    .height(12.dp),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.NearMe,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = train.currentPositionDescription,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The label is always shown, even if nextStop is empty, because the string is
                    // built without any check.
                    Text(
                        text = "Próxima paragem: ${train.nextStop}",
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Uses the larger monospace style only when railClockOrNull yields a value. Otherwise it shows the
 * fallback text in the smaller sans-serif, muted colour, so a missing time is visibly different
 * from a real one.
 */
@Composable
private fun JourneyTime(value: String, fallback: String) {
    val time = value.railClockOrNull()
    Text(
        text = time ?: fallback,
        style = if (time != null) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodySmall,
        fontFamily = if (time != null) FontFamily.Monospace else FontFamily.SansSerif,
        color = if (time != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Draws a horizontal track with a marker at the given fraction of its length. The progress value
 * is expected in 0..1.
 */
@Composable
fun JourneyLine(
    progress: Float,
    modifier: Modifier = Modifier,
) {
    // Theme colours are read here, in composable scope, because the Canvas draw lambda cannot read
    // MaterialTheme itself.
    val outlineVariant = MaterialTheme.colorScheme.outlineVariant
    val primary = MaterialTheme.colorScheme.primary
    val surface = MaterialTheme.colorScheme.surface

    Canvas(modifier = modifier) {
        // Both ends are inset by 5dp so the 3dp end dots are not cut off at the Canvas edges.
        val start = 5.dp.toPx()
        val end = size.width - 5.dp.toPx()
        val center = size.height / 2f
        // Progress is clamped, so values below 0 or above 1 pin the marker to an end. Example:
        // width 300px at density 2 gives start 10 and end 290, and progress 0.5 puts trainAt at 10
        // + 280 × 0.5 = 150.
        val trainAt = start + ((end - start) * progress.coerceIn(0f, 1f))

        // The full grey track is drawn first so the primary segment painted next covers only the
        // part already travelled.
        drawLine(
            color = outlineVariant,
            start = Offset(start, center),
            end = Offset(end, center),
            strokeWidth = 2.dp.toPx(),
        )
        drawLine(
            color = primary,
            start = Offset(start, center),
            end = Offset(trainAt, center),
            strokeWidth = 2.dp.toPx(),
        )
        drawCircle(primary, radius = 3.dp.toPx(), center = Offset(start, center))
        drawCircle(outlineVariant, radius = 3.dp.toPx(), center = Offset(end, center))
        // A surface-coloured 6dp disc under the 4dp primary dot leaves a 2dp ring that cuts the
        // track around the marker. It must come after the lines to cover them.
        drawCircle(surface, radius = 6.dp.toPx(), center = Offset(trainAt, center))
        drawCircle(primary, radius = 4.dp.toPx(), center = Offset(trainAt, center))
    }
}

/**
 * Fertagus uses the tertiary container colours, and every other operator, ALL included, uses the
 * primary container colours.
 */
@Composable
fun OperatorBadge(
    operator: TrainOperator,
    modifier: Modifier = Modifier,
) {
    val fertagus = operator == TrainOperator.FERTAGUS
    val shape = RoundedCornerShape(6.dp)
    val containerColor = if (fertagus) {
        MaterialTheme.colorScheme.tertiaryContainer
    } else {
        MaterialTheme.colorScheme.primaryContainer
    }
    val contentColor = if (fertagus) {
        MaterialTheme.colorScheme.onTertiaryContainer
    } else {
        MaterialTheme.colorScheme.onPrimaryContainer
    }

    Surface(
        modifier = modifier,
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (operator) {
                TrainOperator.CP -> {
                    // Tint Unspecified keeps the drawable's own colours instead of recolouring it
                    // with contentColor. The CP symbol gets a non-square 18×10dp box, while the
                    // Fertagus symbol is a 13dp square.
                    Icon(
                        painter = painterResource(R.drawable.ic_cp_symbol),
                        contentDescription = "CP",
                        tint = Color.Unspecified,
                        modifier = Modifier
                            .width(18.dp)
                            .height(10.dp),
                    )
                    Text(
                        text = "CP",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
                TrainOperator.FERTAGUS -> {
                    Icon(
                        painter = painterResource(R.drawable.ic_fertagus_symbol),
                        contentDescription = "Fertagus",
                        tint = Color.Unspecified,
                        modifier = Modifier.size(13.dp),
                    )
                    Text(
                        text = "Fertagus",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // ALL has no symbol and a regular-weight label, unlike the bold CP and Fertagus
                // labels.
                TrainOperator.ALL -> {
                    Text(text = "Todos", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Shows a 5dp coloured dot followed by a status text in the same colour.
 */
@Composable
fun StatusBadge(train: TrainItem) {
    // Any status other than ON_TIME, cancellation included, is drawn in the error colour.
    val delayed = train.status != TrainStatus.ON_TIME
    val color = if (delayed) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.primary
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(5.dp)
                .background(color, CircleShape),
        )
        Text(
            text = when (train.status) {
                TrainStatus.ON_TIME -> "Pontual"
                // Shows the delay as a signed minute count. For example, delayMinutes 7 gives "+7
                // min", and the value is printed exactly as stored, even if it is zero.
                TrainStatus.DELAYED -> "+${train.delayMinutes} min"
                TrainStatus.CANCELLED -> "Suprimido"
            },
            style = MaterialTheme.typography.labelMedium,
            color = color,
        )
    }
}
