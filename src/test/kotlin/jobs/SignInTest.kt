/*
 * Tests the registration command, the handshake, the key exchange, sign-in by code and long token,
 * the firewall and message framing. They run against one TestServer for the whole class. Each
 * connection first exchanges keys through AppClient, except where a test checks what happens
 * without a key or with a bad one. Tests that change settings, the whitelist or a system property
 * restore them in finally, because the server is shared.
 */
package jobs

import database.models.MineConnectSettingType.IS_ALL_CLIPS_ALLOWED
import database.models.MineConnectSettingType.IS_CHAT_JUST_FOR_MOJANG_VERIFIED
import database.models.MineConnectSettings
import database.models.Users
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.net.SocketException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandInPlayer
import support.AppClient
import support.TestServer
import support.eventually
import tcp.TCPMessageHeader
import tcp.messageDecider.ExternMessageHandleDecider
import tcp.messageDecider.FireWall
import tcp.opCode.ExternalOpCode.In
import tcp.opCode.ExternalOpCode.Out
import utility.EncryptedStreamBuffer

/**
 * /registerMe, handshake, key exchange, sign-in and the firewall.
 */
class SignInTest {
    companion object {
        /**
         * Started once when the class loads and stopped after all tests.
         */
        val server = TestServer()

        @JvmStatic
        @AfterAll
        fun stop() = server.stop()
    }

    /** The player joins and runs /registerMe; returns the code. */
    private fun register(name: String): String {
        // The user row only exists after the join has been handled, so registerMe waits for it;
        // the code is then read from the stored auth token.
        val player = server.server.join(name)
        eventually { Users.getIdOf(name) != null }
        server.server.dispatchCommand(player, "registerMe")
        return Users.getUserBy(name)!!.authToken!!
    }

    /**
     * Keys are exchanged before returning, so the caller's messages are encrypted.
     */
    private fun connect() = AppClient(server.port).apply { exchangeKeys() }

    /** True once the server closes the connection, whatever it sent before. */
    private fun AppClient.closes(): Boolean = try {
        while (true) read()
        false
    } catch (e: EOFException) {
        true
    } catch (e: SocketException) {
        true
    }

    @Test
    fun `registerMe tells a player the code and the port, the console gets a warning`() {
        server.server.dispatchCommand(server.server.consoleSender, "registerMe")
        // Run from the console there is no player, so only the log shows the error.
        assertTrue(File(server.root, "logs/latest.log").readText().contains("AuthError: No player found"))
        val code = register("Reg")
        assertEquals(4, code.length)
        // The player gets exactly one chat message, and it holds both the code and the server
        // port.
        val message = (server.server.onlinePlayers.first { it.name == "Reg" } as StandInPlayer).messages.single()
        assertTrue(message.contains(code) && message.contains("${server.port}"), message)
    }

    @Test
    fun `handshake gives the version, key exchange gives an encrypted connection, a bad key closes`() {
        AppClient(server.port).use {
            it.send(In.HANDSHAKE.code.toInt())
            // The handshake reply is not encrypted, and the key exchange still works on the same
            // connection afterwards.
            assertEquals(listOf<Byte>(0, 0, 5), it.expect(100).payload.toList())
            it.exchangeKeys()
        }
        // The decider's handshake lets the connection write the header; replies are looked up in Out.
        assertFalse(ExternMessageHandleDecider(byteArrayOf(0, 0, 5)).decideFor(In.HANDSHAKE.code).supportsEncryption)
        assertEquals(Out.HANDSHAKE_REPLY, Out.from(100))
        AppClient(server.port).use {
            it.send(In.PUBLIC_KEY_REQUEST.code.toInt())
            it.expect(127)
            // 256 bytes that do not decrypt to a valid key make the server close the connection at
            // once.
            it.send(In.PRIVATE_KEY.code.toInt(), ByteArray(256) { 7 })
            assertTrue(it.isClosedByServer())
        }
    }

    @Test
    fun `the code signs in once and gives a long token that signs in later, a wrong code does not`() {
        val code = register("Ann")
        val longToken = connect().use {
            // The wrong code is refused without closing the connection, so the right code can be
            // tried next and then 124 sends the long token.
            assertFalse(it.signIn("Ann", "abcd"))
            assertTrue(it.signIn("Ann", code))
            it.expect(124).text
        }
        assertEquals(16, longToken.length)
        // The long token replaces the stored code, which is why the code fails on the next
        // connection.
        assertEquals(longToken, Users.getUserBy("Ann")!!.authToken)
        connect().use {
            assertFalse(it.signIn("Ann", code))
            assertTrue(it.signIn("Ann", longToken))
            it.send(In.ALL_CONVERSATIONS.code.toInt())
            it.expect(113)
        }
    }

    @Test
    fun `sign-in refuses banned and unlisted players, app_clips only while allowed, other opcodes before it close`() {
        val banned = register("Ben")
        server.server.ban("Ben")
        // Wil registers before the whitelist is turned on and is not on it.
        val listed = register("Wil")
        server.server.setWhitelist(true)
        try {
            connect().use {
                assertFalse(it.signIn("Ben", banned))
                assertFalse(it.signIn("Wil", listed))
                assertFalse(it.signIn("app_clips", "app_clips_password"))
            }
            server.server.whitelistAdd("Wil")
            MineConnectSettings.setBooleanForType(IS_ALL_CLIPS_ALLOWED, true)
            connect().use { assertTrue(it.signIn("Wil", listed)) }
            connect().use { assertTrue(it.signIn("app_clips", "app_clips_password")) }
            // The password is read on each sign-in, so changing the property takes effect without
            // a restart.
            System.setProperty("mineconnect.appClipsPassword", "changed")
            connect().use { assertFalse(it.signIn("app_clips", "app_clips_password")) }
            connect().use { assertTrue(it.signIn("app_clips", "changed")) }
        } finally {
            // Restored in finally, so a failed assertion does not leave the shared server in this
            // state.
            System.clearProperty("mineconnect.appClipsPassword")
            server.server.setWhitelist(false)
            MineConnectSettings.setBooleanForType(IS_ALL_CLIPS_ALLOWED, false)
        }
        connect().use {
            it.send(In.ALL_CONVERSATIONS.code.toInt())
            // Without a sign-in, the request is answered with a 125 false and then the connection
            // is closed.
            assertFalse(it.expect(125).bool)
            assertTrue(it.closes())
        }
    }

    @Test
    fun `an operator may send a console command, another player is refused and closed`() {
        server.signIn("Opal", operator = true).use {
            it.sendString(In.CONSOLE_COMMAND.code.toInt(), "say hi")
            assertTrue(it.expect(104).bool)
        }
        server.signIn("Joe").use {
            it.sendString(In.CONSOLE_COMMAND.code.toInt(), "say hi")
            // For a user who is not an operator, the console command closes the connection.
            assertTrue(it.closes())
        }
    }

    @Test
    fun `firewall roles - operator, default user, chat only for verified, app_clips, unknown user`() {
        register("Olga")
        server.server.op("Olga")
        register("Dan")
        // The firewall is built directly for a user name with null as its second argument, without
        // a connection.
        fun allowed(name: String, opCode: In) = FireWall(name, null).isAllowedToSend(opCode.code)
        assertTrue(allowed("Olga", In.PLUGIN_UPDATE))
        assertTrue(allowed("Dan", In.IS_ADMIN) && allowed("Dan", In.NEW_CHAT_MESSAGE))
        assertFalse(allowed("Dan", In.SET_ONLY_MOJANG_FOR_CHAT))
        assertFalse(allowed("Nobody", In.IS_ADMIN))
        assertFalse(allowed("app_clips", In.ALL_PLAYER_REQUEST))
        // Both settings are switched on together; Dan loses chat, while app_clips gains the player
        // list but still not IS_ADMIN.
        MineConnectSettings.setBooleanForType(IS_CHAT_JUST_FOR_MOJANG_VERIFIED, true)
        MineConnectSettings.setBooleanForType(IS_ALL_CLIPS_ALLOWED, true)
        try {
            assertTrue(allowed("Dan", In.IS_ADMIN))
            assertFalse(allowed("Dan", In.NEW_CHAT_MESSAGE))
            assertTrue(allowed("app_clips", In.ALL_PLAYER_REQUEST))
            assertFalse(allowed("app_clips", In.IS_ADMIN))
        } finally {
            MineConnectSettings.setBooleanForType(IS_CHAT_JUST_FOR_MOJANG_VERIFIED, false)
            MineConnectSettings.setBooleanForType(IS_ALL_CLIPS_ALLOWED, false)
        }
    }

    @Test
    fun `framing - a short payload is read as far as it goes, a negative length or bad ciphertext closes`() {
        // The header reads opcode 11, header length 4 and total length 100, so 96 payload bytes
        // are expected. The UTF-16 text, with its byte-order mark, is only 8 bytes.
        val stream = DataInputStream(ByteArrayInputStream(byteArrayOf(11, 4, 0, 100) + "a,b".toByteArray(Charsets.UTF_16)))
        val header = TCPMessageHeader.from(stream)
        assertEquals(96, header.payloadSize)
        // The short payload still decodes to "a,b" from what is there.
        assertEquals("a,b", EncryptedStreamBuffer(stream, header, null).readString())
        // Nothing is left, so the next header read hits end of stream.
        assertThrows(EOFException::class.java) { TCPMessageHeader.from(stream) }
        assertThrows(IllegalArgumentException::class.java) { EncryptedStreamBuffer(stream, TCPMessageHeader(11, 4, -1), null) }
        server.signIn("Fay").use {
            // 0xFFFF read as a signed short is -1, so the stated length is negative and the server
            // closes.
            it.sendRaw(In.PUSH_TOKEN_IOS.code.toInt(), ByteArray(0), totalLength = 0xFFFF)
            assertTrue(it.closes())
        }
        server.signIn("Fay").use {
            // Ten zero bytes sent past the encryption are not valid AES-GCM data, and the server
            // closes.
            it.sendRaw(In.PUSH_TOKEN_IOS.code.toInt(), ByteArray(10))
            assertTrue(it.closes())
        }
    }
}
