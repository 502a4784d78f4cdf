/*
 * Resolves a device location to an area name, first through
 * GeolocationModuleLocale.getLocationResult on an IO coroutine and, when that returns null, by
 * testing the point against the areas of a Region read from the raw resource named "locations".
 * The parsed Region is cached in the companion after its first scan, so later calls skip the
 * resource read. geocode stores the point in fields that scanRange reads, and the four quarter
 * scans share the done flag and counter. Results reach the delegate on the main thread, as
 * onLocationResult for a match or onLocationUnavailable when nothing matched or no data was read.
 */
package com.calbeza.geolocationmodule.geocode

import android.content.Context
import android.location.Location
import app.geodata.Region
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.geolocationmodule.LocationListener2
import com.calbeza.geolocationmodule.LocationResult
import com.calbeza.sportsbook.locale.geolocationmodule.GeolocationModuleLocale
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each instance keeps its own query point and match state, while the parsed Region is shared by
 * all instances through the companion.
 */
class OfflineGeocoder(
    private val context: Context,
    private val delegate: LocationListener2
) {
    /**
     * Narrowed to Float to match the Float parameters of PointInPolygon.
     */
    private var latitude = 0F
    private var longitude = 0F
    /**
     * Counts ranges on this instance that ended without a match.
     */
    private var counter = 0
    /**
     * Set by the first match so that remaining ranges are skipped and only one result is posted.
     */
    private var done = false

    companion object {
        /**
         * Filled after the first resource-based scan and reused by later calls on any instance.
         */
        private var sharedData: Region? = null
    }

    /**
     * An area with rings matches if any single ring contains the point; an area with no rings is
     * tested on its own vertices. Null areas and rings are skipped.
     */
    private fun scanRange(region: Region, startIndex: Int, count: Int) {
        // The range is exclusive at the end, so it covers count indices.
        for (i in startIndex until startIndex + count) {
            if (done) return
            val area = region.areas(i) ?: continue
            if (area.ringsLength > 0) {
                for (j in 0 until area.ringsLength) {
                    if (PointInPolygon.containsCollection(area.rings(j) ?: continue, latitude, longitude)) {
                        done = true
                        CoroutineScope(Dispatchers.Main).launch {
                            // A null area name is posted as an empty string.
                            delegate.onLocationResult(LocationResult(area.name ?: ""))
                        }
                        return
                    }
                }
            } else {
                if (PointInPolygon.contains(area, latitude, longitude)) {
                    done = true
                    CoroutineScope(Dispatchers.Main).launch {
                        delegate.onLocationResult(LocationResult(area.name ?: ""))
                    }
                    return
                }
            }
        }
        // Every range that ends without a match counts; after all four the location is reported as unavailable.
        counter++
        if (counter > 3) {
            CoroutineScope(Dispatchers.Main).launch {
                delegate.onLocationUnavailable()
            }
        }
    }

    fun geocode(location: Location) {
        latitude = location.latitude.toFloat()
        longitude = location.longitude.toFloat()
        CoroutineScope(Dispatchers.IO).launch {
            val locationResult = GeolocationModuleLocale.getLocationResult(latitude, longitude, context)
            if (locationResult == null) {
                if (sharedData != null) {
                    when {
                        else -> {
                            // Splits the areas into four ranges, with the last taking the
                            // remainder: 10 areas give chunkSize 2 and ranges 0–1, 2–3, 4–5 and
                            // 6–9.
                            val chunkSize = sharedData!!.areasLength / 4
                            for (i in 0..3) {
                                // The ranges run one after another on this coroutine, and the done
                                // check skips later ones after a match.
                                if (!done) scanRange(sharedData!!, i * chunkSize, if (i == 3) sharedData!!.areasLength - i * chunkSize else chunkSize)
                            }
                        }
                    }
                } else {
                    val res = context.resources
                    // Looks up the raw resource by name at runtime rather than through a generated
                    // R id.
                    val id = res.getIdentifier("locations", "raw", context.packageName)
                    val stream = res.openRawResource(id)
                    val bytes = ByteArrayOutputStream()
                    try {
                        val data = ByteArray(2048)
                        var bytesRead: Int
                        // Copies the stream in 2048-byte blocks until read returns -1.
                        while (stream.read(data).also { bytesRead = it } != -1) {
                            bytes.write(data, 0, bytesRead)
                        }
                        bytes.flush()
                        bytes.close()
                        stream.close()
                    } catch (e: Throwable) {
                        // Closing a ByteArrayOutputStream keeps its contents, so bytes copied
                        // before the failure are still parsed below.
                        InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Failed to read flat buffers file")
                        bytes.close()
                        stream.close()
                    }
                    val internalData = bytes.toByteArray()
                    // An empty resource, or a failure before any bytes arrived, is reported as
                    // unavailable.
                    if (internalData.isNotEmpty()) {
                        val buffer = ByteBuffer.wrap(internalData)
                        // Reads the FlatBuffers root table directly from the wrapped bytes without
                        // copying them into objects.
                        val region = Region.getRootAsRegion(buffer)
                        val chunkSize = region.areasLength / 4
                        when {
                            else -> {
                                for (i in 0..3) {
                                    if (!done) scanRange(region, i * chunkSize, if (i == 3) region.areasLength - i * chunkSize else chunkSize)
                                }
                                // Cached only after the scan, so a call that starts during this
                                // first scan still reads the resource itself.
                                sharedData = region
                            }
                        }
                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            delegate.onLocationUnavailable()
                        }
                    }
                }
            } else {
                // Passed on as is, posted to the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    delegate.onLocationResult(locationResult)
                }
            }
        }
    }
}
