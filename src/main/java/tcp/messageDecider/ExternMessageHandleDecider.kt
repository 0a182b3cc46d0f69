/*
 * Maps an incoming opcode byte to the handler object that processes that message on an external
 * connection. ExternalOpCode.In.from resolves the byte. A recognised code selects either a
 * dedicated handler class or a TCPMessageHandlerBuilder that pairs a writer with a reader plus a
 * boolean flag. Handlers that act for a user get the decider's username as it stands at the moment
 * of the call. Unknown bytes and known codes without a case both fall back to a
 * NullWriter/NullReader builder, and the two differ only in the flag.
 */
package tcp.messageDecider

import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler
import tcp.protocols.TCPMessageHandlerBuilder
import tcp.protocols.TCPMessageHandlerDecider
import tcp.tcpMessageHandler.AllPlayerHandler
import tcp.tcpMessageHandler.AuthenticationStatusHandler
import tcp.tcpMessageHandler.EventsBeforeDateHandler
import tcp.tcpMessageHandler.NumberOfOnlinePlayersHandler
import tcp.tcpMessageHandler.RequestOnlyMojangUsersForChatHandler
import tcp.tcpMessageHandler.UserInterfaceRelevantInformation.IsAdminHandler
import tcp.tcpMessageHandler.UserInterfaceRelevantInformation.IsDynmapInstalledHandler
import tcp.tcpMessageHandler.administration.ConsoleCommandHandler
import tcp.tcpMessageHandler.administration.ConsoleLinesHandler
import tcp.tcpMessageHandler.administration.DynmapUrlReader
import tcp.tcpMessageHandler.administration.PluginUpdateHandler
import tcp.tcpMessageHandler.administration.PluginVersionInformationRequestHandler
import tcp.tcpMessageHandler.administration.RequestAppClipsIsEnableHandler
import tcp.tcpMessageHandler.administration.SetOnlyMojangUsersForChatHandler
import tcp.tcpMessageHandler.charts.ChartOnlinePlayersPerDayHandler
import tcp.tcpMessageHandler.conversation.AllConversationsHandler
import tcp.tcpMessageHandler.conversation.MessagesForConversationHandler
import tcp.tcpMessageHandler.pushNotification.RequestPushNotificationSettingHandler
import tcp.tcpMessageHandler.pushNotification.SetPushNotificationHandler
import tcp.tcpMessageReader.AuthenticationReader
import tcp.tcpMessageReader.DeleteConversationReader
import tcp.tcpMessageReader.MineConnectMessageReader
import tcp.tcpMessageReader.NewChatMessageReader
import tcp.tcpMessageReader.NullReader
import tcp.tcpMessageReader.PrivateKeyReader
import tcp.tcpMessageReader.PushNotificationTokenAndroidReader
import tcp.tcpMessageReader.PushNotificationTokenReader
import tcp.tcpMessageReader.administration.IsAppClipsEnabledReader
import tcp.tcpMessageReader.administration.PluginInstallReader
import tcp.tcpMessageWriter.HandshakeWriter
import tcp.tcpMessageWriter.NullWriter
import tcp.tcpMessageWriter.PublicKeySender

/**
 * protocolVersion is read only in the HANDSHAKE case, where it is handed to HandshakeWriter.
 */
class ExternMessageHandleDecider(private val protocolVersion: ByteArray) : TCPMessageHandlerDecider {
    /**
     * Starts empty and is never assigned in this class. Each handler captures the string current
     * when decideFor runs, so handlers built before the name is set receive the empty value, and a
     * later change does not reach them.
     */
    override var username: String = ""

    /**
     * Every call builds a fresh handler, and nothing is cached between opcodes.
     */
    override fun decideFor(opcode: Byte): TCPMessageHandler {

        // from returns null for a byte that maps to no In value. The elvis below then yields a
        // NullWriter/NullReader builder with the flag true, while the else branch yields the same
        // pair with false.
        return ExternalOpCode.In.from(opcode)?.let {
            when (it) {
                ExternalOpCode.In.HANDSHAKE -> {
                    // The handshake pairs HandshakeWriter, given the protocolVersion this decider
                    // was built with, with NullReader. HandshakeWriter writes no header, so the
                    // flag is false and the connection writes it first.
                    TCPMessageHandlerBuilder(HandshakeWriter(this.protocolVersion), NullReader(), false)
                }
                ExternalOpCode.In.AUTHENTICATE -> {
                    // No username is passed here, unlike the token, conversation and chat readers
                    // below.
                    TCPMessageHandlerBuilder(NullWriter(), AuthenticationReader(), true)
                }
                ExternalOpCode.In.AUTHENTICATION_STATUS -> {
                    // Handlers built directly take the username only where they act for one user,
                    // as here and for conversations, console and push settings. The rest, such as
                    // player counts and chart data, take no arguments.
                    AuthenticationStatusHandler(this.username)
                }
                ExternalOpCode.In.ALL_CONVERSATIONS -> {
                    AllConversationsHandler(this.username)
                }
                ExternalOpCode.In.MESSAGES_FOR_CONVERSATION -> {
                    MessagesForConversationHandler(this.username)
                }
                ExternalOpCode.In.EVENTS_BEFORE_DATE -> {
                    EventsBeforeDateHandler()
                }
                ExternalOpCode.In.CONSOLE_COMMAND -> {
                    ConsoleCommandHandler(this.username)
                }
                ExternalOpCode.In.MINECONNECT_MESSAGE -> {
                    TCPMessageHandlerBuilder(NullWriter(), MineConnectMessageReader(), true)
                }
                ExternalOpCode.In.NUMBER_OF_ONLINE_PLAYERS -> {
                    NumberOfOnlinePlayersHandler()
                }
                ExternalOpCode.In.PUSH_NOTIFICATION_SETTING_REQUEST -> {
                    RequestPushNotificationSettingHandler(this.username)
                }
                ExternalOpCode.In.SET_PUSH_NOTIFICATION -> {
                    SetPushNotificationHandler(this.username)
                }
                ExternalOpCode.In.PUSH_TOKEN_IOS -> {
                    // iOS and Android tokens use separate readers but the same read-only builder
                    // shape, and both take the username.
                    TCPMessageHandlerBuilder(NullWriter(), PushNotificationTokenReader(this.username), true)
                }
                ExternalOpCode.In.PUSH_TOKEN_ANDROID -> {
                    TCPMessageHandlerBuilder(NullWriter(), PushNotificationTokenAndroidReader(this.username), true)
                }
                ExternalOpCode.In.IS_ADMIN -> {
                    // IsAdminHandler receives no username from this decider.
                    IsAdminHandler()
                }
                ExternalOpCode.In.IS_ONLY_MOJANG_FOR_CHAT_ENABLED -> {
                    RequestOnlyMojangUsersForChatHandler()
                }
                ExternalOpCode.In.DELETE_CONVERSATION -> {
                    // Deletion is read-only at this level: NullWriter sends nothing, and the
                    // username goes to the reader.
                    TCPMessageHandlerBuilder(NullWriter(), DeleteConversationReader(this.username), true)
                }
                ExternalOpCode.In.SET_ONLY_MOJANG_FOR_CHAT -> {
                    SetOnlyMojangUsersForChatHandler()
                }
                ExternalOpCode.In.ALL_PLAYER_REQUEST -> {
                    AllPlayerHandler()
                }
                ExternalOpCode.In.PUBLIC_KEY_REQUEST -> {
                    // These three builder cases and the handshake pass false as the third
                    // argument, where every other builder case for a known opcode passes true.
                    TCPMessageHandlerBuilder(PublicKeySender(), NullReader(), false)
                }
                ExternalOpCode.In.PRIVATE_KEY -> {
                    TCPMessageHandlerBuilder(NullWriter(), PrivateKeyReader(), false)
                }
                ExternalOpCode.In.NEW_CHAT_MESSAGE -> {
                    // Chat messages, unlike MINECONNECT_MESSAGE above, pass the sender's username
                    // to the reader.
                    TCPMessageHandlerBuilder(NullWriter(), NewChatMessageReader(this.username), false)
                }
                ExternalOpCode.In.CONSOLE_LINES_WITH_OFFSET -> {
                    ConsoleLinesHandler(this.username)
                }
                ExternalOpCode.In.CHART_DATA_ONLINE_PLAYERS_PER_DAY -> {
                    ChartOnlinePlayersPerDayHandler()
                }
                ExternalOpCode.In.APPCLIPS_IS_ENABLE_REQUEST -> {
                    RequestAppClipsIsEnableHandler()
                }
                ExternalOpCode.In.SET_APPCLIPS_ENABLE -> {
                    TCPMessageHandlerBuilder(NullWriter(), IsAppClipsEnabledReader(), true)
                }
                ExternalOpCode.In.PLUGIN_VERSION_INFORMATION_REQUEST -> {
                    PluginVersionInformationRequestHandler()
                }
                ExternalOpCode.In.PLUGIN_UPDATE -> {
                    // PluginUpdateHandler sits in the reader position of a builder here, rather
                    // than being returned on its own like the other handler classes.
                    TCPMessageHandlerBuilder(NullWriter(), PluginUpdateHandler(), true)
                }
                ExternalOpCode.In.PLUGIN_INSTALL -> {
                    TCPMessageHandlerBuilder(NullWriter(), PluginInstallReader(), true)
                }
                ExternalOpCode.In.DYNMAP_INSTALLED -> {
                    IsDynmapInstalledHandler()
                }
                ExternalOpCode.In.DYNMAP_SET_URL -> {
                    // The Dynmap URL is read without a username, like the other administration
                    // readers in this list.
                    TCPMessageHandlerBuilder(NullWriter(), DynmapUrlReader(), true)
                }
                else -> {
                    // Reached only for an In value that from() recognises but that has no case
                    // above. This is the one path where the null pair gets the flag false.
                    TCPMessageHandlerBuilder(NullWriter(), NullReader(), false)
                }
            }
        } ?: TCPMessageHandlerBuilder(NullWriter(), NullReader(), true)
    }
}
