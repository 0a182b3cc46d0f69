package utility

/**
 * An emoji and the ascii text that replaces it in the game chat.
 */
class EmojiAscii(val emoji: String, val ascii: String)

fun String.replaceEmojiWithAscii(): String {
    return EmojiConverter.emojiAscii.fold(this) { text, it -> text.replace(it.emoji, it.ascii) }
}
