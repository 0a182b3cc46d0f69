package io

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Each getter builds a new OkHttp client and Retrofit instance per call, and none is cached. All
 * use Gson converters, so their services exchange JSON bodies. The system properties
 * mineconnect.authServer, mineconnect.pushServer and mineconnect.informationServer replace the hosts.
 */
object RequestHelper {
    fun getJsonClient() : Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

        val okhttp = OkHttpClient.Builder()

        return Retrofit.Builder().client(okhttp.build()).baseUrl(System.getProperty("mineconnect.authServer", "https://authserver.mojang.com")).addConverterFactory(GsonConverterFactory.create()).build()
    }
    fun getPushJsonClient() : Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC

        val okhttp = OkHttpClient.Builder()
        return Retrofit.Builder().client(okhttp.build()).baseUrl(System.getProperty("mineconnect.pushServer", "https://push.appserver.example")).addConverterFactory(GsonConverterFactory.create()).build()
    }
    fun getInformationServerClient() : Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC

        val okhttp = OkHttpClient.Builder()
        return Retrofit.Builder().client(okhttp.build()).baseUrl(System.getProperty("mineconnect.informationServer", "https://api.appserver.example/")).addConverterFactory(GsonConverterFactory.create()).build()
    }

}
