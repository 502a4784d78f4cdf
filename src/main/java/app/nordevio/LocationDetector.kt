/*
 * Turns fused location updates into Location365 reports for a LocationCallback. Construction
 * starts a private HandlerThread and, if location permission is held, subscribes on that thread's
 * looper. Each fix is dropped if it is over a minute old, reported as null if mocked, and
 * otherwise reverse-geocoded. When geocoding is empty or throws, the country comes from a
 * point-in-polygon search over bundled GeoJSON and the source is CellTower. stopLocationUpdates
 * unsubscribes and ends the thread.
 */
package app.nordevio

import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.os.HandlerThread
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date

class LocationDetector(private var callback: LocationCallback, private val context: Context) : LocationListener {

    private var locationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    private val handlerThread = HandlerThread("nordeVioModule")
    private var locationCallback: com.google.android.gms.location.LocationCallback = object : com.google.android.gms.location.LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Each location in a batch is forwarded in order, and the !! throws if the list holds
            // a null.
            locationResult.locations.forEach { location: Location? ->
                onLocationChanged(location!!)
            }
        }
    }

    // This is only an approximation and should be used as fallback
    private fun findCountryName(latitude: Double, longitude: Double): String {
        // Reparses the whole GeoJSON on every call and returns ISO_A2 from the first feature in
        // file order whose polygon contains the point, or "Error" when none does.
        val jsonData = countriesGeoJson()
        val jsonObject = Gson().fromJson(jsonData, JsonObject::class.java)
        val features = jsonObject.get("features") as JsonArray

        for (feature in features) {
            val geometry = feature.asJsonObject.get("geometry") as JsonObject
            val coordinates = geometry.get("coordinates") as JsonArray
            val countryName = (feature.asJsonObject.get("properties") as JsonObject).get("ISO_A2").asString
            val type = geometry.get("type").asString
            if (type == "Polygon") {
                if (isPointInPolygon(latitude, longitude, coordinates)) {
                    return countryName
                }
            } else if (type == "MultiPolygon") {
                for (polygon in coordinates) {
                    if (isPointInPolygon(latitude, longitude, polygon.asJsonArray)) {
                        return countryName
                    }
                }
            }
        }

        return "Error"
    }

    /**
     * Ray casting on the outer ring only, at index 0, so holes are ignored. p*x hold GeoJSON index
     * 0 (longitude) and p*y hold index 1 (latitude). Callers pass latitude as x and longitude as
     * y, so each comparison pairs like with like.
     */
    private fun isPointInPolygon(x: Double, y: Double, polygonCoordinates: JsonArray): Boolean {
        val polygon = polygonCoordinates.get(0).asJsonArray
        var intersectCount = 0
        var j = polygon.size() - 1
        for (i in 0 until polygon.size()) {
            val p1y = polygon.get(i).asJsonArray.get(1).asDouble
            val p1x = polygon.get(i).asJsonArray.get(0).asDouble
            val p2y = polygon.get(j).asJsonArray.get(1).asDouble
            val p2x = polygon.get(j).asJsonArray.get(0).asDouble
            // An edge counts only if it straddles the point's longitude. This guard also keeps p2x
            // - p1x from being zero.
            if ((p1x > y) != (p2x > y)) {
                // For example, an edge from (lon 0, lat 0) to (lon 10, lat 10) with y = 5 gives 5
                // * 10 / 10 + 0 = 5. A point at latitude 3 is below that, so it adds one crossing,
                // and an odd total means inside.
                val intersectX = (y - p1x) * (p2y - p1y) / (p2x - p1x) + p1y
                if (x < intersectX) {
                    intersectCount++
                }
            }
            j = i
        }
        return intersectCount % 2 == 1
    }


    private fun requestLocationUpdates() {
        // Either permission suffices. With neither granted, nothing subscribes and the callback
        // never hears anything.
        val coarsePermissionCheck = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val finePermissionCheck = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        if (coarsePermissionCheck == PackageManager.PERMISSION_GRANTED || finePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            val locationRequest = LocationRequest.create().apply {
                // Asks for fixes every 3 s, accepts them as often as every 2 s, and allows
                // batching of up to 5 s.
                interval = 3000
                fastestInterval = 2 * 1000
                maxWaitTime = 5 * 1000L
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }

            // Deliveries run on handlerThread's looper, so the LocationCallback is invoked on that
            // thread.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, handlerThread.looper)
            locationClient.flushLocations()
        }
    }


    fun stopLocationUpdates() {
        locationClient.removeLocationUpdates(locationCallback)
        handlerThread.quitSafely()
    }

    override fun onLocationChanged(location: Location) {
        // ignores location results that are older than 1 minute
        val currentTime = Date().time
        // location.time is epoch milliseconds, so a fix from 61 s ago is dropped and one from 59 s
        // ago passes.
        if(location.time < currentTime - 60 * 1000) {
            return
        }
        // Mock fixes reach the callback as null, while stale ones are dropped silently.
        if (location.isFromMockProvider) {
            callback.onResult(null)
            return
        }


        try {
            val geocoder = Geocoder(context)
            val locations = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            // An empty result gives the GeoJSON fallback with "Error" as admin area. A null list
            // throws at !! and reaches the catch, which builds the same report.
            if (locations!!.isEmpty()) {
                callback.onResult(
                    Location365(
                        location.latitude,
                        location.longitude,
                        location.altitude,
                        findCountryName(location.latitude, location.longitude),
                        "Error",
                        location.speed,
                        LocationSource.CellTower,
                        (location.time / 1000).toUInt(),
                    )
                )
            } else {
                val placemark = locations[0]
                // Accuracy is in metres: 50 gives GPS, 500 gives WiFi and 2000 gives CellTower.
                // Exactly 100 or 1414 falls to the next tier.
                val source: LocationSource = if(location.isFromMockProvider)  {
                    callback.onResult(null)
                    return
                } else if(location.accuracy < 100) {
                    LocationSource.GPS
                } else if(location.accuracy < 1414) {
                    LocationSource.WiFi
                } else {
                    LocationSource.CellTower
                }
                callback.onResult(
                    Location365(
                        location.latitude,
                        location.longitude,
                        location.altitude,
                        placemark.countryCode,
                        placemark.adminArea,
                        location.speed,
                        source,
                        (location.time / 1000).toUInt(),
                    )
                )
            }
        } catch (e: Exception) {
            // Any exception in the try, including one thrown by the callback itself, lands here,
            // so one fix can produce two onResult calls.
            callback.onResult(
                Location365(
                    location.latitude,
                    location.longitude,
                    location.altitude,
                    findCountryName(location.latitude, location.longitude),
                    "Error",
                    location.speed,
                    LocationSource.CellTower,
                    (location.time / 1000).toUInt(),
                )
            )
        }
    }

    /**
     * Only unsubscribes. handlerThread stays alive, so onProviderEnabled can resubscribe on its
     * looper.
     */
    override fun onProviderDisabled(provider: String) {
        locationClient.removeLocationUpdates(locationCallback)
        callback.onDisabled()
    }

    override fun onProviderEnabled(provider: String) {
        requestLocationUpdates()
    }

    /**
     * Runs after all property initialisers. The thread must start first because
     * requestLocationUpdates passes its looper.
     */
    init {
        handlerThread.start()
        requestLocationUpdates()
    }

}
