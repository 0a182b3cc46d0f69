package tcp.protocols

/**
 * Picks the handler for an incoming opcode on behalf of the signed-in user.
 */
interface TCPMessageHandlerDecider {
    var username: String

    fun decideFor(opcode: Byte): TCPMessageHandler
}
