package app.nordevio

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.annotation.RequiresApi
import com.calbeza.geoservicesmodule.Payload
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class GeoReporter (private val domain : URL,
                   private val delegate: LocationListener2,
                   private val tnt: String? = null,
                   private val context: Context) : LocationCallback, TextSink {

    private var tracker : LocationDetector? = null

    init {
        // Loaded before anything else in construction runs.
        System.loadLibrary("nordevio365")

        @SuppressLint("HardwareIds")
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Lays the device id out in the 8-4-4-4-12 groups of a UUID
        UQID = androidId.orEmpty().trim()
                .replace("(.{8})(.{4})(.{4})(.{4})(.{12})".toRegex(), "$1-$2-$3-$4-$5")

        // Called directly on the constructing thread, not posted.
        delegate.onInit()
        tracker = LocationDetector(
            this,
            context
        )

    }

    companion object {

        /**
         * Set by every GeoReporter constructed; reading it before the first one throws.
         */
        lateinit var UQID : String
    }

    /**
     * Every delegate call below is posted to the main thread.
     */
    override fun onResult(location: Location365?) {
        // Does not return: onRetry may be followed by onFailure or by a send.
        if (DeveloperOptionsChecker(context).isDeveloperOptionsEnabled()) {
            Handler(Looper.getMainLooper()).post {
                delegate.onRetry()
            }
        }

        if (location == null) {
            Handler(Looper.getMainLooper()).post {
                delegate.onFailure()
            }
            return
        }

        Payload.Instance.let {
            it.delegate = this

            it.latitude = location.latitude.toString()
            it.longitude = location.longitude.toString()
            it.altitude = location.altitude.toString()
            it.country = location.countryCode
            it.state = location.stateCode
            it.speed = location.speed.toString()
            it.uqid = UQID
            it.locationSource = location.locationSource.value
            it.jailbreak = DeveloperOptionsChecker(context).isDeveloperOptionsEnabled()
            it.simulator = isEmulator()
            // Missing tnt is sent as "0".
            it.tnt = tnt ?: "0"

            it.encryptPayload(context)
        }
    }

    override fun write(payload: String) {
        // Only the host of domain is kept; scheme, port and path are replaced.
        val connection = URL("https://${domain.host}/geostoreapi/update").openConnection() as HttpURLConnection

        connection.requestMethod = "POST"
        val name = context.packageManager.getApplicationLabel(context.applicationInfo)
        // Stays "Unknown" if this package cannot be found.
        var version = "Unknown"
        try {
            version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: version
        } catch (_: PackageManager.NameNotFoundException) {
        }
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla (Linux; Android ${Build.VERSION.RELEASE} ${Build.MODEL}) ExampleCo $name/$version"
        )
        OutputStreamWriter(connection.outputStream).use {
            it.write(payload)
            it.flush()
        }


        // Any status but 200 ends in onStop without reading the body.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            Handler(Looper.getMainLooper()).post {
                delegate.onStop()
            }
        } else {
            BufferedReader(InputStreamReader(connection.inputStream)).use {
                val response = StringBuffer()

                var inputLine: String?
                do {
                    inputLine = it.readLine()

                    if (inputLine != null)
                        // Lines are joined with no separator.
                        response.append(inputLine)
                    else
                        break

                } while (true)

                when {
                    response.isEmpty() -> {
                        Handler(Looper.getMainLooper()).post {
                            delegate.onStop()
                        }
                    }
                    // Success needs both status 200 and a body starting with '2'.
                    response.first().toString() == "2" -> {

                        Handler(Looper.getMainLooper()).post {
                            delegate.onSuccess()
                        }
                    }
                    else -> {
                        Handler(Looper.getMainLooper()).post {
                            delegate.onStop()
                        }
                    }
                }

            }
        }
    }

    override fun onDisabled() {
        Handler(Looper.getMainLooper()).post {
            delegate.onStart()
        }
    }

    fun release() {
        // Notifies before stopping updates; later calls only notify again, since tracker is then
        // null.
        delegate.onRelease()

        tracker?.stopLocationUpdates()
        tracker = null
    }
}
