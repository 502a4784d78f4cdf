package beacon

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import geolocation.client.ErrorCode
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A BLE scan turns iBeacon advertisements into beacons, keeping only the uuids of the filter. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleScannerTest {
    private fun iBeacon(uuid: String, major: Int, minor: Int): ByteArray {
        val id = uuid.replace("-", "").chunked(2).map { it.toInt(16).toByte() }
        val data = listOf(0x4c, 0x00, 0x02, 0x15).map { it.toByte() } + id +
            listOf(major shr 8, major and 0xff, minor shr 8, minor and 0xff, 0xc5).map { it.toByte() }
        return (listOf(2, 1, 6, data.size + 1, 0xff).map { it.toByte() } + data).toByteArray()
    }

    @Test
    fun aScanReportsTheFilteredIBeaconsWithTheirIdsAndPower() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        var found: Map<String, List<Beacon>> = emptyMap()
        val listener = object : ScanListener {
            override fun onBeaconsFound(results: Map<String, List<Beacon>>) { found = results }
            override fun onScanError(errorCode: ErrorCode) = throw AssertionError(errorCode.name)
        }
        val scanner = LollipopScanner(app)
        scanner.listener = WeakReference(listener)
        scanner.setUuidFilter(" E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 ")

        scanner.startScanning(0, false, true)
        scanner.processScanRecord(iBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 2), -60, null)
        scanner.processScanRecord(iBeacon("11111111-2222-3333-4444-555555555555", 3, 4), -70, null)

        val beacon = found.getValue("beacons").single()
        assertEquals(listOf("e2c56db5-dffb-48d2-b060-d0f5a71096e0", "1", "2"), listOf(beacon.uuid, beacon.major, beacon.minor))
        assertEquals(-59, beacon.txPower)
        assertEquals(-60, beacon.meanRssi)
        // Each record reports again over all the samples kept: the mean is theirs, not a mean of means.
        scanner.processScanRecord(iBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 2), -70, null)
        scanner.processScanRecord(iBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 2), -80, null)
        assertEquals(-70, found.getValue("beacons").single().meanRssi)
    }
}
