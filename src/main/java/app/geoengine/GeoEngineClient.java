package app.geoengine;

import android.os.Message;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.location.report.ApiCrypter;
import app.location.report.GeoLogger;
import app.location.report.LocationXml;
import geolocation.client.ErrorCode;
import geolocation.client.ErrorCode2;
import geolocation.client.GeolocationClient;
import geolocation.client.LocationSettings;

/**
 * Sends one engine request (the XML the scan built) to the engine URL of the client's current
 * configuration and posts the reply to the client's handler as message 100: arg1 0 with the
 * flattened reply (LocationXml.parseServerResponse) as obj, or arg1 the ErrorCode and arg2 the
 * ErrorCode2 of the failure with no obj. Over https only the CA certificates of the licence
 * (trustedCertificates) are trusted.
 */
public final class GeoEngineClient {
    /**
     * The licence's CA certificates (https_ca); null until a valid licence was set.
     */
    public static List<X509Certificate> trustedCertificates = null;

    public final GeolocationClient.MessageHandler handler;
    /**
     * The engine cipher; its key material is not in the tree (DeviceInfo gives none), so the
     * request travels as the plain XML.
     */
    public final ApiCrypter crypter;

    public GeoEngineClient(GeolocationClient.MessageHandler handler, ApiCrypter crypter) {
        this.handler = handler;
        this.crypter = crypter;
    }

    /**
     * Runs the exchange off the caller's thread; the outcome arrives as message 100.
     */
    public final void send(final String data, final boolean https) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendMessage(exchange(data, https));
            }
        }, "GeoEngineRequest").start();
    }

    public final Message exchange(String data, boolean https) {
        Message message = Message.obtain();
        message.what = 100;
        message.arg1 = ErrorCode.SERVER_COMMUNICATION.code;
        message.arg2 = ErrorCode2.CANNOT_ESTABLISH_CONNECTION.code;
        GeolocationClient client = handler.client;
        LocationSettings settings = client != null ? client.configuration : null;
        if (settings == null) {
            GeoLogger.logError("Can not send the engine request. Details: no configuration");
            return message;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(settings.engineUrl).openConnection();
            if (https && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(pinnedSocketFactory());
            }
            if (settings.timeoutMs > 0) {
                connection.setConnectTimeout(settings.timeoutMs);
                connection.setReadTimeout(settings.timeoutMs);
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/xml;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                GeoLogger.logError("Engine server response error code '" + responseCode + "'");
                message.arg2 = responseCode == HttpURLConnection.HTTP_NOT_FOUND
                        ? ErrorCode2.INVALID_URL.code : ErrorCode2.NONE.code;
                return message;
            }
            HashMap<String, String> reply = LocationXml.parseServerResponse(connection.getInputStream());
            message.arg1 = 0;
            message.arg2 = ErrorCode2.NONE.code;
            message.obj = reply;
        } catch (SocketTimeoutException e) {
            GeoLogger.logThrowable(e, "The engine server did not respond. Details: {0}", e.getMessage());
            message.arg2 = ErrorCode2.SERVER_NOT_RESPONDING.code;
        } catch (SSLHandshakeException e) {
            GeoLogger.logThrowable(e, "The engine server certificate is not trusted. Details: {0}", e.getMessage());
            message.arg2 = ErrorCode2.INVALID_CERT.code;
        } catch (Exception e) {
            GeoLogger.logThrowable(e, "Can not send the engine request. Details: {0}", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return message;
    }

    /**
     * A TLS socket factory trusting only trustedCertificates; the platform default without them.
     */
    public static SSLSocketFactory pinnedSocketFactory() throws Exception {
        List<X509Certificate> certificates = trustedCertificates;
        if (certificates == null || certificates.isEmpty()) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        for (int i = 0; i < certificates.size(); i++) {
            keyStore.setCertificateEntry("ca" + i, certificates.get(i));
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
