package com.example.vpnear

import com.example.vpnear.data.RetrofitClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Without the compose test rule, whose dispatcher would resume the screen on OkHttp's thread. */
@RunWith(RobolectricTestRunner::class)
class LocationsErrorTest {
    @Test
    fun aFailedLocationsRequestShowsAToast() {
        RetrofitClient.baseUrl = "http://127.0.0.1:1/"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("API Error: ") == true }
    }
}
