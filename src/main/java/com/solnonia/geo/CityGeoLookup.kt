/*
 * Finds the nearest city to a coordinate from two bundled city CSV resources, and describes a
 * position relative to that city. loadCities parses the files into an STRtree on a background
 * scheduler and swaps the built tree into the shared volatile index. Queries made before then see
 * an empty index and get null or an empty string. describeLocation joins the nearest city, a
 * great-circle distance in miles or kilometres and a 16-point compass direction into text.
 * distanceToGeometry gives the miles to the nearest point of a JTS geometry.
 */
package com.solnonia.geo

import android.content.res.Resources
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.solnonia.hos.calculation.UnitConversions
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.hvat.csv.CsvReader
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.impl.GeoLocation
import com.solnonia.vtlib.analytics.Analytics
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.geom.GeometryFactory
import com.vividsolutions.jts.index.strtree.GeometryItemDistance
import com.vividsolutions.jts.index.strtree.STRtree
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.operation.distance.DistanceOp
import io.reactivex.Completable
import org.joda.time.DateTimeZone
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.Callable

object CityGeoLookup {

    private val TAG = GeoLocation::class.java.simpleName
    /**
     * Seventeen entries: the final N catches bearings that round up to sector 16, so 350 degrees
     * maps to N instead of running past the array.
     */
    private val COMPASS_POINTS = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N")
    /**
     * An STRtree is built on its first query and accepts no inserts after that, so loadCities
     * fills a tree of its own and puts it here only once it is built; until then it is empty.
     */
    @Volatile
    private var index = STRtree().apply { build() }

    /**
     * Returns at once and fills index asynchronously; schedulerProvider only supplies the
     * background scheduler.
     */
    fun loadCities(schedulerProvider: Analytics, resources: Resources) {
        // Loaded once: a later start in the same process keeps the built index.
        if (index.size() > 0) return
        Completable.fromCallable(Callable {
            val cities = STRtree()
            // A read or parse failure is logged, and the rows inserted before it are kept; that
            // partial tree is still built and published. If nothing was read, index stays empty
            // and a later call tries again.
            try {
                parseCities(resources.openRawResource(R.raw.cities_usa), cities)
                parseCities(resources.openRawResource(R.raw.cities_canada), cities)
            } catch (e: IOException) {
                Crashlytics.logException(e)
                Log.e(CityGeoLookup.javaClass.simpleName, "Error parsing WKB stream.", e)
            } catch (e: ParseException) {
                Crashlytics.logException(e)
                Log.e(CityGeoLookup.javaClass.simpleName, "Error parsing WKB stream.", e)
            }
            cities.build()
            index = cities
        }).subscribeOn(schedulerProvider.background()).subscribe()
    }

    @Throws(IOException::class)
    private fun parseCities(stream: InputStream, cities: STRtree) {
        // Each row is city, state, country, time-zone ID, latitude, longitude; use closes the
        // reader once readNext returns null and the loop ends.
        InputStreamReader(stream).use { reader ->
            val csvReader = CsvReader(reader)
            var row: Array<String>?

            do {
                row = csvReader.readNext()
                if (row != null) {
                    val city = row[0]
                    val state = row[1]
                    val country = row[2]
                    val zone = DateTimeZone.forID(row[3])
                    val lat = row[4]
                    val lon = row[5]
                    val geoLocation = GeoLocation(city, state, country, zone, lat.toDouble(), lon.toDouble())
                    // Each city is keyed by its own envelope, which is what nearestNeighbour
                    // searches against.
                    cities.insert(geoLocation.envelopeInternal, geoLocation)
                }
            } while (row != null)
        }
    }

    /**
     * Great-circle distance from the spherical law of cosines: acos gives the central angle, which
     * is multiplied by a 6371.01 km Earth radius. Two equator points one degree of longitude apart
     * give acos(cos 1°) = 0.01745 rad, about 111.2 km.
     */
    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.PI / 180
        val phi1 = lat1 * r
        val phi2 = lat2 * r
        return 6371.01 * Math.acos(Math.sin(phi1) * Math.sin(phi2) + Math.cos(phi1) * Math.cos(phi2) * Math.cos(lon2 * r - lon1 * r))
    }

    fun distanceMiles(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        return haversineKm(lat1, lon1, lat2, lon2) * UnitConversions.INSTANCE.milesPerKilometer
    }

    /**
     * Initial bearing from the first point to the second, in degrees clockwise from north; atan2
     * yields -180 to 180, so adding 360 and taking the remainder maps -90 to 270.
     */
    private fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.PI / 180
        val phi1 = lat1 * r
        val phi2 = lat2 * r
        val deltaLambda = lon2 * r - lon1 * r

        val theta = Math.atan2(Math.sin(deltaLambda) * Math.cos(phi2),
                Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda))

        return (theta * 180 / Math.PI + 360) % 360
    }

    private fun compassPoint(lat1: Double, lon1: Double, lat2: Double, lon2: Double): String {
        // 16 compass sectors of 22.5 degrees each
        var sector = Math.round(bearing(lat1, lon1, lat2, lon2) / 22.5).toDouble()
        if (sector < 0) {
            sector += 16
        }
        return COMPASS_POINTS[sector.toInt()]
    }

    private fun nearestCity(lat: Double, lon: Double): GeoLocation {
        // The indexed cities hold x = latitude, y = longitude, so the search point does too
        val searchPoint = GeometryFactory().createPoint(Coordinate(lat, lon))
        // The index must hold at least one city; findNearestCity checks that before calling here.
        return index.nearestNeighbour(searchPoint.envelopeInternal, searchPoint, GeometryItemDistance()) as GeoLocation
    }

    /** Nearest loaded city, or null while no city is loaded. */
    fun findNearestCity(lat: Double, lon: Double): GeoLocation? =
        if (index.size() == 0) null else nearestCity(lat, lon)

    fun describeLocation(lat: Double, lon: Double, unit: OdometerUnits): String {
        // With no cities loaded the description is an empty string.
        val city = findNearestCity(lat, lon) ?: return ""
        val sb = StringBuilder()
        val distance = if (unit == OdometerUnits.MILES) {
            Math.round(distanceMiles(lat, lon, city.latitude, city.longitude)).toInt()
        } else {
            Math.round(haversineKm(lat, lon, city.latitude, city.longitude)).toInt()
        }
        // Direction is measured from the city to the position, so the text tells where the
        // position lies relative to the city.
        val facing = compassPoint(city.latitude, city.longitude, lat, lon)

        // Layout: the distance directly followed by the unit label, a space, the compass point,
        // the city name, then a comma and the state; for 12 and NE that is 12, the label, then NE,
        // the name and the state.
        return sb.append(distance).append("${unit.label} ").append(facing).append(" ").append(city.name).append(", ").append(city.state).toString()
    }

    fun distanceToGeometry(lat: Double, lon: Double, geometry: Geometry): Double {
        // Coordinate x is the longitude, y the latitude
        val driverLocation = Coordinate(lon, lat)
        val mainHighwayLine = GeometryFactory().createPoint(driverLocation)
        // nearestPoints returns one point per argument in order, so index 0 is the point on
        // geometry closest to the driver; its y and x go back in as latitude and longitude.
        val nearestPointsOnHighway = DistanceOp.nearestPoints(geometry, mainHighwayLine)
        val nearestPoint = nearestPointsOnHighway[0]
        return distanceMiles(lat, lon, nearestPoint.y, nearestPoint.x)
    }
}
