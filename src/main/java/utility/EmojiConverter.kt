/*
 * Keeps a table pairing emoji strings with the ASCII text that stands in for them. Because the
 * array is a var on the companion object, it can be read or replaced without an instance, and its
 * entries keep the order written.
 */
package utility

class EmojiConverter
{
    companion object {

        //emoji and the ascii text that replaces it
        var emojiAscii= arrayOf(

            EmojiAscii("\uD83D\uDE00",":D"),
            EmojiAscii("\uD83D\uDE03",":D"),
            EmojiAscii("\uD83D\uDE04",":D"),
            EmojiAscii("\uD83D\uDE05","':D"),
            EmojiAscii("\uD83D\uDE02",":D"),
            EmojiAscii("\uD83D\uDE04",":D"),
            EmojiAscii("\uD83D\uDE01",":DD"),

            EmojiAscii("\uD83D\uDE06",":DD"),
            EmojiAscii("\uD83D\uDE1B",":P"),
            EmojiAscii("\uD83E\uDD2A",":P"),
            EmojiAscii("\uD83D\uDE1D",":P")

        )


    }

}
