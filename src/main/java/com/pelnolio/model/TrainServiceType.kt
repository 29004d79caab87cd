package com.pelnolio.model

/**
 * Tipo de serviço do comboio, com nome curto e categoria.
 */
enum class TrainServiceType(val shortName: String, val category: String) {
    /**
     * TrainItem.markerLabel does not read these fields, so changing them leaves map labels
     * unchanged.
     */
    ALFA_PENDULAR("AP", "Alfa Pendular"),
    INTERCIDADES("IC", "Intercidades"),
    INTERREGIONAL("IR", "InterRegional"),
    REGIONAL("R", "Regional"),
    URBANO_CP("U", "Urbano"),
    INTERNACIONAL("IN", "Internacional"),
    FERTAGUS_SUB("Fertagus", "Suburbano Fertagus")
}
