package com.example.vpnear

import android.os.Looper
import androidx.datastore.preferences.core.edit
import api.ApiServer
import com.example.vpnear.data.RetrofitClient
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.data.dataStore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Path
import java.time.Duration

/** The stub API server from stubs/, one per test class; use() points RetrofitClient at it. */
object StubApi {
    private var server: HttpServer? = null

    fun start() {
        server = ApiServer.start(0, Path.of("stubs/api/proxies.csv"))
    }

    fun use() {
        RetrofitClient.baseUrl = "http://127.0.0.1:${server!!.address.port}/"
    }

    fun stop() = server?.stop(0)
}

/** Clears the DataStore "settings", then lets setup save what the test needs. */
fun resetSettings(setup: suspend (SettingsManager) -> Unit = {}) = runBlocking {
    val app = RuntimeEnvironment.getApplication()
    app.dataStore.edit { it.clear() }
    setup(SettingsManager(app))
}

/** Runs the main looper, frames included, until condition holds, for work that other threads finish. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
