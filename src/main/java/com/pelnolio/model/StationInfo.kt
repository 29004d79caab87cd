package com.pelnolio.model

/**
 * Informação de uma estação ferroviária.
 */
data class StationInfo(
    val code: String,
    val name: String,
    val line: String
)
