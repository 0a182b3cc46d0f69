package jobs

import database.models.MineConnectSettingType.IS_CHAT_JUST_FOR_MOJANG_VERIFIED
import database.models.MineConnectSettings
import database.models.Registrations
import database.models.Users
import java.io.File
import java.net.ServerSocket
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.HttpStandIn
import support.TestServer
import support.eventually
import tcp.opCode.ExternalOpCode.In
import utility.MojangVerifyStatus

/**
 * The app sends an account token, the registration checker asks the auth server (the HTTP
 * stand-in, which accepts only "good-token").
 */
class MojangVerificationTest {
    companion object {
        private val authServer = HttpStandIn(0, File("."), listOf("good-token")).apply { start() }
        private val authUrl = "http://127.0.0.1:${authServer.port()}"
        val server = run {
            System.setProperty("mineconnect.authServer", authUrl)
            TestServer()
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            server.stop()
            authServer.stop()
        }
    }

    private fun statusOf(name: String) = Users.getVerifiedStatusFor(name)

    @Test
    fun `an accepted token verifies the user, who may then chat while only verified users may`() {
        MineConnectSettings.setBooleanForType(IS_CHAT_JUST_FOR_MOJANG_VERIFIED, true)
        server.signIn("Vera").use {
            // The payload is the token and the username joined by a comma.
            it.sendString(In.AUTHENTICATE.code.toInt(), "good-token,Vera")
            eventually { statusOf("Vera") == MojangVerifyStatus.VERIFIED }
            it.send(In.AUTHENTICATION_STATUS.code.toInt())
            assertEquals(MojangVerifyStatus.VERIFIED.code, it.expect(102).payload.single())
            // A checked registration is removed from the queue.
            assertEquals(0, Registrations.count())
            it.sendUtf8(In.NEW_CHAT_MESSAGE.code.toInt(), """{"conversationId":0,"fromUsername":"Vera","message":"hi","date":0}""")
            assertEquals("Vera", it.expect(114).text.substringAfter("\"usernameFrom\":\"").substringBefore("\""))
        }
    }

    @Test
    fun `the checker marks refused tokens and unreachable servers invalid and skips verified users`() {
        // Rex has a refused token, and Val has a token but is already verified; once the queue is
        // empty, Rex is invalid and Val is unchanged.
        listOf("Rex", "Una", "Val").forEach { Users.create(it) }
        Users.setVerificationStatus("Val", MojangVerifyStatus.VERIFIED)
        Registrations.add("Rex", "bad-token")
        Registrations.add("Val", "bad-token")
        eventually { Registrations.count() == 0 }
        assertEquals(MojangVerifyStatus.INVALID_AUTH_TOKEN, statusOf("Rex"))
        assertEquals(MojangVerifyStatus.VERIFIED, statusOf("Val"))

        // Binding port 0 and then closing the socket yields a port that nothing listens on, so
        // even good-token fails and Una is marked invalid.
        System.setProperty("mineconnect.authServer", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        try {
            Registrations.add("Una", "good-token")
            eventually { statusOf("Una") == MojangVerifyStatus.INVALID_AUTH_TOKEN }
        } finally {
            // The finally block restores the property so a failure cannot leave it pointing at a
            // dead port for the other test.
            System.setProperty("mineconnect.authServer", authUrl)
        }
    }
}
