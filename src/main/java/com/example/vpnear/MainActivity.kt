package com.example.vpnear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole Compose tree sits inside VnearTheme, so MyVpnApp renders with its theme.
        setContent {
            VnearTheme {
                MyVpnApp()
            }
        }
    }
}
