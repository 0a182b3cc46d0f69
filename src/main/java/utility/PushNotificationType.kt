/*
 * Gives each push notification type an integer code. from decodes a code and returns null for
 * unknown values such as 9; isBoolean is true only for codes 5 to 7.
 */
package utility

enum class PushNotificationType(val code: Int) {
    JOIN(0),
    LEAVE(1),
    DEATH(2),
    GLOBAL_MESSAGE(3),
    PRIVATE_MESSAGE(4),
    SERVER_START(5),
    SERVER_SHUTDOWN(6),
    NEW_USER_JOINED(7),
    PLUGIN_UPDATE_AVAILABLE(8);

    fun isBoolean(): Boolean {
        return this == SERVER_START || this == SERVER_SHUTDOWN || this == NEW_USER_JOINED
    }

    companion object {
        fun from(value: Int) = values().firstOrNull { it.code == value }
    }
}
