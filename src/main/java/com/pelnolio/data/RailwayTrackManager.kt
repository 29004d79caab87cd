/*
 * Loads railway polylines from a bundled JSON asset once, then builds a map route for a train by
 * snapping each pair of consecutive stops onto one line that passes near both. init parses the
 * asset into railwayLines under a lock, and getTrackPointsForStops calls it lazily before routing.
 * getTrackPointsForStops drops stops without coordinates, checks routeCache, and joins the
 * segments returned by getTrackBetween. getTrackBetween keeps only lines whose bounding box holds
 * both stations, scores each line with findClosestIndex, and falls back to a straight two-point
 * segment.
 */
package com.pelnolio.data

import android.content.Context
import com.pelnolio.model.TrainStop
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import org.json.JSONArray
import org.osmdroid.util.GeoPoint

object RailwayTrackManager {

    /**
     * Filled only inside init while holding the lock, then read without locking by
     * getTrackBetween; order follows the JSON array.
     */
    private val railwayLines = mutableListOf<UnifiedRailwayLine>()
    /**
     * Set to true only after every line has parsed, so the unlocked checks see either no load or a
     * complete one.
     */
    @Volatile
    private var isInitialized = false

    // Cache para armazenar rotas já calculadas. Chave: "TRAINID_QTDPARADAS_PRIMEIRAESTACAO_ULTIMAESTACAO"
    private val routeCache = ConcurrentHashMap<String, List<GeoPoint>>()

    /**
     * Double-checked locking: the cheap check skips the lock once loaded, and the second check
     * inside stops two threads from both parsing.
     */
    fun init(context: Context) {
        if (isInitialized) return
        
        synchronized(this) {
            if (isInitialized) return
            
            try {
                // Expects an array of objects with "bbox" as [minLon, minLat, maxLon, maxLat] and
                // "coords" as [lon, lat] pairs.
                val inputStream = context.assets.open("railway_network.json")
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                val jsonString = reader.use { it.readText() }
                
                val jsonArray = JSONArray(jsonString)
                for (i in 0 until jsonArray.length()) {
                    val lineObj = jsonArray.getJSONObject(i)
                    val name = lineObj.optString("name", "")
                    
                    val bboxArray = lineObj.getJSONArray("bbox")
                    val minLon = bboxArray.getDouble(0)
                    val minLat = bboxArray.getDouble(1)
                    val maxLon = bboxArray.getDouble(2)
                    val maxLat = bboxArray.getDouble(3)
                    
                    val coordsArray = lineObj.getJSONArray("coords")
                    val coords = ArrayList<GeoPoint>(coordsArray.length())
                    for (j in 0 until coordsArray.length()) {
                        val coordPair = coordsArray.getJSONArray(j)
                        val lon = coordPair.getDouble(0)
                        val lat = coordPair.getDouble(1)
                        // GeoPoint takes latitude first, so each stored pair is swapped here.
                        coords.add(GeoPoint(lat, lon))
                    }
                    
                    railwayLines.add(
                        UnifiedRailwayLine(name, minLon, minLat, maxLon, maxLat, coords)
                    )
                }
                isInitialized = true
            } catch (e: Exception) {
                // Errors are only printed; isInitialized stays false, so the next
                // getTrackPointsForStops call tries the load again.
                e.printStackTrace()
            }
        }
    }

    fun getTrackPointsForStops(context: Context, trainId: String, stops: List<TrainStop>): List<GeoPoint> {
        if (!isInitialized) init(context)

        // Stops missing either coordinate are dropped, so routing jumps straight from the stop
        // before them to the stop after them.
        val validStops = stops.filter { it.latitude != null && it.longitude != null }
        // With zero or one usable stop there is nothing to route, so the result holds 0 or 1
        // point.
        if (validStops.size < 2) {
            return validStops.mapNotNull { stop ->
                stop.latitude?.let { lat -> stop.longitude?.let { lon -> GeoPoint(lat, lon) } }
            }
        }

        // Verificação no cache
        val cacheKey = "${trainId}_${validStops.size}_${validStops.first().stationName}_${validStops.last().stationName}"
        // A hit depends only on trainId, the count and the first and last station names, and it
        // returns the list stored earlier.
        routeCache[cacheKey]?.let { return it }

        val finalRoute = mutableListOf<GeoPoint>()

        // Monta a rota trecho a trecho entre paradas consecutivas
        for (i in 0 until validStops.size - 1) {
            val s1 = validStops[i]
            val s2 = validStops[i + 1]

            // The non-null assertions hold because validStops kept only stops with both
            // coordinates.
            val segment = getTrackBetween(s1.latitude!!, s1.longitude!!, s2.latitude!!, s2.longitude!!)
            
            // Evitar pontos duplicados na junção
            if (finalRoute.isNotEmpty() && segment.isNotEmpty()) {
                // From the second segment on, the first point stands for the stop that ended the
                // previous segment, so it is skipped; segments are never empty.
                finalRoute.addAll(segment.subList(1, segment.size))
            } else {
                finalRoute.addAll(segment)
            }
        }
        
        // Salvar no cache para futuras consultas do mesmo trem
        routeCache[cacheKey] = finalRoute
        return finalRoute
    }

    /**
     * Returns the track points between two stations on the single line that fits both best, or
     * just the two station points when no line fits.
     */
    private fun getTrackBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): List<GeoPoint> {
        // Distância máxima (em graus) entre a estação e o ponto mais próximo do trilho
        val threshold = 0.035 
        
        var bestLine: UnifiedRailwayLine? = null
        var bestStartIndex = -1
        var bestEndIndex = -1
        // Lowest sum of start and end snap distances seen so far; a lower sum picks the line.
        var minTotalDist = Double.MAX_VALUE

        // Procura, entre as linhas cujo bbox contém as duas estações, a que passa mais perto delas
        for (line in railwayLines) {
            // Both stations must lie inside the line's box, which skips the linear scans for
            // distant lines.
            if (lon1 < line.minLon || lon1 > line.maxLon || lat1 < line.minLat || lat1 > line.maxLat) continue
            if (lon2 < line.minLon || lon2 > line.maxLon || lat2 < line.minLat || lat2 > line.maxLat) continue

            val startMatch = findClosestIndex(line.coords, lat1, lon1)
            val endMatch = findClosestIndex(line.coords, lat2, lon2)

            // Both snaps must fall under 0.035 degrees; for example, distances 0.01 and 0.02
            // qualify with a sum of 0.03.
            if (startMatch.second < threshold && endMatch.second < threshold) {
                val totalDist = startMatch.second + endMatch.second
                if (totalDist < minTotalDist) {
                    minTotalDist = totalDist
                    bestLine = line
                    bestStartIndex = startMatch.first
                    bestEndIndex = endMatch.first
                }
            }
        }

        return if (bestLine != null && bestStartIndex != -1 && bestEndIndex != -1) {
            if (bestStartIndex <= bestEndIndex) {
                // subList is a view over the line's coords; the +1 includes the end point, so
                // indices 10 to 25 give 16 points.
                bestLine.coords.subList(bestStartIndex, bestEndIndex + 1)
            } else {
                // When the train runs against the stored direction, for example start 25 and end
                // 10, the view 10..25 is reversed so it runs from station 1 to station 2.
                bestLine.coords.subList(bestEndIndex, bestStartIndex + 1).asReversed()
            }
        } else {
            listOf(GeoPoint(lat1, lon1), GeoPoint(lat2, lon2))
        }
    }

    /**
     * Linear scan by straight-line distance in raw degrees; strict < keeps the earliest index on
     * ties, and an empty list yields index -1.
     */
    private fun findClosestIndex(coords: List<GeoPoint>, lat: Double, lon: Double): Pair<Int, Double> {
        var minSqDistance = Double.MAX_VALUE
        var bestIndex = -1
        for (index in coords.indices) {
            val pt = coords[index]
            val dLat = pt.latitude - lat
            val dLon = pt.longitude - lon
            val sqDist = dLat * dLat + dLon * dLon
            if (sqDist < minSqDistance) {
                minSqDistance = sqDist
                bestIndex = index
            }
        }
        // The square root is taken once, at the end, because comparing squared distances picks the
        // same point.
        return Pair(bestIndex, sqrt(minSqDistance))
    }
}
