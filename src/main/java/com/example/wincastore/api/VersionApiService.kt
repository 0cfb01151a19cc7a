/*
 * Declares a Retrofit service with one suspend GET for the latest version. Returning Response lets
 * callers check the HTTP status before reading the Gson-parsed body.
 */
package com.example.wincastore.api

import com.example.wincastore.model.VersionResponse

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * API service interface for checking app version
 */
interface VersionApiService {
    
    @GET("api/apks/version/winca_store")
    suspend fun getLatestVersion(): Response<VersionResponse>
    
    companion object {
        private const val BASE_URL = "https://203.0.113.10:8445/"
        
        fun create(): VersionApiService {
            // A JVM system property can override BASE_URL as the base.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("wincastore.version.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(VersionApiService::class.java)
        }
    }
}
