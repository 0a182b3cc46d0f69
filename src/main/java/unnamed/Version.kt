/*
 * Holds the plugin version string as a compile-time constant.
 */
package unnamed

object Version {
    const val VERSION = "0.4"
}
