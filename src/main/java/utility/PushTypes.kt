package utility

/**
 * The type key of a data message sent through Firebase.
 */
enum class PushTypes(val key: String) {
    AUTHENTICATION("authentication")
}
