/*
 * Maps the one-byte opcodes of the TCP protocol to named enum entries, with In for messages
 * clients send and Out for replies the server writes. Both enums resolve a raw byte back to an
 * entry with a linear search that yields null when no entry matches.
 */
package tcp.opCode

class ExternalOpCode {

    /**
     * In codes run from 0 to 27, with 97 to 99 set apart for token and key exchange; every value
     * fits in a signed Byte.
     */
    enum class In(val code: Byte) {
        HANDSHAKE(0),
        AUTHENTICATE(1),
        AUTHENTICATION_STATUS(2),
        CONSOLE_COMMAND(3),
        NEW_CHAT_MESSAGE(4),
        ALL_CONVERSATIONS(5),
        EVENTS_BEFORE_DATE(6),
        MINECONNECT_MESSAGE(7),
        NUMBER_OF_ONLINE_PLAYERS(8),
        PUSH_NOTIFICATION_SETTING_REQUEST(9),
        SET_PUSH_NOTIFICATION(10),
        PUSH_TOKEN_IOS(11),
        MESSAGES_FOR_CONVERSATION(12),
        IS_ADMIN(13),
        IS_ONLY_MOJANG_FOR_CHAT_ENABLED(14),
        SET_ONLY_MOJANG_FOR_CHAT(15),
        ALL_PLAYER_REQUEST(16),
        DELETE_CONVERSATION(17),
        PUSH_TOKEN_ANDROID(18),
        CONSOLE_LINES_WITH_OFFSET(19),
        CHART_DATA_ONLINE_PLAYERS_PER_DAY(20),
        APPCLIPS_IS_ENABLE_REQUEST(21),
        SET_APPCLIPS_ENABLE(22),
        PLUGIN_VERSION_INFORMATION_REQUEST(23),
        PLUGIN_UPDATE(24),
        PLUGIN_INSTALL(25),
        DYNMAP_INSTALLED(26),
        DYNMAP_SET_URL(27),
        AUTH_TOKEN(97),
        PRIVATE_KEY(98),
        PUBLIC_KEY_REQUEST(99),
        ;

        companion object {
            /**
             * Scans all entries in declaration order and returns the first whose code equals
             * value, or null, so callers must handle an unknown byte.
             */
            fun from(value: Byte) = In.values().firstOrNull { it.code == value }
        }
    }

    /**
     * Out codes run from 97 to 127 with gaps at 101 and 118 to 123, and 97 to 99 reuse numbers
     * that also appear in In, so a byte only has meaning together with its direction.
     */
    enum class Out(val code: Byte) {
        PLUGIN_DOWNLOAD_INFORMATION_PROGRESS(97),
        PLUGIN_VERSION_INFORMATION(98),
        CONSOLE_LINE(99),
        HANDSHAKE_REPLY(100),
        AUTHENTICATION_STATUS_REPLY(102),
        NEW_CHAT_MESSAGE_REPLY(103),
        CONSOLE_COMMAND_REPLY(104),
        NEW_EVENT_REPLY(105),
        NUMBER_OF_ONLINE_PLAYERS_CHANGED(106),
        PUSH_NOTIFICATION_SETTING_REPLY(107),
        PUSH_NOTIFICATION_SET_CONFIRMATION(108),
        IS_ADMIN_REPLY(109),
        IS_ONLY_MOJANG_FOR_CHAT_ENABLED_REPLY(110),
        SET_ONLY_MOJANG_FOR_CHAT_REPLY(111),
        PLAYER_INFO_REPLY(112),
        ALL_CONVERSATIONS_REPLY(113),
        CONVERSATION_WITH_MESSAGES(114),
        CHART_DATA_ONLINE_PLAYERS_PER_DAY(115),
        IS_APP_CLIPS_ENABLED_REPLY(116),
        IS_DYNMAP_INSTALLED(117),
        SET_LONG_AUTH_TOKEN(124),
        AUTH_TOKEN_REPLY(125),
        ENCRYPTED_CONNECTION_ESTABLISHED(126),
        PUBLIC_KEY_REPLY(127),
        ;
        companion object {
            fun from(value: Byte) = Out.values().firstOrNull { it.code == value }
        }
    }
}
