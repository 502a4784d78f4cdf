package appconfig

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme

/**
 * App config used when the app config request fails: no country entries, and the host of the
 * current domain as the default, so the app stays where it is.
 */
object AppConfigFallback {
    val data: ByteArray
        get() = "{\"default\":\"${DataRegistry.config.domain.toHostWithScheme()}\",\"countries\":{},\"states\":{}}"
            .toByteArray(Charsets.UTF_8)
}
