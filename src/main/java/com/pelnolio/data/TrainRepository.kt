/*
 * Supplies the app's train data by delegating to a LiveTrainApiClient, which defaults to a new
 * instance but can be injected. The live train list is loaded from two client calls run in
 * parallel. If both give nothing or either fails, the bundled demo trains are returned instead.
 * Station departures and CP detail lookups go straight to the client with no fallback, and the key
 * station list is a fixed table built in code.
 */
package com.pelnolio.data

import com.pelnolio.model.StationDeparture
import com.pelnolio.model.StationInfo
import com.pelnolio.model.TrainItem
import com.pelnolio.model.TrainOperator
import com.pelnolio.model.TrainServiceType
import com.pelnolio.model.TrainStop
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

class TrainRepository(private val apiClient: LiveTrainApiClient = LiveTrainApiClient()) {

    // Loads Fertagus and CP trains concurrently; falls back to the sample trains
    // when nothing is returned or a request fails.
    suspend fun getLiveTrains(): List<TrainItem> = supervisorScope {
        try {
            // Both requests start before either is awaited, so they overlap. Under supervisorScope
            // a failing child does not cancel its sibling; its exception is only rethrown at
            // await.
            val fertagusDeferred = async { apiClient.getLiveFertagusTrains() }
            val cpDeferred = async { apiClient.getLiveCpTrains() }

            // If this await throws, control jumps to the catch before the CP result is read. The
            // scope still waits for the CP request to finish before returning the samples.
            val fertagusTrains = fertagusDeferred.await()
            val cpTrains = cpDeferred.await()

            val merged = ArrayList<TrainItem>()
            // Fertagus trains come first in the merged list, followed by CP trains. A source that
            // returns an empty list does not trigger the fallback if the other returns trains.
            merged.addAll(fertagusTrains)
            merged.addAll(cpTrains)

            // Returned only when at least one train came back. Two empty lists fall through to the
            // sample data, the same as a failure.
            if (merged.isNotEmpty()) return@supervisorScope merged
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached both after an exception and when both sources were empty.
        sampleTrains
    }

    suspend fun getStationDepartures(stationCode: String): List<StationDeparture> {
        // Unlike getLiveTrains there is no catch or fallback here, so any exception from the
        // client reaches the caller.
        return apiClient.getStationUpcoming(stationCode)
    }

    fun getKeyStations(): List<StationInfo> {
        // Builds a new list of 13 fixed stations on each call. The first value of each entry is
        // the code the other methods pass to the client.
        return listOf(
            StationInfo("94-66035", "Roma - Areeiro", "Linha de Cintura / Fertagus"),
            StationInfo("94-17087", "Pragal", "Linha do Sul / Fertagus"),
            StationInfo("94-30015", "Lisboa Oriente", "Linha do Norte / Cintura"),
            StationInfo("94-30007", "Lisboa Santa Apolónia", "Linha do Norte"),
            StationInfo("94-60004", "Campolide", "Linha de Sintra / Cintura / Sul"),
            StationInfo("94-17236", "Coina", "Linha do Sul / Fertagus"),
            StationInfo("94-68122", "Setúbal", "Linha do Sul / Sado / Fertagus"),
            StationInfo("94-63008", "Sintra", "Linha de Sintra"),
            StationInfo("94-69005", "Cais do Sodré", "Linha de Cascais"),
            StationInfo("94-2006", "Porto Campanhã", "Linha do Norte / Minho / Douro"),
            StationInfo("94-38000", "Coimbra-B", "Linha do Norte"),
            StationInfo("94-34009", "Aveiro", "Linha do Norte / Vouga"),
            StationInfo("94-80002", "Faro", "Linha do Algarve")
        )
    }

    suspend fun getTrainDetails(train: TrainItem): TrainItem {
        // Only CP trains flagged as live are enriched. All other trains, including the sample
        // ones, are returned unchanged.
        if (train.operator == TrainOperator.CP && train.isLiveRealTime) {
            // The train's current stops are passed along with its number.
            val details = apiClient.fetchCpTrainDetails(train.number, train.stops)
            // A null result means no details were found, so the original train is kept.
            if (details != null) return details
        }
        return train
    }

    /**
     * Demo data for the fallback. Stops before the one marked isCurrent are flagged as already
     * passed.
     */
    private val sampleTrains = listOf(
        TrainItem(
            id = "fertagus_10243",
            number = "10243",
            operator = TrainOperator.FERTAGUS,
            serviceType = TrainServiceType.FERTAGUS_SUB,
            lineName = "Linha do Sul (Ponte 25 de Abril)",
            origin = "Roma-Areeiro",
            destination = "Setúbal",
            departureTime = "17:33",
            arrivalTime = "18:29",
            delayMinutes = 3,
            currentPositionDescription = "A atravessar a Ponte 25 de Abril em direção ao Pragal",
            nextStop = "Pragal (17:51)",
            progressPercent = 0.38f,
            platform = "Linha 3",
            stops = listOf(
                TrainStop("Roma-Areeiro", "17:33", "17:33", true),
                TrainStop("Entrecampos", "17:36", "17:37", true),
                TrainStop("Sete Rios", "17:40", "17:41", true),
                TrainStop("Campolide", "17:44", "17:46", true),
                TrainStop("Pragal", "17:51", "17:54", isCurrent = true),
                TrainStop("Corroios", "17:56", "17:59"),
                TrainStop("Foros de Amora", "18:00", "18:03"),
                TrainStop("Fogueteiro", "18:04", "18:07"),
                TrainStop("Coina", "18:11", "18:14"),
                TrainStop("Penalva", "18:17", "18:20"),
                TrainStop("Pinhal Novo", "18:21", "18:24"),
                TrainStop("Palmela", "18:25", "18:28"),
                TrainStop("Setúbal", "18:29", "18:32")
            )
        ),
        TrainItem(
            id = "cp_ap_123",
            number = "123",
            operator = TrainOperator.CP,
            serviceType = TrainServiceType.ALFA_PENDULAR,
            lineName = "Linha do Norte",
            origin = "Lisboa Santa Apolónia",
            destination = "Porto Campanhã",
            departureTime = "16:00",
            arrivalTime = "18:58",
            delayMinutes = 0,
            currentPositionDescription = "Próximo de Coimbra-B (a 210 km/h)",
            nextStop = "Coimbra-B (17:49)",
            progressPercent = 0.62f,
            platform = "Linha 2",
            stops = listOf(
                TrainStop("Lisboa St. Apolónia", "16:00", "16:00", true),
                TrainStop("Lisboa Oriente", "16:09", "16:09", true),
                TrainStop("Entroncamento", "16:58", "16:58", true),
                TrainStop("Coimbra-B", "17:49", "17:49", isCurrent = true),
                TrainStop("Aveiro", "18:18", "18:18"),
                TrainStop("Vila Nova de Gaia", "18:49", "18:49"),
                TrainStop("Porto Campanhã", "18:58", "18:58")
            )
        )
    )
}
