package support

import database.MineDB
import database.models.Users
import java.io.File
import java.net.ServerSocket
import java.sql.DriverManager
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import standin.StandInServer

/**
 * Runs the plug-in on the stand-in game server in the test's working directory, as the game server
 * would: the port setting is stored first, so each test JVM gets a free port.
 */
class TestServer {
    val root: File = File(".").absoluteFile
    val port = ServerSocket(0).use { it.localPort }
    val server: StandInServer

    init {
        File(root, "plugins").deleteRecursively()
        File(root, "logs").deleteRecursively()
        val dataFolder = File(root, "plugins/MineConnect").apply { mkdirs() }
        DriverManager.getConnection("jdbc:sqlite:${dataFolder.path}/mineconnect.db").use {
            it.createStatement().execute("CREATE TABLE mineconnect_setting (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(50) NOT NULL, isEnabled BOOLEAN DEFAULT 0 NOT NULL, value VARCHAR(100) NULL)")
            it.createStatement().execute("INSERT INTO mineconnect_setting VALUES (2, 'port', 1, '$port')")
        }
        server = StandInServer(root)
        thread(isDaemon = true) { server.runMainLoop() }
        server.loadPlugin(javaClass.classLoader)
        server.enablePlugins()
    }

    fun stop() {
        server.disablePlugins()
        server.shutdown()
    }

    /** A player joins, runs /registerMe and signs in with the code from the app. */
    fun signIn(name: String, operator: Boolean = false): AppClient {
        if (server.onlinePlayers.none { it.name == name }) server.join(name)
        if (operator) server.op(name)
        // The join is handled on the database thread: let it finish before the app connects.
        CountDownLatch(1).also { done -> MineDB.dbThread.addToQueue { done.countDown() } }.await()
        server.dispatchCommand(server.onlinePlayers.first { it.name == name }, "registerMe")
        val client = AppClient(port)
        client.exchangeKeys()
        check(client.signIn(name, Users.getUserBy(name)!!.authToken!!))
        client.expect(124)
        return client
    }
}

/** Waits until the condition holds, as the plug-in does much of its work on other threads. */
fun eventually(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(50)
    }
}
