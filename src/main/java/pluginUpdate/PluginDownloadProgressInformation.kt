/*
 * Snapshot of the download byte counts and a status code, sent to admins.
 */
package pluginUpdate

class PluginDownloadProgressInformation(
    val totalBytes: Long,
    val downloadedBytes: Long,
    val status: Byte
)
