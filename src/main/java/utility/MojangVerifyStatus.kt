package utility

/**
 * Stored in the user's verified column. 0 is the default of a user who never verified.
 */
enum class MojangVerifyStatus(val code: Byte) {
    NOT_VERIFIED(0),
    VERIFIED(1),
    INVALID_AUTH_TOKEN(2);

    companion object {
        fun from(code: Byte) = values().firstOrNull { it.code == code }
    }
}
