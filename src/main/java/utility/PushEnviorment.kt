package utility

/**
 * Tells the push server which delivery environment to use.
 */
object PushEnviorment {
    const val PRODUCTION = 0
}
