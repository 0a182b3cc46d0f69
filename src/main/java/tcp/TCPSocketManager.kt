/*
 * Runs a TCP listener on a background thread that accepts clients, wraps each one in a
 * TCPConnectionManager started on its own thread, and keeps them in a copy-on-write list. start()
 * also publishes the instance through the companion's current field. enqueue sends a handler to
 * every connection, and enqueueForAdmins sends it only to connections whose username matches a
 * server operator. removeOldConnections drops connections that are no longer connected, and stop()
 * ends the accept loop by closing the socket.
 */
package tcp

import java.net.BindException
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import kotlin.concurrent.thread

import okhttp3.internal.Util

import org.bukkit.Bukkit

import tcp.protocols.TCPMessageHandler

import unnamed.MineConnectServer

class TCPSocketManager(private val port: Int, private val version: ByteArray, private val isInternal: Boolean = false) {

    private var socket: ServerSocket? = null
    private var connected = true
    private var isRunning = true

    companion object {
        /**
         * Set by start(), so it holds the last manager started; stop() does not clear it.
         */
        var current: TCPSocketManager? = null
    }

    val connections = CopyOnWriteArrayList<TCPConnectionManager>()

    fun start() {
        current = this
        MineConnectServer.logger.log(Level.INFO, "Starting socket on port: " + port)

        // accept() blocks, so the loop runs off the caller's thread. The socket field is assigned
        // only inside this thread, once the bind succeeds.
        thread {
            try {
                socket = ServerSocket(port)
                while (isRunning) {
                    socket?.accept()?.let {
                        val con = TCPConnectionManager(it, version, isInternal)
                        connections.add(con)
                        thread {
                            con.start()
                        }
                    }
                }
            } catch (e: BindException) {
                MineConnectServer.logger.log(Level.WARNING, "Address is already in use. Is a other instance of the server running or a other program using the same port?")
                // A failed bind calls stop() so that both flags are cleared; socket is still null
                // here, so nothing is closed.
                this.stop()
            } catch (e: Exception) {
                MineConnectServer.logger.log(Level.WARNING, "Socket closed exception")
            }
        }
    }

    fun removeOldConnections() {
        synchronized(this){
            // The lock only serialises concurrent calls to this method; readers iterate the
            // copy-on-write list without it.
            connections.removeAll { !it.connected }
        }
    }

    /**
     * Closing the socket makes a blocked accept() throw, which lands in the generic catch and ends
     * the loop. Clearing isRunning alone would not take effect until the next client connected.
     */
    fun stop() {
        MineConnectServer.logger.log(Level.WARNING,  "Stopping communication ")
        connected = false
        isRunning = false
        socket?.let {
            Util.closeQuietly(it)
        }
    }

    fun enqueue(handler: TCPMessageHandler, userToName: String? = null, userFromName: String? = null) {
        // Indexed access with getOrNull, re-checking the size each round, so the list may change meanwhile
        var counter = 0
        while (counter < connections.size) {
            val con = connections.getOrNull(counter)
            con?.enqueue(handler, userToName, userFromName)
            counter++
        }
    }

    fun enqueueForAdmins(handler: TCPMessageHandler) {
        Bukkit.getServer().operators.forEach {
            connections.filter { c -> c.username == (it.name ?: "") }.forEach { connection ->
                connection.enqueue(handler, it.name)
            }
        }
    }

}
