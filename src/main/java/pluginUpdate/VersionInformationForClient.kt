/*
 * Pairs a current version string with the full list of versions.
 */
package pluginUpdate

class VersionInformationForClient(
    val currentVersion: String,
    val allVersions: List<VersionInformation>
){
}
