/*
 * Reads an encrypted "username,token" string, decides whether the client is validated and replies
 * with a single encrypted boolean. The client passes through the app_clips debug setting or
 * through a match with the token stored for the user; a blacklisted name forces false, and a
 * failed whitelist check stops further checks. When a matching token has 4 characters, a random
 * 16-character token is assigned to the user's MCAuthToken and queued as a separate
 * AuthTokenWriter message. read must run before write, because write sends the isValidated that
 * read sets.
 */
package tcp.tcpMessageHandler.connectionSetup

import database.models.MineConnectSettingType
import database.models.MineConnectSettings
import database.models.Users
import java.io.DataInputStream
import java.io.DataOutputStream
import galtaVik.PluginCommunication
import tcp.TCPMessageHeader
import tcp.TCPSocketManager
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler
import tcp.protocols.TCPMessageHandlerBuilder
import tcp.tcpMessageReader.NullReader
import tcp.tcpMessageWriter.AuthTokenWriter
import unnamed.DebugPrinter
import utility.EncryptedStreamBuffer
import utility.RandomString
import utility.encrypted

/**
 *
 * this class checks for valid authToken for mineconnect app to connect to the server
 * when a short authToken is send to the server and it is valid for the user, a longer one gets generated, stored to db and send back to the client
 *
 */

class AuthTokenHandler : TCPMessageHandler {
    /**
     * The reply opcode is fixed here; payloadSize stays open until write knows the encrypted
     * length.
     */
    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.AUTH_TOKEN_REPLY.code)

    /**
     * Starts false and is set only in read, so a rejected or malformed request answers false.
     */
    var isValidated = false
    var shouldWriteLongAuthToken = false
    /**
     * Holds the generated 16-character token after a 4-character match, and stays empty otherwise.
     */
    var longAuthToken = ""
    var username = ""

    override val supportsEncryption: Boolean = true
    /**
     * Returns false in every case.
     */
    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        val inputAsBytes = isValidated.encrypted(keyAndNonce)
        // The size is set before the header is written so that the header carries the real payload
        // length.
        header.payloadSize = inputAsBytes.size
        header.writeSelfTo(outputStream)
        outputStream.write(inputAsBytes)
        return false
    }

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val streamBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)
        val authTokenAndUsername = streamBuffer.readString()
        DebugPrinter.printNetwork("AuhtTokenAndUsername received")
        val split = authTokenAndUsername.split(",")
        // "alice,1234" gives two parts, but a token that contains a comma gives more, and the
        // request is dropped unvalidated.
        if (split.size != 2) return
        val username = split[0]
        val authToken = split[1]
        this.username = username
        // check for debug settings; the app_clips password is the mineconnect.appClipsPassword setting
        if (MineConnectSettings.isEnabled(MineConnectSettingType.IS_ALL_CLIPS_ALLOWED) && username == "app_clips" && authToken == System.getProperty("mineconnect.appClipsPassword", "app_clips_password")) {
            this.isValidated = true
        }
        // check if user is blacklisted or whitelisted
        if (PluginCommunication.isPlayerBlacklisted(username)) {
            isValidated = false
            return
        }
        if (!PluginCommunication.isPlayerWhiteListConform(username)) return
        DebugPrinter.printNetwork(username)
        DebugPrinter.printNetwork("Get authtoken for: $username")
        // database check
        val user = Users.getUserBy(username)
        val usersAuthToken = user?.authToken
        DebugPrinter.printNetwork("AuthToken stored: ${usersAuthToken != null}")
        usersAuthToken ?: return
        // A missing or empty stored token ends the check, so an empty client token can never
        // match.
        if (usersAuthToken.isEmpty()) return
        DebugPrinter.printNetwork("Comparing authToken with database for: $username")
        if (usersAuthToken == authToken) {
            DebugPrinter.printNetwork("Valid AuthToken")
            this.isValidated = true
            // generate a longer auth token
            if (authToken.length == 4) {
                this.shouldWriteLongAuthToken = true
                longAuthToken = RandomString(16).nextString()
                Users.getUserBy(username)?.MCAuthToken = longAuthToken

                // The new token goes out as its own queued message addressed by username, not
                // inside this boolean reply.
                val tcpHandlerBuilder = TCPMessageHandlerBuilder(
                    AuthTokenWriter(longAuthToken),
                    NullReader(),
                    supportsEncryption = true
                )
                TCPSocketManager.current?.enqueue(tcpHandlerBuilder, username)
            }
        }
    }
}
