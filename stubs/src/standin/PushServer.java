package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import com.google.gson.JsonObject;

/**
 * Stand-in backend (not the app's code): the push server, speaking the framing written at the top
 * of com.calbeza.gen6.net.TcpSocketTransport (handshake ended by 0x03, then frames of a 4-byte
 * big-endian length, message type, encoding, body).
 *
 * - Handshake topics and CLIENT_SUBSCRIBE (22) lists (comma-separated, empty entries skipped)
 *   subscribe the client; each newly subscribed topic gets INITIAL_TOPIC_LOAD (20) at once: the
 *   topic's records from {@link TopicStore} ("F|..."), or, when there is no data, a load on topic
 *   "EMPTY" whose record names the topic in its IT attribute. CLIENT_UNSUBSCRIBE (23) ends one.
 *   Topic "__time" is the server's clock: "F|IN;TI=yyyyMMddHHmmss;|" in London time, now.
 * - {@link #update} changes a record and sends DELTA (21) on the record's own topic (its ID, the
 *   stems' topic key) with "U|" and the changed attributes, to each client subscribed to the
 *   record's topic.
 * - CLIENT_SEND (2) publishes are recorded; on "command", "getBalance"/"refresh", 0x01, session
 *   id, 0x02, "SPTBK" (gen6.util.BalanceService) answers a DELTA on "S_<session>_BAL" with that
 *   account's balance, or "D" (ask again later) for an unknown session; "getMessage", 0x01,
 *   session, 0x02, "SPTBK", 0x02, id (pushmessagemodule) answers a DELTA on "S_<session>_MSG"
 *   with the account's unread messages.
 * - {@link #insert} and {@link #delete} change the topic's records and send the topic's new state
 *   ("F|" and every record) as a DELTA on the topic, which the client diffs against its stems.
 * - {@link #sessionMessage} sends a DELTA on "S_<session>_MSG" to the clients subscribed to the
 *   session's topic "S_<session>".
 * - SERVER_PING (24) every pingSeconds (default 30), or at once by {@link #ping}; the clients'
 *   CLIENT_PING (25) answers are recorded as kind "ping". CLIENT_CLOSE (29) ends the session.
 */
public class PushServer {

    private static final int CLIENT_SEND = 2, INITIAL_TOPIC_LOAD = 20, DELTA = 21, SUBSCRIBE = 22,
            UNSUBSCRIBE = 23, SERVER_PING = 24, CLIENT_PING = 25, CLIENT_CLOSE = 29, ACK_RESPONSE = 32;
    private static final int RECORD_DELIM = 0x01, FIELD_DELIM = 0x02, HANDSHAKE_DELIM = 0x03;

    private final StandInServer server;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextClient = new AtomicInteger(1);
    private ServerSocket socket;
    private ScheduledExecutorService pinger;
    public volatile int pingSeconds = Integer.getInteger("stubs.pingSeconds", 30);

    PushServer(StandInServer server) {
        this.server = server;
    }

    void start(InetAddress address) throws IOException {
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(address, 0));
        Thread acceptor = new Thread(this::accept, "stand-in push");
        acceptor.setDaemon(true);
        acceptor.start();
        pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in push ping");
            t.setDaemon(true);
            return t;
        });
        pinger.scheduleAtFixedRate(() -> {
            for (Client c : clients) c.sendQuietly(SERVER_PING, String.valueOf(System.currentTimeMillis()));
        }, pingSeconds, pingSeconds, TimeUnit.SECONDS);
    }

    void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        if (pinger != null) pinger.shutdownNow();
        for (Client c : clients) c.close();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Clients connected now. */
    public int clientCount() {
        return clients.size();
    }

    /** Changes a record of the topic and sends the delta to the topic's subscribers; false if nothing changed. */
    public boolean update(String topic, String id, Map<String, String> changes) throws IOException {
        String payload = server.topics().update(topic, id, changes);
        if (payload == null) return false;
        for (Client c : clients) {
            if (c.topics.contains(topic)) c.sendQuietly(DELTA, id + (char) RECORD_DELIM + payload);
        }
        return true;
    }

    /** Adds a record (one line of the topic file format) after the record afterId and sends the topic's new state. */
    public boolean insert(String topic, String afterId, String line) throws IOException {
        return server.topics().insert(topic, afterId, line) && sendState(topic);
    }

    /** Removes the record with this id from the topic and sends the topic's new state. */
    public boolean delete(String topic, String id) throws IOException {
        return server.topics().delete(topic, id) && sendState(topic);
    }

    private boolean sendState(String topic) throws IOException {
        String state = server.topics().snapshot(topic);
        for (Client c : clients) {
            if (c.topics.contains(topic)) c.sendQuietly(DELTA, topic + (char) RECORD_DELIM + state);
        }
        return true;
    }

    /** Sends a message for the customer of this session on S_<session>_MSG, to the clients subscribed to S_<session>. */
    public void sessionMessage(String session, String text) {
        for (Client c : clients) {
            if (c.topics.contains("S_" + session)) c.sendQuietly(DELTA, "S_" + session + "_MSG" + (char) RECORD_DELIM + text);
        }
    }

    /** Sends SERVER_PING with this body to every client now. */
    public void ping(String body) {
        for (Client c : clients) c.sendQuietly(SERVER_PING, body);
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Client c = new Client(s);
                Thread t = new Thread(c::run, "stand-in push client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private final class Client {
        final Socket socket;
        final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());
        final String id = "standin-" + nextClient.getAndIncrement();
        DataOutputStream out;

        Client(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                int type = in.read();
                int encoding = in.read();
                ByteArrayOutputStream uid = new ByteArrayOutputStream();
                ByteArrayOutputStream topicList = new ByteArrayOutputStream();
                ByteArrayOutputStream field = uid;
                for (int b = in.read(); b != HANDSHAKE_DELIM; b = in.read()) {
                    if (b < 0) throw new EOFException("closed in handshake");
                    if (b == FIELD_DELIM && field == uid) field = topicList;
                    else field.write(b);
                }
                if (type != 0 || encoding != 0) {
                    refuse("unsupported connect " + type + "/" + encoding);
                    return;
                }
                synchronized (this) {
                    out.write(ACK_RESPONSE);
                    out.write(id.getBytes(StandardCharsets.UTF_8));
                    out.write(HANDSHAKE_DELIM);
                    out.flush();
                }
                clients.add(this);
                subscribe(topicList.toString("UTF-8"));
                while (true) {
                    int length = in.readInt();
                    byte[] frame = new byte[length];
                    in.readFully(frame);
                    String body = new String(frame, 2, length - 2, StandardCharsets.UTF_8);
                    switch (frame[0]) {
                        case SUBSCRIBE: subscribe(body); break;
                        case UNSUBSCRIBE: unsubscribe(body); break;
                        case CLIENT_SEND: publish(body); break;
                        case CLIENT_PING:
                            server.record(new StandInServer.Received("ping", "PUSH", "", Collections.emptyMap(), body));
                            break;
                        case CLIENT_CLOSE: return;
                        default: break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
            }
        }

        private void refuse(String reason) throws IOException {
            synchronized (this) {
                out.write(28);
                out.write(reason.getBytes(StandardCharsets.UTF_8));
                out.write(HANDSHAKE_DELIM);
                out.flush();
            }
        }

        private void subscribe(String list) throws IOException {
            server.record(new StandInServer.Received("subscribe", "PUSH", list, Collections.emptyMap(), id));
            for (String topic : list.split(",")) {
                if (topic.isEmpty() || !topics.add(topic)) continue;
                String snapshot = topic.equals("__time") ? "F|IN;TI=" + londonTime() + ";|"
                        : server.topics().snapshot(topic);
                if (snapshot != null) send(INITIAL_TOPIC_LOAD, topic + (char) RECORD_DELIM + snapshot);
                else send(INITIAL_TOPIC_LOAD, "EMPTY" + (char) RECORD_DELIM + "F|HA;IT=" + topic + ";|");
            }
        }

        private void unsubscribe(String list) {
            server.record(new StandInServer.Received("unsubscribe", "PUSH", list, Collections.emptyMap(), id));
            for (String topic : list.split(",")) topics.remove(topic);
        }

        private void publish(String body) throws IOException {
            int split = body.indexOf((char) RECORD_DELIM);
            String topic = split < 0 ? body : body.substring(0, split);
            String message = split < 0 ? "" : body.substring(split + 1);
            server.record(new StandInServer.Received("publish", "PUSH", topic, Collections.emptyMap(), message));
            if (!topic.equals("command")) return;
            // command: name 0x01 session 0x02 SPTBK
            int sessionStart = message.indexOf((char) RECORD_DELIM);
            int sessionEnd = message.indexOf((char) FIELD_DELIM);
            if (sessionStart < 0 || sessionEnd < sessionStart) return;
            String name = message.substring(0, sessionStart);
            String session = message.substring(sessionStart + 1, sessionEnd);
            if (name.equals("getBalance") || name.equals("refresh")) {
                JsonObject account = server.accounts().session(session);
                String payload = account == null ? "D" : server.accounts().balancePayload(account);
                send(DELTA, "S_" + session + "_BAL" + (char) RECORD_DELIM + payload);
            } else if (name.equals("getMessage")) {
                JsonObject account = server.accounts().session(session);
                if (account != null) send(DELTA, "S_" + session + "_MSG" + (char) RECORD_DELIM + messagesPayload(account));
            }
        }

        /**
         * The account's unread messages (account "messages", less those marked read through
         * /pushmessagingapi/updatemessage): a leading "M", then per message 0x01 and its fields id,
         * action, impactId, type, subject, expiry, template joined by 0x02.
         */
        private String messagesPayload(JsonObject account) {
            StringBuilder payload = new StringBuilder("M");
            if (!account.has("messages")) return payload.toString();
            for (com.google.gson.JsonElement element : account.getAsJsonArray("messages")) {
                JsonObject m = element.getAsJsonObject();
                if (m.has("read") && m.get("read").getAsBoolean()) continue;
                payload.append((char) RECORD_DELIM);
                String[] fields = {"id", "action", "impactId", "type", "subject", "expiry", "template"};
                for (int i = 0; i < fields.length; i++) {
                    if (i > 0) payload.append((char) FIELD_DELIM);
                    payload.append(m.has(fields[i]) ? m.get(fields[i]).getAsString() : "");
                }
            }
            return payload.toString();
        }

        void send(int type, String body) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            synchronized (this) {
                out.writeInt(bytes.length + 2);
                out.write(type);
                out.write(0);
                out.write(bytes);
                out.flush();
            }
        }

        void sendQuietly(int type, String body) {
            try {
                send(type, body);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static String londonTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        return format.format(new Date());
    }

    /** Helper for callers building a change set: update(topic, id, changes("OD", "5/2")). */
    public static Map<String, String> changes(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }
}
