/*
 * Makes one TCPMessageHandler from a separate writer and reader by delegation. Writes and the
 * header go to the writer, reads go to the reader, and the caller fixes supportsEncryption.
 */
package tcp.protocols

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader

/**
 * Joins a writer and a reader into one handler. The header is the writer's.
 */
class TCPMessageHandlerBuilder(
    private val writer: TCPMessageWriter,
    private val reader: TCPMessageReader,
    override val supportsEncryption: Boolean
) : TCPMessageHandler {

    override var header: TCPMessageHeader
        get() = writer.header
        set(value) {
            // Setting the header changes only the writer's header, and read receives its header as
            // a parameter.
            writer.header = value
        }

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        // The writer's result decides whether the connection calls write again.
        return writer.write(outputStream, keyAndNonce)
    }

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        reader.read(header, inputStream, keyAndNonce)
    }
}
