package com.calbeza.gen6.net

import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.zip.InflaterInputStream
import kotlin.concurrent.thread

/**
 * Push transport (transport id 4 of ConnectionDetails): one plain TCP socket to
 * ConnectionDetails.hostName:port. All text is UTF-8.
 *
 * Handshake, each side ending with HANDSHAKE_MESSAGE_DELIM (0x03):
 *   client: CLIENT_CONNECT (0x00), NONE_ENCODING (0x00), uid, FIELD_DELIM (0x02), topics, 0x03
 *           topics is ConnectionDetails.topic, a comma-separated list (it may be empty or hold
 *           empty entries, which are skipped); the server subscribes the client to each topic.
 *   server: ACK_RESPONSE (32), client id, 0x03 to accept, or
 *           CLIENT_ABORT (28), reason, 0x03 to refuse, and then closes.
 *
 * After the handshake every message, both ways, is one frame:
 *   length (4 bytes, big-endian, the count of bytes after it), MessageType (1 byte),
 *   EncodingType (1 byte), body
 *
 * Server to client:
 *   INITIAL_TOPIC_LOAD (20), DELTA (21): body = topic, RECORD_DELIM (0x01), payload.
 *       The topic ends at the first 0x01; the payload (topic records such as "F|...", or the
 *       private _BAL/_MSG payloads) is passed on as bytes. Each subscribed topic gets an initial
 *       load; a topic without data gets an initial load on topic "EMPTY" naming it.
 *       Encodings: NONE (as is), COMPRESSED (zlib, RFC 1950), BASE64. ENCRYPTED frames are
 *       dropped, as the app holds no key.
 *   SERVER_PING (24): any body; the client answers CLIENT_PING (25) with the same body. Pings
 *       are not passed on, so they do not count as traffic for StreamDataProcessor's 80 s idle
 *       timer; only topic messages do.
 *   CLIENT_CLOSE (29): the server ends the session. CLIENT_ABORT (28): the same, as an error,
 *       with the reason as body.
 *   Other types are ignored.
 * Client to server (always NONE encoding):
 *   CLIENT_SUBSCRIBE (22), CLIENT_UNSUBSCRIBE (23): body = comma-separated topic list.
 *   CLIENT_SEND (2): body = topic, RECORD_DELIM (0x01), message (publishes, e.g. on "command").
 *   CLIENT_PING (25): the answer to a SERVER_PING.
 *   CLIENT_CLOSE (29): empty body, sent by disconnect() before the socket is closed.
 *
 * Listener: onOpen after an accepted handshake; onMessage for each topic message; onFailure on a
 * refused handshake, an I/O or framing error, or CLIENT_ABORT; onClose whenever the session ends
 * other than through disconnect(), after onFailure when there was one. disconnect() reports
 * nothing. One instance may be connected again after it closed; each connect() starts a new
 * session, and a session that is no longer current reports nothing.
 */
class TcpSocketTransport : HttpConnection2 {

    override var listener: SocketListener? = null
    override var session: ConnectionDetails? = null

    @Volatile
    private var current: Session? = null

    override val url: String
        get() = session?.let { "tcp://${it.hostName}:${it.port}" } ?: ""

    override fun isOpen(): Boolean = current?.open == true

    override fun connect() {
        val details = session ?: throw IllegalStateException("TcpSocketTransport has no connection details")
        disconnect()
        val next = Session(details)
        current = next
        thread(name = "TcpSocketTransport ${details.hostName}:${details.port}", isDaemon = true) {
            next.run()
        }
    }

    override fun disconnect() {
        val old = current ?: return
        current = null
        old.close(sendClose = true)
    }

    override fun publish(topic: String, message: String) {
        val body = ByteArrayOutputStream()
        body.write(topic.toByteArray(Charsets.UTF_8))
        body.write(DelimiterType.RECORD_DELIM.rawValue.toInt())
        body.write(message.toByteArray(Charsets.UTF_8))
        send(MessageType.CLIENT_SEND, body.toByteArray())
    }

    override fun subscribe(topics: String) {
        send(MessageType.CLIENT_SUBSCRIBE, topics.toByteArray(Charsets.UTF_8))
    }

    override fun unsubscribe(topics: String) {
        send(MessageType.CLIENT_UNSUBSCRIBE, topics.toByteArray(Charsets.UTF_8))
    }

    private fun send(type: MessageType, body: ByteArray) {
        val open = current?.takeIf { it.open } ?: throw IOException("TcpSocketTransport is not open")
        open.write(type, body)
    }

    private inner class Session(private val details: ConnectionDetails) {
        private val socket = Socket()
        private var output: DataOutputStream? = null

        @Volatile
        var open = false

        private val isCurrent: Boolean get() = current === this

        fun run() {
            var failed = false
            try {
                socket.connect(InetSocketAddress(details.hostName, details.port), TIMEOUT_MS)
                // The timeout covers the handshake only; silence afterwards is left to the
                // listener's own idle timer.
                socket.soTimeout = TIMEOUT_MS
                val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))

                writeHandshake()
                val (replyType, reply) = readHandshake(input)
                if (replyType != MessageType.ACK_RESPONSE) {
                    throw IOException("Handshake refused by ${details.hostName}:${details.port} -> $reply")
                }
                socket.soTimeout = 0
                open = true
                InfoReporter.log(LogGroup.CONNECTION_ENTRY, "Push connected to ${details.hostName}:${details.port} as $reply")
                if (isCurrent) listener?.onOpen()

                while (readFrame(input)) {
                    // one frame per pass, until the server closes
                }
            } catch (e: Exception) {
                if (isCurrent) {
                    failed = true
                    InfoReporter.log(LogGroup.CONNECTION_ENTRY, "Push connection to ${details.hostName}:${details.port} failed -> ${e.message}")
                }
            } finally {
                close(sendClose = false)
                if (isCurrent) {
                    current = null
                    val listener = listener
                    if (failed) listener?.onFailure()
                    listener?.onClose()
                }
            }
        }

        private fun writeHandshake() {
            val out = output ?: throw IOException("Socket not connected")
            synchronized(this) {
                out.write(MessageType.CLIENT_CONNECT.rawValue.toInt())
                out.write(EncodingType.NONE_ENCODING.rawValue.toInt())
                out.write(details.uid.toByteArray(Charsets.UTF_8))
                out.write(DelimiterType.FIELD_DELIM.rawValue.toInt())
                out.write(details.topic.toByteArray(Charsets.UTF_8))
                out.write(DelimiterType.HANDSHAKE_MESSAGE_DELIM.rawValue.toInt())
                out.flush()
            }
        }

        private fun readHandshake(input: DataInputStream): Pair<MessageType?, String> {
            val type = input.read()
            if (type < 0) throw IOException("Connection closed during handshake")
            val text = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) throw IOException("Connection closed during handshake")
                if (b.toByte() == DelimiterType.HANDSHAKE_MESSAGE_DELIM.rawValue) break
                text.write(b)
            }
            return Pair(MessageType.lookup(type.toByte()), text.toString("UTF-8"))
        }

        /**
         * Reads and handles one frame. Returns false when the server ended the session.
         */
        private fun readFrame(input: DataInputStream): Boolean {
            val first = input.read()
            // The end of the stream between frames is an orderly close.
            if (first < 0) return false
            val length = (first shl 24) or (input.readUnsignedByte() shl 16) or
                    (input.readUnsignedByte() shl 8) or input.readUnsignedByte()
            if (length < 2 || length > MAX_FRAME) throw IOException("Bad frame length $length")

            val frame = ByteArray(length)
            input.readFully(frame)
            val type = MessageType.lookup(frame[0])
            val encoding = frame[1]
            val body = frame.copyOfRange(2, frame.size)

            when (type) {
                MessageType.INITIAL_TOPIC_LOAD, MessageType.DELTA -> {
                    val split = body.indexOf(DelimiterType.RECORD_DELIM.rawValue)
                    if (split < 0) throw IOException("Topic message without a topic")
                    val topic = String(body, 0, split, Charsets.UTF_8)
                    val payload = decode(encoding, body.copyOfRange(split + 1, body.size))
                    if (payload == null) {
                        ErrorReporter.trace("Push message dropped, unsupported encoding $encoding", "Topic -> $topic")
                    } else if (isCurrent) {
                        listener?.onMessage(TransportMessage(type, topic, payload))
                    }
                }
                MessageType.SERVER_PING -> write(MessageType.CLIENT_PING, body)
                MessageType.CLIENT_CLOSE -> return false
                MessageType.CLIENT_ABORT -> throw IOException("Aborted by server -> ${String(body, Charsets.UTF_8)}")
                else -> {}
            }
            return true
        }

        private fun decode(encoding: Byte, data: ByteArray): ByteArray? = when (encoding) {
            EncodingType.NONE_ENCODING.rawValue -> data
            EncodingType.COMPRESSED_ENCODING.rawValue -> InflaterInputStream(ByteArrayInputStream(data)).readBytes()
            EncodingType.BASE64_ENCODING.rawValue -> Base64.getDecoder().decode(data)
            else -> null
        }

        fun write(type: MessageType, body: ByteArray) {
            val out = output ?: throw IOException("Socket not connected")
            synchronized(this) {
                out.writeInt(body.size + 2)
                out.write(type.rawValue.toInt())
                out.write(EncodingType.NONE_ENCODING.rawValue.toInt())
                out.write(body)
                out.flush()
            }
        }

        fun close(sendClose: Boolean) {
            if (sendClose && open) {
                try {
                    write(MessageType.CLIENT_CLOSE, ByteArray(0))
                } catch (e: IOException) {
                    // The socket is closed below either way.
                }
            }
            open = false
            try {
                socket.close()
            } catch (e: IOException) {
                // Nothing left to release.
            }
        }
    }

    companion object {
        private const val TIMEOUT_MS = 10_000
        private const val MAX_FRAME = 16 * 1024 * 1024
    }
}
