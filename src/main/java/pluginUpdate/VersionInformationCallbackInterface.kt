/*
 * Retrofit endpoint that posts a JSON body to /versionInformation and receives a list of
 * VersionInformation records.
 */
package pluginUpdate

import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface VersionInformationCallbackInterface {
    @POST("/versionInformation")
    @Headers("Content-Type: application/json")
    fun requestVersionInformation(@Body requestBody: JsonElement): Call<List<VersionInformation>>
}
