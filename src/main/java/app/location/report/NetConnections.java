/*
 * Lists established TCP and UDP sockets by reading the kernel's /proc/net tables and tags each one
 * with the package that owns its uid. listConnections first builds a uid-to-package map from
 * PackageManager. It then reads each table line by line and turns the hex address and port fields
 * into readable text through parseAddressBytes, swapFourBytes, parsePort and toHostAddress. Rows
 * are kept only for state code 01 and are deduplicated by a string hash. Any row that fails to
 * parse or match a package is skipped silently.
 */
package app.location.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public final class NetConnections {

    /**
     * Holds one socket row; the remote fields stay null and -1 unless listConnections fills them,
     * in which case remoteEndpoint gives "null:-1".
     */
    public static final class Connection {
        public String processName;
        public String state = "07"; // Default state
        public int localPort = -1;
        public String localAddress;
        public int remotePort = -1;
        public String remoteAddress;

        /**
         * Converts the local address bytes to text via toHostAddress, so null or wrongly sized
         * bytes throw UnknownHostException and no Connection is created.
         */
        public Connection(String state, byte[] localBytes, int localPort, String processName) throws UnknownHostException {
            stateName("07");
            this.processName = processName;
            this.state = state;
            stateName(state);
            this.localPort = localPort;
            this.localAddress = toHostAddress(localBytes);
        }

        public String localEndpoint() {
            return localAddress + ":" + localPort;
        }

        public String remoteEndpoint() {
            return remoteAddress + ":" + remotePort;
        }
    }

    public static final class ProcessInfo {
        public String processName;
        public String label;
    }

    /**
     * Maps a two-digit uppercase hex state code to its TCP state name. A new map is built on every
     * call, and an unknown code or lowercase letters such as "0a" give null.
     */
    public static String stateName(String code) {
        HashMap<String, String> map = new HashMap<>();
        map.put("01", "ESTABLISHED");
        map.put("02", "SYN_SENT");
        map.put("03", "SYN_RECVD");
        map.put("04", "FIN_WAIT_1");
        map.put("05", "FIN_WAIT_2");
        map.put("06", "TIME_WAIT");
        map.put("07", "CLOSED");
        map.put("08", "CLOSE_WAIT");
        map.put("09", "LAST_ACK");
        map.put("0A", "LISTEN");
        map.put("0B", "CLOSING");
        return map.get(code);
    }

    /**
     * Returns a raw List of Connection; tables that cannot be opened are reported and skipped, so
     * the list can be empty.
     */
    public static List listConnections(Context context) {
        LinkedList<Connection> connections = new LinkedList<>();
        HashSet<Integer> hashes = new HashSet<>();

        // TCPv4, TCPv6, UDPv4, UDPv6
        String[][] queries = {
            {"tcp", "IPv4", "/proc/net/tcp"},
            {"tcp", "IPv6", "/proc/net/tcp6"},
            {"udp", "IPv4", "/proc/net/udp"},
            {"udp", "IPv6", "/proc/net/udp6"}
        };

        HashMap<Integer, List<ProcessInfo>> uidProcessMap = new HashMap<>();
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            // Several packages can share one uid, so each uid maps to a list in the order the
            // packages are listed; later only the first entry's processName is used.
            for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA)) {
                List<ProcessInfo> pList = uidProcessMap.get(packageInfo.applicationInfo.uid);
                if (pList == null) {
                    pList = new ArrayList<>();
                    uidProcessMap.put(packageInfo.applicationInfo.uid, pList);
                }
                ProcessInfo info = new ProcessInfo();
                info.processName = packageInfo.applicationInfo.processName;
                info.label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                pList.add(info);
            }
        }

        for (String[] query : queries) {
            FileReader procNet = null;
            BufferedReader reader = null;
            try {
                procNet = new FileReader(new File(query[2])); // Specific query path
                reader = new BufferedReader(procNet);
                String line;
                while (true) {
                    try {
                        if ((line = reader.readLine()) == null) {
                            break;
                        }
                        line = line.trim();
                        // The header row of each table begins with "sl" and is skipped.
                        if (line.startsWith("sl")) {
                            continue;
                        }
                        String[] parts = line.split("\\s+");
                        // Field 1 is the local address:port, field 2 the remote address:port,
                        // field 3 the state and field 7 the uid, so rows with fewer than eight
                        // fields are ignored.
                        if (parts.length >= 8) {
                            String protocol = query[0];
                            String version = query[1];
                            // Retrieve State
                            String stateHex = parts[3].trim();
                            // Only state code 01 passes, and the comparison ignores case.
                            if (!stateHex.equalsIgnoreCase("01")) {
                                continue;
                            }
                            // Extract IP, Port
                            byte[] localIp = parseAddressBytes(parts[1].trim());
                            int localPort = parsePort(parts[1].trim());
                            // Retrieve owner process UID
                            String uidStr = parts[7].trim();
                            // A non-numeric uid leaves -1, which normally finds no list in
                            // uidProcessMap.
                            int uid = -1;
                            try {
                                uid = Integer.parseInt(uidStr);
                            } catch (NumberFormatException e) {
                            }
                            List<ProcessInfo> pList = uidProcessMap.get(uid);
                            // When no package owns the uid, pList is null and the resulting
                            // exception is caught below, which drops the row.
                            ProcessInfo pInfo = pList.get(0);

                            Connection connection = new Connection(stateHex, localIp, localPort, pInfo.processName);

                            // The remote address and port are parsed only for states other than 07
                            // and 0A.
                            if (connection.state.equalsIgnoreCase("07") || connection.state.equalsIgnoreCase("0A")) {
                                // Nothing to do
                            } else {
                                byte[] remoteIp = parseAddressBytes(parts[2].trim());
                                connection.remotePort = parsePort(parts[2].trim());
                                connection.remoteAddress = toHostAddress(remoteIp);
                            }

                            // Deduplicate
                            int dedupHash = (connection.localEndpoint() + connection.remoteEndpoint() + connection.processName + connection.remoteAddress).hashCode();
                            // The key joins the local endpoint, remote endpoint, process name and
                            // remote address. Rows producing the same string across all four
                            // tables give the same hash, and only the first of them is kept.
                            if (hashes.add(dedupHash)) {
                                connections.add(connection);
                            }
                        }
                    } catch (Exception e) {
                        // Skip entries that cannot be parsed or matched to a package
                    }
                }
            } catch (IOException e) {
                // A table that cannot be opened or read is reported, and the loop moves on to the
                // next one.
                e.printStackTrace();
            } finally {
                closeQuietly(procNet);
                closeQuietly(reader);
            }
        }

        return connections;
    }

    /**
     * Closes the reader if it is non-null and swallows any IOException from close.
     */
    public static void closeQuietly(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                // Nothing to do
            }
        }
    }

    /**
     * Takes the hex part before the colon: eight characters give four IPv4 bytes, thirty-two give
     * sixteen IPv6 bytes, and any other length returns null. Example: "0100007F:1F90" parses to 01
     * 00 00 7F, which is reversed to 7F 00 00 01, and toHostAddress prints that as 127.0.0.1.
     */
    public static byte[] parseAddressBytes(String address) throws IOException {
        try {
            int i;
            String filteredAddress = address.trim().split(":")[0];
            int len = filteredAddress.trim().length();
            byte[] bytes = null;
            if (len == 8) {
                bytes = new byte[4];
                int i2 = 0;
                while (true) {
                    if (i2 >= 4) {
                        swapFourBytes(bytes, 0);
                        break;
                    }
                    try { // Parsing IPv4 byte sequence
                        bytes[i2] = (byte) Integer.parseInt(filteredAddress.trim().substring(i2 * 2, (i2 * 2) + 2), 16);
                        i2++;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // A bad IPv4 digit yields null; the IPv6 branch below is then skipped
                        // because the length is eight.
                        bytes = null;
                        break;
                    }
                }
            }
            if (bytes == null && filteredAddress.trim().length() == 32) {
                byte[] bytes2 = new byte[16];
                i = 0;
                while (true) {
                    if (i >= 16) {
                        // Each of the four 4-byte groups is reversed separately, rather than the
                        // whole sixteen bytes.
                        swapFourBytes(bytes2, 0);
                        swapFourBytes(bytes2, 4);
                        swapFourBytes(bytes2, 8);
                        swapFourBytes(bytes2, 12);
                        // Used Big-endian byte sequence
                        bytes = bytes2;
                        break;
                    }// Parsing IPv6 byte sequence
                    try {
                        bytes2[i] = (byte) Integer.parseInt(filteredAddress.trim().substring(i * 2, (i * 2) + 2), 16);
                        i++;
                    } catch (NumberFormatException e2) {
                        e2.printStackTrace();
                        bytes = null;
                        break;
                    }
                }
            }
            return bytes;
        } catch (Exception e3) {
            // Other failures, such as a null address, are rethrown as IOException.
            throw new IOException("Extract IP address bytes error: " + e3);
        }
    }

    /**
     * Reverses the four bytes starting at index i in place; b must hold at least i+4 bytes.
     */
    public static void swapFourBytes(byte[] b, int i) {
        byte tmpB = b[i];
        b[i] = b[i + 3];
        b[i + 3] = tmpB;
        tmpB = b[i + 1];
        b[i + 1] = b[i + 2];
        b[i + 2] = tmpB;
    }

    /**
     * Reads the hex text after the first colon as the port, so "0100007F:1F90" gives 0x1F90 =
     * 8080. A missing colon or a bad digit becomes an IOException.
     */
    public static int parsePort(String address) throws IOException {
        try {
            return Integer.parseInt(address.trim().split(":")[1], 16);
        } catch (Exception e) {
            throw new IOException("Extract Port error: " + e);
        }
    }

    /**
     * Only 4- or 16-byte arrays convert, and IPv6 addresses use scope id 0. Null or any other
     * length throws UnknownHostException.
     */
    public static String toHostAddress(byte[] bytes) throws UnknownHostException {
        if (bytes == null) {
            throw new UnknownHostException("ipAddress bytes is null");
        } else if (bytes.length == 4) {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } else {
            if (bytes.length == 16) {
                return Inet6Address.getByAddress(null, bytes, 0).getHostAddress();
            }
            throw new UnknownHostException("Address is neither 4 bytes or 16 bytes");
        }
    }
}
