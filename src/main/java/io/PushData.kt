/*
 * Retrofit interface that posts a JSON body to /push and parses the reply as a
 * PushNotificationServerResponse.
 */
package io

import com.google.gson.JsonElement

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface PushData {
    @POST("/push")
    @Headers("Content-Type: application/json")
    fun send(@Body requestBody: JsonElement): Call<PushNotificationServerResponse>
}
