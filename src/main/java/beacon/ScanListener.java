/*
 * Receives grouped beacon results, or an error code when scanning cannot start.
 */
package beacon;

import geolocation.client.ErrorCode;

import java.util.List;
import java.util.Map;

public interface ScanListener {
    void onBeaconsFound(Map<String, List<Beacon>> results);

    void onScanError(ErrorCode errorCode);
}
