package pluginUpdate

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.DebugPrinter

class VersionInformationCallback : Callback<Any> {
    override fun onFailure(call: Call<Any>, t: Throwable) {
        DebugPrinter.printUpdateManager(t.message ?: "npe")
        DebugPrinter.printUpdateManager(t.toString())
        DebugPrinter.printUpdateManager("Failed to send version information request")
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            DebugPrinter.printUpdateManager("Received new versions")
            val allVersions = (response.body() as List<VersionInformation>?) ?: listOf()
            UpdateManager.setVersions(allVersions)
            UpdateManager.checkIfAReceivedVersionsIsNewerThanTheInstalled()
        } else {
            DebugPrinter.printUpdateManager("Could not receive version update: ${response.errorBody()?.string()}")
        }
    }
}
