/*
 * Each constant carries the integer code that MineConnectSettings uses as the row id.
 */
package database.models

enum class MineConnectSettingType(val code: Int) {
    IS_CHAT_JUST_FOR_MOJANG_VERIFIED(0),
    IS_ALL_CLIPS_ALLOWED(1),
    PORT(2),
    UUID(3),
    DYNMAP(4)
}
