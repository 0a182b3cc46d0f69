/*
 * Describes one released plugin version, with its download location and release timestamp.
 */
package pluginUpdate

class VersionInformation(
    val version: String,
    val description: String,
    var downloadURL: String,
    val releaseDate: Long,
)
