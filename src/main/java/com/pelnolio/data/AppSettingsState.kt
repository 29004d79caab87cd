/*
 * Immutable settings snapshot; defaults are system theme, 30-second refresh, all operators and
 * haptics on.
 */
package com.pelnolio.data

import com.pelnolio.model.TrainOperator

data class AppSettingsState(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val autoCenterLocation: Boolean = false,
    val refreshIntervalSeconds: Int = 30,
    val defaultOperator: TrainOperator = TrainOperator.ALL,
    val hapticFeedbackEnabled: Boolean = true
)
