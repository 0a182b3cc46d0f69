/*
 * An operator switches two settings and sends a map URL; after that the server restarts with a
 * plug-in named dynmap loaded. The same settings and the URL must still be answered after a fresh
 * sign-in. The test builds its own TestServer.
 */
package jobs

import java.io.File
import java.net.URL
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.AppClient
import support.TestServer

/**
 * An operator's settings are answered as set, and last across a restart.
 */
class SettingsTest {
    /** A map plug-in found at enable. */
    class Dynmap : JavaPlugin()

    /**
     * Sends an empty request and returns the first reply with the given opcode.
     */
    private fun AppClient.ask(opCode: Int, reply: Int) = send(opCode).let { expect(reply) }

    @Test
    fun `settings answer what was set and last across a restart`() {
        val server = TestServer()
        var admin = server.signIn("Alice", operator = true)
        // Both settings read as false before they are changed.
        assertFalse(admin.ask(14, 110).bool)
        assertFalse(admin.ask(21, 116).bool)
        admin.send(15, byteArrayOf(1))
        admin.expect(111)
        // The reply to 22 is not awaited; if one arrives, expect keeps it aside while reading 116.
        admin.send(22, byteArrayOf(1))
        admin.sendString(27, "http://127.0.0.1:8123/map")
        assertTrue(admin.ask(14, 110).bool)
        assertTrue(admin.ask(21, 116).bool)
        // Before the restart no dynmap plug-in is loaded, and the map request answers false.
        assertFalse(admin.ask(26, 117).bool)

        server.server.disablePlugins()
        val yml = File(server.root, "dynmap.yml").apply { writeText("name: dynmap\nversion: 1\nmain: ${Dynmap::class.java.name}\n") }
        // The loader returns the written file when asked for plugin.yml, so the server loads
        // Dynmap under the name dynmap.
        server.server.loadPlugin(object : ClassLoader(javaClass.classLoader) {
            override fun getResource(name: String): URL? = if (name == "plugin.yml") yml.toURI().toURL() else super.getResource(name)
        })
        server.server.enablePlugins()

        admin = server.signIn("Alice", operator = true)
        assertTrue(admin.ask(14, 110).bool)
        assertTrue(admin.ask(21, 116).bool)
        // After the restart the saved URL is returned as text.
        assertEquals("http://127.0.0.1:8123/map", admin.ask(26, 117).text)
    }
}
