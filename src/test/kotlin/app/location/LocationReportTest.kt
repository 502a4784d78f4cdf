package app.location

import android.app.Application
import android.location.GnssStatus
import app.location.report.AppContext
import app.location.report.RootDetector
import geolocation.client.ErrorCode
import geolocation.client.ErrorCode2
import geolocation.client.LocationSettings
import java.lang.ref.WeakReference
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** What the location report gathers: the satellites in view, and the device checks whatever the settings leave out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationReportTest {
    @Test
    fun satellitesOfTwoConstellationsWithTheSameNumberAreBothKept() {
        val status = GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30f, 40f, 120f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 5, 25f, 20f, 200f, true, true, false, false, 0f, false, 0f)
            .build()
        val collector = GnssSatelliteCollector()
        collector.collectSatellites(null, status)
        assertEquals(listOf(GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_GALILEO), collector.getSatellites().values.map { it.count })
    }

    @Test
    fun rootChecksRunOnSettingsWithoutTheirIndicatorList() {
        AppContext.contextRef = WeakReference(RuntimeEnvironment.getApplication())
        // Settings with no indicator list (safetynetKey), every check but the first one turned off (monitorRegions).
        val settings = LocationSettings(ErrorCode.NETWORK_CONNECTION, "", ErrorCode2.NONE, "").apply { monitorRegions = "2,3,4,5,6,7,8,9,10,11" }
        assertNotNull(RootDetector.detectRoot(settings))
    }

    @Test
    fun aSentenceWithoutAFixClearsTheFix() {
        val collector = GnssSatelliteCollector()
        collector.parseNmea("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47")
        assertTrue(collector.location.hasFix())
        collector.parseNmea("\$GPGGA,123520,,,,,0,00,,,M,,M,,*66")
        assertFalse(collector.location.hasFix())
        assertFalse(collector.location.isTimeStamped)
    }

    /** Check 11 reports only the configured paths that stand on the device. */
    @Test
    fun rootPathCheckReportsOnlyPathsThatExist() {
        AppContext.contextRef = WeakReference(RuntimeEnvironment.getApplication())
        val present = File.createTempFile("su-", null)
        val settings = LocationSettings(ErrorCode.NETWORK_CONNECTION, "", ErrorCode2.NONE, "").apply {
            monitorRegions = "1,2,3,4,5,6,7,8,9,10"
            appPermissions = "/nowhere/su,${present.path}"
        }
        assertEquals(present.path, RootDetector.detectRoot(settings)["11"]?.get(0))
    }
}
