package jobs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import pluginUpdate.UpdateManager
import standin.HttpStandIn
import support.AppClient
import support.TestServer
import support.eventually
import unnamed.MineConnectServerPlugin

/**
 * An operator updates the plug-in from the information server and installs it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PluginUpdateTest {
    companion object {
        val folder = File("update-jars").apply { deleteRecursively(); mkdirs() }
        val http = HttpStandIn(0, folder, listOf()).apply { start() }
        /**
         * The system properties have to be set before TestServer is constructed, which is why the
         * server is built lazily inside this block.
         */
        val server by lazy {
            System.setProperty("mineconnect.informationServer", "http://127.0.0.1:${http.port()}/")
            System.setProperty("mineconnect.pushServer", "http://127.0.0.1:${http.port()}")
            TestServer()
        }
        /**
         * The admin sends an iOS push token, so push-server requests for this operator can be
         * counted in updatePushes.
         */
        val admin by lazy { server.signIn("Alice", operator = true).apply { sendString(11, "ios-token,Alice") } }
    }

    /** A build of the plug-in: its plugin.yml with another version. */
    private fun jar(name: String, version: String, released: Long, padding: Int = 0) = File(folder, name).also { file ->
        JarOutputStream(file.outputStream()).use {
            // The test resource plugin.yml is copied with "version: 0.4" replaced, so each jar
            // reports the version it is given.
            it.putNextEntry(ZipEntry("plugin.yml"))
            it.write(javaClass.classLoader.getResource("plugin.yml")!!.readText().replace("version: 0.4", "version: $version").toByteArray())
            it.putNextEntry(ZipEntry("padding"))
            // Random bytes hardly compress, so the padding keeps the jar about `padding` bytes
            // long; test 2 depends on this to see more than one progress message.
            it.write(Random.nextBytes(padding))
        }
        // With the times used in test 1, current.jar (0.4, 100 s ago) is the newest, followed by
        // 0.3, the escaping build and then 0.2.
        file.setLastModified(released)
    }

    /**
     * Sends 23 and parses the 98 reply; anything else that arrives meanwhile is kept in received.
     */
    private fun AppClient.versions(): JsonObject = send(23).let { JsonParser.parseString(expect(98).text).asJsonObject }
    /**
     * Sends nothing and only waits for the next 97 message, so it must follow a 24 request or an
     * earlier status.
     */
    private fun AppClient.status() = JsonParser.parseString(expect(97).text).asJsonObject
    /**
     * Counts push-server requests mentioning "pluginUpdate", across the whole class.
     */
    private val updatePushes get() = http.pushes().count { "pluginUpdate" in it }

    @Test
    @Order(1)
    fun `the latest release counts as newest, and unknown, unreachable or escaping versions download nothing`() {
        val now = System.currentTimeMillis()
        jar("old.jar", "0.3", now - 200_000)
        jar("current.jar", "0.4", now - 100_000)
        jar("escape.jar", "/../../escape", now - 300_000)
        val gone = jar("gone.jar", "0.2", now - 400_000)
        // Clears messages from earlier requests, so the check further down only sees what this
        // test's requests produced.
        admin.received.clear()
        // All four jars must be listed before gone.jar is removed.
        eventually { UpdateManager.versions.size == 4 }

        gone.delete()
        admin.sendUtf8(24, "0.2")
        assertEquals(3, admin.status()["status"].asInt)
        admin.sendUtf8(24, "/../../escape")
        assertEquals(3, admin.status()["status"].asInt)
        // A version holding path segments must not place a file outside the server folder.
        assertFalse(File(server.root, "escape.jar").exists())
        // An unknown version gets no status reply; the check against received below shows this.
        admin.sendUtf8(24, "9.9")
        assertEquals("0.4", admin.versions()["currentVersion"].asString)
        assertEquals(listOf<Int>(), admin.received.map { it.opCode })
        // Still only the MineConnect folder, so no refused request wrote a jar.
        assertEquals(listOf("MineConnect"), File(server.root, "plugins").list()!!.toList())

        // The list fetched with that request holds 0.3 and 0.4; 0.4 is the latest and installed.
        eventually { UpdateManager.versions.size == 3 }
        Thread.sleep(500)
        assertEquals(0, updatePushes)
    }

    @Test
    @Order(2)
    fun `an operator downloads a newer build and installs it`() {
        jar("newer.jar", "0.5", System.currentTimeMillis(), padding = 100_000)
        // A placeholder named after the installed version; it has to be gone once the install is
        // done.
        val oldJar = File(server.root, "plugins/mineconnect-server-0.4.jar").apply { writeText("old") }
        // This request triggers a refetch of the list; the second versions() call below sees 0.5
        // only once that refetch is done.
        admin.versions()
        eventually { UpdateManager.versions.any { it.version == "0.5" } }
        assertTrue(admin.versions()["allVersions"].asJsonArray.any { it.asJsonObject["version"].asString == "0.5" })
        // Finding the newer build sends exactly one update push.
        eventually { updatePushes == 1 }

        admin.sendUtf8(24, "0.5")
        val progress = mutableListOf(admin.status())
        // Reads status messages while they report 1; the last one has to report 2, and at least
        // one message must come before it.
        while (progress.last()["status"].asInt == 1) progress += admin.status()
        assertEquals(2, progress.last()["status"].asInt)
        assertTrue(progress.size > 1)
        val newJar = File(server.root, "plugins/MineConnect_0.5.jar")
        // The reported byte count equals the jar's size on disk.
        assertEquals(newJar.length(), progress.last()["downloadedBytes"].asLong)
        assertFalse(oldJar.exists())
        // The download itself sends no further update push.
        assertEquals(1, updatePushes)

        val before = MineConnectServerPlugin.shared
        // Opcode 25 reloads the plug-in; the log line shows the reload has finished, and the
        // shared instance must be a new object.
        admin.send(25)
        eventually { File(server.root, "logs/latest.log").readText().contains("Reload complete") }
        assertTrue(MineConnectServerPlugin.shared !== before)
        // A fresh operator sign-in sees the installed version 0.5.
        assertEquals("0.5", server.signIn("Alice", operator = true).versions()["currentVersion"].asString)
    }
}
