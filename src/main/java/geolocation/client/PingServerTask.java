/*
 * Checks network reachability for a transaction by sending a HEAD request to each URL in turn. It
 * logs the status code or the IOException text, tagged with the transaction id, and only logs null
 * or empty URLs. Once every URL has been tried it writes the transaction's end line and resets
 * GeoLogger, so these results are recorded in that transaction's log before the log closes.
 */
package geolocation.client;

import app.location.report.GeoLogger;
import tasks.BackgroundTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PingServerTask extends BackgroundTask<String> {
    public final String uuid;
    public final TransactionLogger logger;

    public PingServerTask(TransactionLogger logger, String[] urls, String uuid) {
        super(urls);
        this.logger = logger;
        this.uuid = uuid;
    }

    @Override
    public final void doInBackground() {
        for (String url : this.params) {
            if (url == null || url.length() <= 0) {
                GeoLogger.logInfo("Both config and engine server are null in " + this.uuid);
            } else {
                GeoLogger.logInfo("Pinging " + url + " uuid: " + this.uuid);
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("HEAD");
                    // Connect and read waits are each capped at 30000 ms (30 seconds) per URL;
                    // getResponseCode below is the call that actually performs the request.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    GeoLogger.logInfoWithTag(this.uuid, url + " - " + conn.getResponseCode());
                } catch (IOException e) {
                    GeoLogger.logInfoWithTag(this.uuid, url + " - " + e.toString());
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        GeoLogger.logInfo("End transaction " + this.logger.transactionId);
        GeoLogger.reset();
    }
}
