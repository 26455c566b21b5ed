package com.example.vpnear.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Api instance. Its base URL is the system property "vpnear.api", by default the stub API
 * server on this machine; setting baseUrl builds the Api anew.
 */
object RetrofitClient {
    var baseUrl: String = System.getProperty("vpnear.api", "http://127.0.0.1:8080/")
        set(value) {
            field = value
            api = create(value)
        }

    var api: Api = create(baseUrl)
        private set

    private fun create(url: String): Api = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)
}
