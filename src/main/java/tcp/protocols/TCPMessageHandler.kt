package tcp.protocols

/**
 * Reads a request and writes its reply. With supportsEncryption the handler writes its own header
 * and encrypts its payload; otherwise the connection writes the header first and the payload goes
 * out plain.
 */
interface TCPMessageHandler : TCPMessageWriter, TCPMessageReader {
    val supportsEncryption: Boolean
}
