/*
 * Byte codes for the download states and the failures reported to admins.
 */
package pluginUpdate

enum class PluginUpdateStatus(val code: Byte) {
    DOWNLOAD_AVAILABLE(0),
    DOWNLOADING(1),
    FINISH_DOWNLOADING(2),

    COULD_NOT_START_DOWNLOAD(3),
    COULD_NOT_FINISH_DOWNLOAD(4),

    COULD_NOT_DELETE_OLD_JAR(5)
}
