/*
 * Decides whether a client, identified by username, may send a given incoming opcode, and closes
 * the connection's input stream when it may not. Server operators pass every opcode. The user
 * "app_clips" gets only appClipsRole, and only while the IS_ALL_CLIPS_ALLOWED setting is enabled.
 * Every other name is checked against defaultUserRole or mojangAuthenticatedRole, depending on
 * whether the stored user may write to chat. Each role list includes the one before it, so the
 * lists grow from appClipsRole to mojangAuthenticatedRole.
 */
package tcp.messageDecider

import database.models.MineConnectSettingType
import database.models.MineConnectSettings
import database.models.Users

import java.io.InputStream
import java.util.logging.Level

import org.bukkit.Bukkit

import tcp.opCode.ExternalOpCode

import unnamed.DebugPrinter
import unnamed.MineConnectServer

/**
 * inputSteam may be null, in which case a denied opcode is only logged and nothing is closed.
 */
class FireWall(private val username: String, private val inputSteam: InputStream?) {

    private val appClipsRole = arrayListOf(
        ExternalOpCode.In.CHART_DATA_ONLINE_PLAYERS_PER_DAY.code,
        ExternalOpCode.In.ALL_PLAYER_REQUEST.code,
        ExternalOpCode.In.AUTHENTICATE.code,
        ExternalOpCode.In.EVENTS_BEFORE_DATE.code,
        ExternalOpCode.In.HANDSHAKE.code,
        ExternalOpCode.In.PRIVATE_KEY.code,
        ExternalOpCode.In.NUMBER_OF_ONLINE_PLAYERS.code,
        ExternalOpCode.In.DYNMAP_INSTALLED.code
    )

    /**
     * The + turns the result into a plain List<Byte> made of these codes followed by all of
     * appClipsRole.
     */
    private val defaultUserRole = arrayListOf(
        ExternalOpCode.In.CHART_DATA_ONLINE_PLAYERS_PER_DAY.code,
        ExternalOpCode.In.DELETE_CONVERSATION.code,
        ExternalOpCode.In.PUSH_TOKEN_ANDROID.code,
        ExternalOpCode.In.MESSAGES_FOR_CONVERSATION.code,
        ExternalOpCode.In.AUTH_TOKEN.code,
        ExternalOpCode.In.PUSH_TOKEN_IOS.code,
        ExternalOpCode.In.ALL_CONVERSATIONS.code,
        ExternalOpCode.In.IS_ADMIN.code,
        ExternalOpCode.In.IS_ONLY_MOJANG_FOR_CHAT_ENABLED.code,
        ExternalOpCode.In.AUTHENTICATION_STATUS.code,
        ExternalOpCode.In.PUSH_NOTIFICATION_SETTING_REQUEST.code,
        ExternalOpCode.In.SET_PUSH_NOTIFICATION.code,
    ) + appClipsRole

    /**
     * Chat writers get NEW_CHAT_MESSAGE on top of every defaultUserRole code.
     */
    private val mojangAuthenticatedRole = arrayListOf(
        ExternalOpCode.In.NEW_CHAT_MESSAGE.code,
        ExternalOpCode.In.NEW_CHAT_MESSAGE.code,
    ) + defaultUserRole

    /**
     * Returns true as soon as a role matches; every path that falls through is a denial that logs
     * and closes the stream.
     */
    fun isAllowedToSend(opCode: Byte): Boolean {
        if (Bukkit.getServer().operators.any { it.name == username }) {
            return true
        }

        if (username == "app_clips") {
            if (appClipsRole.contains(opCode)) {
                if (MineConnectSettings.isEnabled(MineConnectSettingType.IS_ALL_CLIPS_ALLOWED)) {
                    return true
                }
            }
        } else {
            // A username with no stored user fails both checks, because null == false and null ==
            // true are both false, so it is denied.
            Users.getUserBy(username).let {
                if (it?.isAllowedToWriteToChat() == false) {
                    if (defaultUserRole.contains(opCode)) {
                        return true
                    }
                } else {
                    Users.getUserBy(username).let {
                        if (it?.isAllowedToWriteToChat() == true) {
                            if (mojangAuthenticatedRole.contains(opCode)) {
                                return true
                            }
                        }
                    }
                }
            }
        }

        // from() returns null for a byte that matches no In entry, and values() never contains
        // null, so unknown codes such as 50 reach this debug message.
        if (!ExternalOpCode.In.values().contains(ExternalOpCode.In.from(opCode))) {
            DebugPrinter.printNetwork("Firewall: $username send an unknkown upcode. he/she/it is using an higher client number than this version can handle.")
        }

        MineConnectServer.logger.log(Level.WARNING, "$username tried to send an message with opCode $opCode. $username is not allowed to send this opCode. Connection terminated.")
        inputSteam?.close()
        return false
    }
}
