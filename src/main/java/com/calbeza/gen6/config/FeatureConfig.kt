package com.calbeza.gen6.config

import com.calbeza.gen6.net.ConnectionDetails
import java.net.URL

class FeatureConfig constructor(
    var featureFolder: String?,
    domain: URL,
    apiLocation: String,
    connectionDetails: ArrayList<ConnectionDetails>,
    privateConnectionDetails: ArrayList<ConnectionDetails>,
    delegate: ChangeListener? = null) {

    /**
     * Setting domain notifies delegate before the new value is stored, so a listener reading
     * domain inside onChanged still sees the old value.
     */
    var domain: URL = domain
        set(value) {
            delegate?.onChanged()
            field = value
        }

    var apiLocation: String = apiLocation
    var connectionDetails: ArrayList<ConnectionDetails> = connectionDetails
    var privateConnectionDetails: ArrayList<ConnectionDetails> = privateConnectionDetails

    var delegate: ChangeListener? = delegate

    /**
     * Patterns TopicMessageParser looks for in a record's filter text, secondary first. While the
     * primary filter is empty, every record with filter text has its filter state reset.
     */
    var primaryFilter: String = ""
    var secondaryFilter: String = ""

    /**
     * Text TopicMessageParser looks for in a record's tag text; it looks only while
     * tagCheckEnabled is true.
     */
    var tag: String = ""
    var tagCheckEnabled: Boolean = false
}
