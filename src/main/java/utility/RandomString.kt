package utility

import java.security.SecureRandom

/**
 * Random letters and digits, used for auth codes and tokens.
 */
class RandomString(private val length: Int) {
    private val random = SecureRandom()
    private val symbols = ('A'..'Z') + ('a'..'z') + ('0'..'9')

    fun nextString(): String {
        return (1..length).map { symbols[random.nextInt(symbols.size)] }.joinToString("")
    }
}
