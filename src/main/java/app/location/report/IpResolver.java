package app.location.report;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import geolocation.client.ErrorCode;

/**
 * Looks up the device's public IP at the configuration's IP-echo URL (host) off the caller's
 * thread and posts the result to the handler: message 110, arg1 0 with the IP text as obj, or
 * arg1 the error code (SERVER_COMMUNICATION) with an empty obj. timeout is the connect and read
 * timeout of one try (ms); resolve makes up to the given number of tries.
 */
public class IpResolver {
    public String host = "";
    public int timeout = 30000;
    protected int what = 110;

    public final void resolve(final Handler handler, final int attempts) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = null;
                int tries = Math.max(1, attempts);
                for (int i = 0; i < tries && ip == null; i++) {
                    try {
                        ip = fetch();
                    } catch (Exception e) {
                        GeoLogger.logWarn("IP lookup failed. Details: " + e.getMessage());
                    }
                }
                Message message = Message.obtain();
                message.what = what;
                message.arg1 = ip != null ? 0 : ErrorCode.SERVER_COMMUNICATION.code;
                message.obj = ip != null ? ip : "";
                handler.sendMessage(message);
            }
        }, getClass().getSimpleName()).start();
    }

    /** The IP text of one request, or null when the server answers other than 200. */
    protected String fetch() throws Exception {
        return read((HttpURLConnection) new URL(host).openConnection());
    }

    protected final String read(HttpURLConnection connection) throws IOException {
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            return StreamUtils.readToString(in).trim();
        } finally {
            connection.disconnect();
        }
    }
}
