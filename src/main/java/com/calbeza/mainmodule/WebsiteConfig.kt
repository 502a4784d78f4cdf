/*
 * Mutable holder for site hosts, resource locations, connection details, a TLS flag and service
 * rules, where only SERVICE_RULES lacks a default.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal data class WebsiteConfig(var HTTPS_HOST: String = "", var BLOB_LOCATION: String = "",
	var SITE_CONFIG_LOCATION: String = "", var API_LOCATION: String = "",
	var CONNECTION_DETAILS: Array<String> = arrayOf(), var PRIVATE_CONNECTION_DETAILS: Array<String> = arrayOf(),
	var IS_TLS_FORCED: Boolean = false, var SERVICE_RULES: ServiceLocatorResponse,
	var FEATURE: String = "")
