/*
 * Tests whether a point lies inside a polygon given as lat/lng vertices, either an Area's own
 * vertices or one of its Rings. Both methods run the same loop, in which j trails i by one vertex
 * and starts at the last one, so the closing edge is checked first. OfflineGeocoder uses
 * containsCollection per ring and contains for areas without rings.
 */
package com.calbeza.geolocationmodule.geocode

import app.geodata.Area
import app.geodata.Ring

// Ray casting: the result flips for every polygon edge crossed by a ray from the point.
internal class PointInPolygon {

    companion object {
        /**
         * Returns false for an area with no vertices, because the loop never runs.
         */
        fun contains(country: Area, lat: Float, lng: Float): Boolean {
            var i: Int
            var j: Int
            var result = false
            i = 0
            j = country.latLngsLength - 1
            while (i < country.latLngsLength) {
                // A null vertex moves the pair on without testing, so both edges touching it are
                // dropped: with vertex 2 null, edges 1–2 and 2–3 are skipped.
                val vertex = country.latLngs(i) ?: run { j = i++; null } ?: continue
                val prevVertex = country.latLngs(j) ?: run { j = i++; null } ?: continue
                // An edge counts only if it straddles lat, which also keeps prevVertex.lat - vertex.lat
                // non-zero.
                if ((vertex.lat > lat) != (prevVertex.lat > lat) && lng < (prevVertex.lng - vertex.lng) * (lat - vertex.lat) / (prevVertex.lat - vertex.lat) + vertex.lng) {
                    // Example: for an edge from (0,0) to (2,2) and the point (1, 0.5), the
                    // crossing lng is 2·1/2+0 = 1, and since 0.5 < 1 the result flips.
                    result = !result
                }
                // j takes the old i before i advances, so the next edge runs from this vertex to
                // the next.
                j = i++
            }
            return result
        }

        /**
         * Applies the same crossing count to a single Ring; the caller treats a hit in any one
         * ring as a match for the whole area.
         */
        fun containsCollection(polyCollection: Ring, lat: Float, lng: Float): Boolean {
            var i: Int
            var j: Int
            var result = false
            i = 0
            j = polyCollection.latLngsLength - 1
            while (i < polyCollection.latLngsLength) {
                val vertex = polyCollection.latLngs(i) ?: run { j = i++; null } ?: continue
                val prevVertex = polyCollection.latLngs(j) ?: run { j = i++; null } ?: continue
                // The && short-circuits, so the division runs only for edges whose lat values
                // differ.
                if ((vertex.lat > lat) != (prevVertex.lat > lat)
                    && lng < (prevVertex.lng - vertex.lng) * (lat - vertex.lat) / (prevVertex.lat - vertex.lat) + vertex.lng) {
                    result = !result
                }
                j = i++
            }
            return result
        }
    }
}
