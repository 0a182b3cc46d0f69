/*
 * Request body for the version lookup, carrying the installed plugin version.
 */
package pluginUpdate

class UpdateRequestInformation(val currentVersion: String)
