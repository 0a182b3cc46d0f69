package jobs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import database.models.Conversations
import database.models.MineConnectSettings
import database.models.PushNotificationBooleanSettings
import database.models.PushNotificationSettings
import database.models.Users
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import standin.HttpStandIn
import support.TestServer
import support.eventually
import utility.PushNotificationManager
import utility.PushNotificationModel
import utility.PushNotificationType

/**
 * The app sets up pushes over TCP; the plug-in's pushes reach the push server stand-in.
 */
class PushNotificationTest {
    companion object {
        /**
         * Serves an empty jar folder; here it only takes auth and push requests and the version
         * check.
         */
        private val http = HttpStandIn(0, File("no-jars"), listOf())
        private lateinit var server: TestServer

        /**
         * Runs once before any test, because the server reads these properties when it is
         * constructed; the information URL ends with a slash, the push URL does not.
         */
        @JvmStatic
        @BeforeAll
        fun start() {
            http.start()
            val url = "http://127.0.0.1:${http.port()}"
            System.setProperty("mineconnect.authServer", url)
            System.setProperty("mineconnect.pushServer", url)
            System.setProperty("mineconnect.informationServer", "$url/")
            server = TestServer()
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            server.stop()
            http.stop()
        }
    }

    /** The requests the push server got for this token, oldest first. */
    private fun pushesTo(token: String): List<JsonObject> = synchronized(http.pushes()) { http.pushes().toList() }
        .filter { it.contains("\"$token\"") }.map { JsonParser.parseString(it).asJsonObject["request"].asJsonObject }

    /**
     * Header lines of the pushes sent to this token, in arrival order.
     */
    private fun headers(token: String) = pushesTo(token).map { it["header"].asString }

    /** Signs in, sends the push token (opcode 11 iOS, 18 Android) and, if given, the settings. */
    private fun setUpApp(name: String, tokenOpCode: Int, token: String, settings: String?, operator: Boolean = false) =
        server.signIn(name, operator).use { app ->
            app.sendString(tokenOpCode, "$token,$name")
            settings?.let { app.sendUtf8(10, it); app.expect(108) }
            app.send(9)
            app.expect(107).text
        }

    @Test
    fun `push tokens and settings are stored and replied`() {
        server.server.join("Carol")
        // Carol must exist as a user before she can appear as a key in Alice's settings.
        eventually { Users.getIdOf("Carol") != null }
        val settings = """{"userSettings":{"Carol":{"0":true,"4":false}},"boolSettings":{"5":false,"6":true,"7":true}}"""
        // Compared as parsed JSON, so key order and whitespace do not matter.
        assertEquals(JsonParser.parseString(settings), JsonParser.parseString(setUpApp("Alice", 11, "iosA", settings)))
        setUpApp("Alice", 18, "andA", null)
        val alice = Users.getUserBy("Alice")!!
        // Sending the Android token later keeps the iOS token; the two are stored in separate
        // fields.
        assertEquals("iosA" to "andA", alice.pushTokenIOS to alice.pushToken)
        // A token naming another user than the signed-in one is not stored.
        server.signIn("Alice").use { app ->
            app.sendString(11, "iosX,Carol"); app.sendString(18, "andX,Carol"); app.send(9); app.expect(107)
        }
        val carol = Users.getUserBy("Carol")!!
        // The tokens sent for Carol from Alice's connection leave Carol with no tokens at all.
        assertEquals(null to null, carol.pushTokenIOS to carol.pushToken)
    }

    @Test
    fun `each push reaches the push server in turn, to the offline users who chose it`() {
        listOf("Eve", "Dora", "Finn").forEach { server.server.join(it) }
        // Finn joins last, so once his row exists the other two exist as well.
        eventually { Users.getIdOf("Finn") != null }
        // Dora is an operator and chooses all five event kinds about Eve.
        setUpApp("Dora", 11, "iosD", """{"userSettings":{"Eve":{"0":true,"1":true,"2":true,"3":true,"4":true}},
            "boolSettings":{"5":false,"6":true,"7":true}}""", operator = true)
        // Finn chose nothing: no pushes about other users, the boolean ones by default.
        assertEquals("""{"userSettings":{},"boolSettings":{"5":true,"6":true,"7":true}}""", setUpApp("Finn", 18, "andF", null))
        server.server.quit("Dora")
        server.server.quit("Finn")
        // Pushes only go to offline users, so both must show as offline before the events start.
        eventually { Users.getUserBy("Dora")!!.online == false && Users.getUserBy("Finn")!!.online == false }

        // A burst: each push is enqueued while the one before is still on its way.
        with(server.server) {
            quit("Eve")
            join("Eve")
            repeat(20) { chat("Eve", "hi $it") }
            death("Eve", "Eve fell")
            dispatchCommand(onlinePlayers.first { it.name == "Eve" }, "sendMessage Dora psst")
            join("Gus")
        }
        val events = listOf("Eve left the game", "Eve joined the game") + List(20) { "Eve @ GlobalChat" } +
            listOf("Eve fell", "Private message from Eve.", "Gus joined the game")
        // Waits until every expected push has arrived, then checks the exact count and order.
        eventually { headers("iosD").size >= events.size }
        assertEquals(events, headers("iosD"))
        val dora = pushesTo("iosD")
        assertEquals(listOf("leaveEvent", "joinEvent") + List(20) { "chatMessage" } + listOf("deathEvent", "chatMessage", "joinEvent"),
            dora.map { it["category"].asString })
        // Indices 2 to 21 are the twenty chat pushes; each carries its text and conversation id 0.
        assertEquals(List(20) { "hi $it" to 0 }, dora.subList(2, 22).map { it["message"].asString to it["conversationId"].asInt })
        val conversation = Conversations.getIdOfConversationBetween(Users.getIdOf("Dora")!!, Users.getIdOf("Eve")!!)
        // Index 23 is the private message; its conversation id is the one stored between Dora and
        // Eve.
        assertEquals(Triple("psst", "Eve", conversation), Triple(dora[23]["message"].asString, dora[23]["conversationPartner"].asString, dora[23]["conversationId"].asInt))
        // Index 24 is Gus's first join, which gets the welcome text.
        assertEquals("Gus is here for the first time. Welcome! :)", dora[24]["message"].asString)
        assertTrue(dora.all { it["uuid"].asString == MineConnectSettings.UUID })
        // Every push except the last lists only Dora's iOS token; the last one, Gus's join, also
        // goes to Finn's Android token.
        assertTrue(dora.dropLast(1).all { it["tokens"].toString() == """{"first":["iosD"],"second":[]}""" })
        assertEquals(listOf("Gus joined the game"), headers("andF"))

        // The update check finds a newer version twice: operators get one push. Then a restart.
        PushNotificationManager.sendNewPluginVersionPushNotification()
        PushNotificationManager.sendNewPluginVersionPushNotification()
        server.server.disablePlugins()
        server.server.enablePlugins()
        // Once Finn has received serverStart, Dora's later pushes are complete: serverStart is not
        // among them.
        eventually { pushesTo("andF").any { it["category"].asString == "serverStart" } }
        assertEquals(listOf("pluginUpdate", "serverStop", "leaveEvent"), pushesTo("iosD").drop(events.size).map { it["category"].asString })
        assertEquals(listOf("serverStop", "serverStart"), pushesTo("andF").drop(1).map { it["category"].asString })
    }

    @Test
    fun `push tokens follow the type, offline users only, private messages to the recipient only, boolean defaults`() {
        // Hal has only an iOS token, Ida only an Android token, and Jo none; results are pairs of
        // iOS and Android token lists.
        Users.create("Hal", pushTokenIOS = "iosH")
        Users.create("Ida", pushToken = "andI")
        Users.create("Jo")
        val (hal, jo) = Users.getIdOf("Hal")!! to Users.getIdOf("Jo")!!
        // Settings keys are bytes. Hal turns on 0 and 4 for Jo; Ida turns 1 off and 4 on.
        PushNotificationSettings.setSettings("Hal", PushNotificationModel(mapOf("Jo" to mapOf(0.toByte() to true, 4.toByte() to true)), mapOf()))
        PushNotificationSettings.setSettings("Ida", PushNotificationModel(mapOf("Jo" to mapOf(1.toByte() to false, 4.toByte() to true)), mapOf()))
        val none = emptyList<String>() to emptyList<String>()

        // For Jo's join only Hal's iOS token is returned, and Ida's Android list stays empty.
        assertEquals(listOf("iosH") to emptyList<String>(), PushNotificationSettings.getPushTokensFor(null, jo, PushNotificationType.JOIN.code))
        assertEquals(none, PushNotificationSettings.getPushTokensFor(null, jo, PushNotificationType.LEAVE.code))
        assertEquals(none, PushNotificationSettings.getPushTokensFor(null, jo, PushNotificationType.DEATH.code))
        // Nobody chose events about Hal, so pushes about him go to nobody.
        assertEquals(none, PushNotificationSettings.getPushTokensFor(null, hal, PushNotificationType.JOIN.code))
        // Ida enabled private messages from Jo too, but only the recipient gets the push.
        assertEquals(listOf("iosH") to emptyList<String>(), PushNotificationSettings.getPushTokensFor(hal, jo, PushNotificationType.PRIVATE_MESSAGE.code))
        assertEquals(none, PushNotificationSettings.getPushTokensFor(null, jo, PushNotificationType.PRIVATE_MESSAGE.code))
        // Once Hal is online, he gets neither Jo's join nor Jo's private message.
        Users.getUserBy(hal)!!.joined()
        assertEquals(none, PushNotificationSettings.getPushTokensFor(null, jo, PushNotificationType.JOIN.code))
        assertEquals(none, PushNotificationSettings.getPushTokensFor(hal, jo, PushNotificationType.PRIVATE_MESSAGE.code))

        // Boolean pushes ignore online; a user who chose nothing gets them.
        PushNotificationBooleanSettings.setSetting(false, PushNotificationType.SERVER_START, "Hal")
        PushNotificationBooleanSettings.setSetting(false, PushNotificationType.JOIN, "Ida")
        // Turning off serverStart for Hal leaves him in the serverStop list; Ida, who set nothing
        // for serverStart, stays in its Android list.
        assertFalse("iosH" in PushNotificationBooleanSettings.serverStartTokens.first)
        assertTrue("iosH" in PushNotificationBooleanSettings.serverStopTokens.first)
        assertTrue("andI" in PushNotificationBooleanSettings.serverStartTokens.second)
        // Turning off the boolean JOIN setting does not stop Ida's per-user JOIN check from
        // passing.
        assertTrue(PushNotificationBooleanSettings.isEnabledFor(PushNotificationType.JOIN, Users.getIdOf("Ida")!!))
    }
}
