/*
 * Starts and stops the server, either standalone through main or through direct calls to start and
 * stop. start runs in a fixed order: database, encryption, the TCP socket on the configured port,
 * a RegistrationChecker thread, then push notifications. stop clears isRunning, stops the socket,
 * clears RegistrationChecker's isRunning flag and stops any current log reader.
 */
package unnamed

import database.MineDB
import database.models.MineConnectSettings

import java.util.logging.Level
import java.util.logging.Logger

import kotlin.concurrent.thread

import tcp.TCPSocketManager

import utility.EncryptionManager
import utility.LogReader
import utility.PushNotificationManager
import utility.RegistrationChecker

class MineConnectServer  {

    companion object {

        /**
         * Uses the plugin's logger when a plugin instance exists and the global JDK logger
         * otherwise. The choice is made once, when the companion is initialized.
         */
        val logger: Logger = MineConnectServerPlugin.shared?.logger ?: Logger.getGlobal()
        var publicSocket: TCPSocketManager? = null
        val externalVersion = byteArrayOf(0, 0, 5)
        var isRunning = true

        @JvmStatic
        fun main(args: Array<String>) {
            start()
        }

        fun start() {

            logger.log(Level.INFO, "Connecting to database")
            MineDB.init()

            logger.log(Level.INFO, "Setting up encryption")
            EncryptionManager.setup()

            logger.log(Level.INFO, "Starting connection service")
            logger.log(Level.INFO, "Version ${externalVersion[0]}.${externalVersion[1]}.${externalVersion[2]}")

            publicSocket = TCPSocketManager(MineConnectSettings.port, externalVersion, false).also { it.start() }

            DebugPrinter.printNetwork("Starting service for Mojang-Auth tokens")
            // The thread is not a daemon, so it keeps the JVM running until
            // RegistrationChecker().start() returns.
            thread(start = true, isDaemon = false) {
                RegistrationChecker().start()
            }

            DebugPrinter.printNetwork("Sending push notifications for server start")
            PushNotificationManager.sendServerStartPushNotifications()

            logger.log(Level.INFO, "Started MineConnectServer")
        }

        fun stop() {
            isRunning = false

            logger.log(Level.INFO, "Stopping Server")

            publicSocket?.stop()
            RegistrationChecker.isRunning = false

            LogReader.currentReader?.stopReading()
        }
    }
}
