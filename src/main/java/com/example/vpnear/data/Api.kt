/*
 * Retrofit endpoints for a PHP backend that list proxies and locations, fetch a connection for one
 * country and post heartbeats; each call suspends until the decoded reply arrives.
 */
package com.example.vpnear.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface Api {
    @GET("api/get_proxies.php")
    suspend fun getProxies(): ProxyResponse

    @GET("api/get_locations.php")
    suspend fun getLocations(): GetLocationsResponse

    @GET("api/get_connection.php")
    suspend fun getConnection(@Query("country") country: String): GetConnectionResponse
    
    @POST("api/heartbeat.php")
    suspend fun heartbeat(@Body request: HeartbeatRequest): HeartbeatResponse
}
