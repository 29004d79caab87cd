package com.pelnolio.model

/** Estado do comboio, derivado do atraso. */
enum class TrainStatus { ON_TIME, DELAYED, CANCELLED }
