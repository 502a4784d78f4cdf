/*
 * Picks the geolocation endpoint name and reads failure reasons from a response, and both depend
 * on whether the configured domain's host with scheme contains ".nj.". parseReasons hands its
 * results to a callback instead of returning them, and reportState stores a LocationState on
 * GeoComplySession.
 */
package geolocation

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.geocomplymodule.GeoComplySession
import location.LocationState
import org.json.JSONObject

class GeoComplyEndpoint {
    companion object {
        fun getEndpointName(): String {
            return if (isStandardHost()) "uigeolocationapi" else "geolocationapi"
        }

        // On the standard host only the first reason is reported, together with its optional error info.
        fun parseReasons(responseJson: JSONObject, completion: (List<String>, Array<String>) -> Unit) {
            val reasons = mutableListOf<String>()
            var errorInfo = emptyArray<String>()
            val standardHost = isStandardHost()
            // getJSONArray throws if "reason" is missing or is not an array, so completion is not
            // called in that case.
            val reasonArray = responseJson.getJSONArray("reason")

            if (standardHost) {
                // An empty array returns without calling completion, while the other branch
                // reports an empty list.
                if (reasonArray.length() == 0) return
                val firstReason = reasonArray.get(0) as JSONObject
                reasons.add(firstReason.getString("errorCode"))

                if (firstReason.has("errorInfo")) {
                    val errorInfoArray = firstReason.getJSONArray("errorInfo")
                    val errorInfoList = mutableListOf<String>()
                    for (i in 0 until errorInfoArray.length()) {
                        errorInfoList.add(errorInfoArray.getString(i))
                    }
                    errorInfo = errorInfoList.toTypedArray()
                }
            } else {
                // Each element is read as a string and no errorInfo is read, so completion gets an
                // empty array.
                for (i in 0 until reasonArray.length()) {
                    reasons.add(reasonArray.getString(i))
                }
            }

            completion(reasons, errorInfo)
        }

        fun isStandardHost(): Boolean {
            return !DataRegistry.config.domain.toHostWithScheme().contains(".nj.")
        }

        fun reportState(state: LocationState) {
            // Overwrites the shared session state, so the last call wins.
            GeoComplySession.state = state
        }
    }
}
