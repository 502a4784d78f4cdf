package geolocation.client

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scan client stays behind its licence: a licence that does not decrypt is refused and no scan starts. */
@RunWith(RobolectricTestRunner::class)
class LocationClientTest {
    @Test
    fun aLicenceThatDoesNotDecryptIsRefusedAndNoScanStarts() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val client = LocationClient(app)

        val refused = assertThrows(ValidationException::class.java) { client.setCustomerId("bm90IGEgbGljZW5jZQ==") }
        assertEquals(ErrorCode.INVALID_LICENSE_FORMAT, refused.errorCode)
        assertThrows(ValidationException::class.java) { client.startScan() }
        assertFalse(client.scanner.running)
    }
}
