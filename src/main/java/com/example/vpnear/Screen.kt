/*
 * Enumerates the fixed set of screen identifiers used in this package.
 */
package com.example.vpnear

enum class Screen {
    Home, Settings, AppSelection
}
