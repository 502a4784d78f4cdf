package app.nordevio

/**
 * Coarse country outlines (the same ones tools/geodata/outlines.txt gives the offline geocoder),
 * as ADMIN name, ISO_A2 code and lat,lng vertices.
 */
private val countryOutlines = listOf(
    Triple("United Kingdom", "GB", "50.0,-5.8 50.6,1.5 51.4,1.5 53.0,0.5 55.8,-1.6 58.7,-3.0 58.6,-5.1 56.8,-6.3 55.3,-5.7 54.6,-3.6 53.4,-3.1 52.0,-5.3 51.4,-5.3"),
    Triple("Ireland", "IE", "51.4,-10.0 51.6,-6.1 53.2,-5.9 54.1,-6.2 55.4,-7.3 55.3,-8.6 53.5,-10.3"),
    Triple("France", "FR", "43.3,-1.8 42.4,3.2 43.7,7.5 46.1,6.1 49.0,8.2 50.1,4.1 51.1,2.5 49.7,-1.9 48.5,-4.8 47.2,-2.5"),
    Triple("Spain", "ES", "36.0,-5.6 36.7,-2.0 38.8,0.2 40.7,0.9 42.4,3.2 43.3,-1.8 43.8,-7.9 42.0,-8.9 41.9,-6.6 40.0,-7.0 38.0,-7.4 37.2,-7.4"),
    Triple("Portugal", "PT", "37.0,-9.0 37.2,-7.4 38.0,-7.4 40.0,-7.0 41.9,-6.6 42.0,-8.9 38.7,-9.5")
)

/**
 * The outlines as a GeoJSON FeatureCollection: one Polygon feature a country, properties.ADMIN its
 * name and ISO_A2 its two-letter code, coordinates [longitude, latitude] as GeoJSON orders them.
 */
fun countriesGeoJson(): String = countryOutlines.joinToString(",", "{\"type\":\"FeatureCollection\",\"features\":[", "]}") { (name, code, outline) ->
    val ring = outline.split(" ").let { it + it.first() }.joinToString(",") { vertex ->
        val (lat, lng) = vertex.split(",")
        "[$lng,$lat]"
    }
    "{\"type\":\"Feature\",\"properties\":{\"ADMIN\":\"$name\",\"ISO_A2\":\"$code\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[$ring]]}}"
}
