/*
 * Runs one client connection over a socket. start opens data streams and hands control to read,
 * which loops, reading one header per message and dispatching on its opcode. The setup opcodes
 * (private key, handshake, auth token, public key request) are handled without authentication.
 * Every other opcode is processed only after an auth token validated the connection and the
 * firewall allows it; otherwise the connection closes. Replies go out through enqueue, which
 * filters by user name and serializes writes on this object, and closeConnection clears connected
 * so the read loop stops.
 */
package tcp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.ConnectException
import java.net.Socket
import java.net.SocketException
import java.util.logging.Level

import okhttp3.internal.Util

import tcp.messageDecider.ExternMessageHandleDecider
import tcp.messageDecider.FireWall
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler
import tcp.protocols.TCPMessageHandlerBuilder
import tcp.tcpMessageHandler.connectionSetup.AuthTokenHandler
import tcp.tcpMessageReader.NullReader
import tcp.tcpMessageReader.PrivateKeyReader
import tcp.tcpMessageWriter.AuthTokenWriter
import tcp.tcpMessageWriter.ConnectionAcceptedWriter
import tcp.tcpMessageWriter.HandshakeWriter
import tcp.tcpMessageWriter.PublicKeySender

import unnamed.DebugPrinter.Companion.printNetwork
import unnamed.MineConnectServer

/**
 * There is one instance per socket. version is sent back as-is in the handshake reply, and the
 * public connected flag doubles as the read loop's run condition.
 */
class TCPConnectionManager(private val socket: Socket, private val version: ByteArray, var connected: Boolean = false) {

    private var inputStream: DataInputStream? = null
    private var outputStream: DataOutputStream? = null
    /**
     * Key-and-nonce pair taken from the private key message. It is null until then, and it is
     * passed unchanged to every reader and to encrypting writers.
     */
    private var privatePair: Pair<ByteArray, ByteArray>? = null
    /**
     * Set only by auth token messages, so a later token that fails validation turns access off
     * again.
     */
    private var isConnectionVerified = false
    var username = ""
    /**
     * The decider is also given the username after authentication.
     */
    private var decider: ExternMessageHandleDecider = ExternMessageHandleDecider(MineConnectServer.externalVersion)

    /**
     * Blocks the calling thread until the connection ends, because read loops while connected is
     * true.
     */
    fun start() {
        try {
            inputStream = DataInputStream(socket.getInputStream())
            outputStream = DataOutputStream(socket.getOutputStream())
            connected = true
            printNetwork("Start reading")
            read()
        } catch (e: ConnectException) {
            // Only stream setup can land here, because read catches every Exception itself.
            connected = false

            printNetwork("Connection closed by ConnectException")
            TCPSocketManager.current?.removeOldConnections()
        } catch (e: SocketException) {
            connected = false
            TCPSocketManager.current?.removeOldConnections()
            printNetwork("Connection closed by SocketException")
        }
    }

    /**
     * Can run more than once for the same connection, for example from read and from enqueue.
     * closeQuietly swallows close errors.
     */
    private fun closeConnection() {
        printNetwork("MineConnect: Stopping communication with server...")
        connected = false
        inputStream?.let { Util.closeQuietly(it) }
        outputStream?.let { Util.closeQuietly(it) }
        TCPSocketManager.current?.removeOldConnections()
    }

    private fun read() {
        try {
            while (connected && inputStream != null) {
                // Blocks until four header bytes arrive: opcode, header length and total length.
                val header = TCPMessageHeader.from(inputStream!!)

                if (header.opCode == ExternalOpCode.In.PRIVATE_KEY.code) {
                    val reader = PrivateKeyReader()
                    reader.read(header, inputStream!!, privatePair)

                    privatePair = reader.pairOfKeyAndNonce

                    // A missing key ends the connection; otherwise the client gets an acceptance
                    // reply without encryption.
                    if (privatePair != null) {
                        enqueue(TCPMessageHandlerBuilder(ConnectionAcceptedWriter(), NullReader(), false))
                    } else {
                        printNetwork("No key - abort connection")
                        closeConnection()
                    }
                } else if (header.opCode == ExternalOpCode.In.HANDSHAKE.code) {
                    val handler = TCPMessageHandlerBuilder(HandshakeWriter(version), NullReader(), false)
                    enqueue(handler)
                } else if (header.opCode == ExternalOpCode.In.AUTH_TOKEN.code) {
                    val handler = AuthTokenHandler()
                    // The token is read with the current privatePair, so it can only be decrypted
                    // if a private key message came first.
                    handler.read(header, inputStream!!, privatePair)

                    isConnectionVerified = handler.isValidated
                    username = handler.username
                    decider.username = handler.username
                    printNetwork("Created connection for " + username)

                    // The handler is sent back as the reply even when validation failed.
                    enqueue(handler)

                    if (handler.shouldWriteLongAuthToken) {
                        // This follow-up message carries the long token and is written with
                        // encryption.
                        val newHandler = TCPMessageHandlerBuilder(AuthTokenWriter(handler.longAuthToken), NullReader(), true)
                        enqueue(newHandler)
                    }
                } else if (header.opCode == ExternalOpCode.In.PUBLIC_KEY_REQUEST.code) {
                    enqueue(TCPMessageHandlerBuilder(PublicKeySender(), NullReader(), false))
                } else if (isConnectionVerified) {
                    // A message the firewall refuses gets neither a decider handler nor a reply.
                    if (FireWall(username, inputStream).isAllowedToSend(header.opCode)) {
                        val handler = decider.decideFor(header.opCode)
                        handler.read(header, inputStream!!, privatePair)
                        printNetwork("=== End Reading " + header.opCode + " ===")
                        enqueue(handler)
                    }
                } else {
                    printNetwork("Invalid auth token for opcode " + header.opCode + " - stopping communication with client")

                    // A fresh auth handler is sent as a rejection reply before the socket is
                    // closed.
                    enqueue(AuthTokenHandler())
                    closeConnection()
                }

                // Checked after every message; closing sets connected to false, so the loop ends.
                if (!socket.isBound) {
                    printNetwork("Connection got invalid (isBound = false)")
                    closeConnection()
                }
            }
        } catch (e: SocketException) {
            printNetwork("MineConnect: Lost connection to MineConnect-Server")
            closeConnection()
        } catch (e: EOFException) {
            printNetwork("MineConnect: Error while reading bytes. Lost connection to MineConnect-Server")
            closeConnection()
        } catch (e: Exception) {
            // A message that cannot be read (bad length, bad ciphertext) ends the connection
            MineConnectServer.logger.log(Level.WARNING, "MineConnect: Unreadable message from $username. Connection closed.", e)
            closeConnection()
        }
    }

    /**
     * With no names, the message is always meant for this user. Otherwise userToName or
     * userFromName must equal username. For example, enqueue(h, "a", null) on the connection of
     * "b" is skipped.
     */
    fun enqueue(handler: TCPMessageHandler, userToName: String? = null, userFromName: String? = null) {
        var isForThisUser = false

        if (userToName != null) {
            if (userToName == username) isForThisUser = true
        }

        if (userFromName != null) {
            if (userFromName == username) isForThisUser = true
        }

        if (userFromName == null && userToName == null) isForThisUser = true

        // Messages with opcode -1 are never sent
        if (handler.header.opCode == (-1).toByte() || !isForThisUser) {
            printNetwork("Message " + handler.header.opCode + " is not for " + username + ". Skipped sending")
            return
        }

        try {
            // Locking on this keeps writes from the read loop and from other threads from
            // interleaving on one stream.
            synchronized(this) {
                if (handler.header.opCode == (-1).toByte()) return
                // Before start has created the streams, the message is dropped silently.
                if (outputStream == null) return

                var reattempt: Boolean

                do {
                    // write returns true to ask for another pass, and the loop repeats until it
                    // returns false. Encrypting handlers get privatePair and no header from here;
                    // the others get the plain header first and a null key.
                    reattempt = if (handler.supportsEncryption) {
                        handler.write(outputStream!!, privatePair)
                    } else {
                        handler.header.writeSelfTo(outputStream!!)
                        handler.write(outputStream!!, null)

                    }
                } while (reattempt)
                printNetwork("=== End writing " + handler.header.opCode + " ===")
            }

        } catch (e: SocketException) {
            printNetwork("MineConnect TCPConMan enqueue: Lost connection to Socket")
            printNetwork(e.message ?: "no message")
            closeConnection()
        } catch (e: EOFException) {
            printNetwork("MineConnect TCPConMan enqueue: Error while reading bytes. Lost connection...")
            printNetwork(e.message ?: "no message")
            closeConnection()
        }
    }
}
