package com.pelnolio.model

/** Operador do comboio; ALL abrange todos. */
enum class TrainOperator(val displayName: String) {
    /**
     * A TrainItem's operator can still be ALL; the type allows it.
     */
    ALL("Todos"),
    CP("CP - Comboios de Portugal"),
    FERTAGUS("Fertagus")
}
