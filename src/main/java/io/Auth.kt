package io

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.io.IOException

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

import unnamed.DebugPrinter

/**
 * Asks the account auth server whether an access token is valid.
 */
object Auth {
    private interface AuthServer {
        @POST("/validate")
        @Headers("Content-Type: application/json")
        fun validate(@Body requestBody: JsonElement): Call<Void>
    }

    /**
     * Returns null when the auth server accepts the token, else the error it gave.
     */
    fun validate(accessToken: JsonElement): String? {
        val body = JsonObject().apply { add("accessToken", accessToken) }
        return try {
            val response = RequestHelper.getJsonClient().create(AuthServer::class.java).validate(body).execute()
            if (response.isSuccessful) null else (response.errorBody()?.string() ?: response.message())
        } catch (e: IOException) {
            DebugPrinter.printNetwork("Auth server not reachable: ${e.message}")
            e.message ?: "Auth server not reachable"
        }
    }
}
