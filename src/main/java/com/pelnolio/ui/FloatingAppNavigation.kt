/*
 * Draws a floating toolbar that is always expanded and holds one toggle button for each AppSubMenu
 * entry, then reports taps back to the caller. The caller owns the selection. The button whose
 * entry equals `selected` is drawn as checked, and a tap calls onSelect with that button's entry
 * after a haptic tick. The highlight therefore moves only when the caller passes a new `selected`.
 * Each button shows a tooltip above it with the entry's title and sets its own accessibility
 * semantics.
 */
package com.pelnolio.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.FloatingToolbarDefaults
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

/** Floating horizontal Material 3 Expressive toolbar for [AppSubMenu]. */
@OptIn(ExperimentalMaterial3Api::class)
@ExperimentalMaterial3ExpressiveApi
@Composable
fun FloatingAppNavigation(
    selected: AppSubMenu,
    onSelect: (AppSubMenu) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once here so the tap callback and the accessibility click action share one haptic
    // handle.
    val haptic = LocalHapticFeedback.current
    HorizontalFloatingToolbar(
        expanded = true,
        modifier = modifier.selectableGroup(),
        colors = FloatingToolbarDefaults.standardFloatingToolbarColors(
            toolbarContainerColor = MaterialTheme.colorScheme.primaryContainer,
            toolbarContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
        contentPadding = PaddingValues(8.dp),
    ) {
        // Index 0 gets no spacer, so the 10.dp gaps fall only between buttons. Three entries give
        // two gaps.
        AppSubMenu.entries.forEachIndexed { index, menu ->
            if (index > 0) Spacer(Modifier.width(10.dp))
            // Checked by equality on every recomposition, so at most one button is checked when
            // entries are distinct.
            val isSelected = menu == selected
            // Each button gets its own remembered tooltip state, and the tooltip is placed above
            // its anchor.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
                    positioning = TooltipAnchorPosition.Above,
                ),
                tooltip = { PlainTooltip { Text(menu.title) } },
                state = rememberTooltipState(),
            ) {
                // The new checked value is ignored. Tapping the button that is already selected
                // still calls onSelect with the same entry.
                FilledTonalIconToggleButton(
                    checked = isSelected,
                    onCheckedChange = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onSelect(menu)
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .clearAndSetSemantics {
                            // Clears the semantics of everything inside the button, so screen
                            // readers announce the title as a tab, not the icon.
                            contentDescription = menu.title
                            role = Role.Tab
                            // Refers to the semantics property explicitly, because the bare name
                            // would resolve to the composable's `selected` parameter.
                            this.selected = isSelected
                            // Repeats the tap path so activation through accessibility gives the
                            // same haptic tick and selection.
                            onClick(label = menu.title) {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                onSelect(menu)
                                // Returning true reports the action as handled.
                                true
                            }
                        },
                    colors = IconButtonDefaults.filledTonalIconToggleButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        checkedContainerColor = MaterialTheme.colorScheme.primary,
                        checkedContentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                    shapes = IconButtonDefaults.toggleableShapes(),
                ) {
                    // The description is null because the title is already set in the semantics
                    // above.
                    Icon(
                        menu.icon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
        }
    }
}
