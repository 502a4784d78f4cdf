package com.calbeza.pushmessagemodule

import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataDelegate
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.DelimiterType
import com.calbeza.gen6.net.TransportMessage
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.cookies.CookieRepository
import kotlin.jvm.internal.Ref

/**
 * Communicates to the server to device specific push messages
 * and receives the response data, decoding into messages.
 *
 * Command fields:
 * CloudId: getMessage
 * SessionId
 * Context: SPTBK
 * Id
 */
class PushMessageReceiver : DataDelegate {

    private var hasReceived = false
    var callback: MessageCallback? = null

    init {
        // Registering in init means every instance receives push messages from the request handler
        // as soon as it is built.
        DataRegistry.requestHandler.addDelegate(this)
    }

    override fun onRawMessage(message: TransportMessage) {}
    override fun onInfo(info: AttributeSet) {}

    fun sendCommand() {
        // Without a session cookie nothing is sent.
        val sessionId = CookieRepository.getInstance().getSessionIdCookie() ?: return
        val sessionRouteId = sessionId.toByteArray()
        val command = "getMessage".toByteArray()
        val context = "SPTBK".toByteArray()
        val clientId = DataRegistry.user.userId.toByteArray()

        val span = Ref.IntRef()

        // The 3 covers one delimiter after each of the first three parts; the client id goes last
        // with none after it. "getMessage" is 10 bytes and "SPTBK" is 5, so a 20-byte session and
        // an 8-byte id give 10+20+5+8+3 = 46.
        val buffer = ByteArray(command.size + sessionRouteId.size + context.size + clientId.size + 3)
        appendBytes(buffer, span, command, DelimiterType.RECORD_DELIM.rawValue)
        appendBytes(buffer, span, sessionRouteId, DelimiterType.FIELD_DELIM.rawValue)
        appendBytes(buffer, span, context, DelimiterType.FIELD_DELIM.rawValue)

        System.arraycopy(clientId, 0, buffer, span.element, clientId.size)
        // Decoded with the platform default charset.
        val string = String(buffer)

        DataRegistry.requestHandler.sendMessage("command", string)
    }

    /**
     * Writes the bytes at pos, then one delimiter, advancing pos by bytes.size + 1. The caller
     * sizes the buffer.
     */
    private fun appendBytes(buffer: ByteArray, pos: Ref.IntRef, bytes: ByteArray, delimiter: Byte) {
        System.arraycopy(bytes, 0, buffer, pos.element, bytes.size)
        pos.element += bytes.size
        buffer[pos.element++] = delimiter
    }

    /**
     * Decodes the payload into messages.
     *
     * A record delimiter starts a new message, delivering the previous one to the callback;
     * each field delimiter ends a field, assigned by its position in the record.
     * The message still open at the end of the payload is delivered as well.
     */
    override fun onPushMessage(message: TransportMessage) {
        hasReceived = true
        // Byte 0 is never read as content, so a payload of zero or one byte holds no records.
        if (message.payload.size <= 1) return

        var currentMessage: PushMessage? = null

        var fieldIndex = 0
        var fieldBeginning = -1
        var delimiterReceived = false

        val payload = message.payload

        var i = 1
        while (i < payload.size) {
            val next = payload[i]

            if (next == DelimiterType.RECORD_DELIM.rawValue) {
                // send the current message to the callback
                currentMessage?.let { callback?.deliver(it) }

                currentMessage = PushMessage()

                // fieldBeginning is the byte before the next field. A record delimiter at 5
                // followed by a field delimiter at 8 gives the field bytes 6 and 7.
                fieldBeginning = i
                fieldIndex = 0

            } else if (next == DelimiterType.FIELD_DELIM.rawValue && fieldBeginning != -1) {
                delimiterReceived = true
            }

            // run once more if the end is reached
            if (i + 1 >= payload.size && fieldBeginning != i) {
                i++
                delimiterReceived = true
            }

            if (delimiterReceived) {
                if (currentMessage != null) {
                    val field = MessageField.values().find { fieldIndex == it.index }
                    if (field == null) {
                        InfoReporter.log(
                            group = LogGroup.PUSH_MESSAGE_CONNECTION_ENTRY,
                            message = "Unknown Field index: $fieldIndex"
                        )
                    } else {
                        val fieldStart = ++fieldBeginning
                        fieldBeginning = i

                        val string = payload.copyOfRange(fieldStart, i).toString(Charsets.UTF_8)

                        when (field) {
                            MessageField.id ->          currentMessage.messageId = string
                            // The action is null, which the manager ignores, for anything but A, D or
                            // U, including an empty field.
                            MessageField.action ->      currentMessage.action = MessageAction.values().firstOrNull { it.name == string }
                            MessageField.impactId ->    currentMessage.impactId = string
                            MessageField.type ->        currentMessage.messageType = string
                            MessageField.subject ->     currentMessage.subject = string
                            MessageField.numTemplates -> currentMessage.template = string
                            MessageField.expiryTime ->  currentMessage.expiryTime = string
                        }

                        fieldIndex++
                    }

                    // i reaches payload.size only after the end step above, so the open message is
                    // delivered here, once.
                    if (i == payload.size) {
                        callback?.deliver(currentMessage)
                        return
                    }
                }
                delimiterReceived = false
            }
            i++
        }
    }

}
