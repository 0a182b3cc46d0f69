/*
 * Handles the reply to the version request: it stores the received list in UpdateManager and then
 * runs the newer-version check, or logs the failure.
 */
package pluginUpdate

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.DebugPrinter

class VersionInformationCallback : Callback<List<VersionInformation>> {
    override fun onFailure(call: Call<List<VersionInformation>>, t: Throwable) {
        // Logs "npe" when the throwable carries no message.
        DebugPrinter.printUpdateManager(t.message ?: "npe")
        DebugPrinter.printUpdateManager(t.toString())
        DebugPrinter.printUpdateManager("Failed to send version information request")
    }

    override fun onResponse(call: Call<List<VersionInformation>>, response: Response<List<VersionInformation>>) {
        if (response.isSuccessful) {
            DebugPrinter.printUpdateManager("Received new versions")
            // An empty body becomes an empty list, and the check still runs on it.
            val allVersions = response.body() ?: listOf()
            UpdateManager.versions = allVersions
            UpdateManager.checkIfAReceivedVersionsIsNewerThanTheInstalled()
        } else {
            DebugPrinter.printUpdateManager("Could not receive version update: ${response.errorBody()?.string()}")
        }
    }
}
