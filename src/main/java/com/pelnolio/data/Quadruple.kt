package com.pelnolio.data

/**
 * Four values together, like Triple with one more; destructured as (first, second, third, fourth).
 */
data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
