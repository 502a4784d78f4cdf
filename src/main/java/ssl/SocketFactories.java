package ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import network.HttpTask;

/**
 * Socket factories for the library's HTTPS requests.
 */
public final class SocketFactories {

    /**
     * The platform's TLS socket factory with TLS 1.2 (and 1.3 where the platform has it) switched
     * on for every socket it makes, also on devices that leave them off by default.
     */
    public static final class TlsSocketFactory extends HttpTask.SslSocketFactory {
        private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.3"};
        private final SSLSocketFactory delegate;

        public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            delegate = context.getSocketFactory();
        }

        private Socket enableTls(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) socket;
                java.util.List<String> supported = java.util.Arrays.asList(ssl.getSupportedProtocols());
                java.util.List<String> enabled = new java.util.ArrayList<>(java.util.Arrays.asList(ssl.getEnabledProtocols()));
                for (String protocol : PROTOCOLS) {
                    if (supported.contains(protocol) && !enabled.contains(protocol)) {
                        enabled.add(protocol);
                    }
                }
                ssl.setEnabledProtocols(enabled.toArray(new String[0]));
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTls(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
