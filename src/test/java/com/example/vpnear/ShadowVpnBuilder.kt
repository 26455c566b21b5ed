package com.example.vpnear

import android.net.InetAddresses
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The TUN device is the host's part: this shadow takes the Builder calls that Robolectric can't run,
 * records them, and establishes a temp file as the tunnel's descriptor.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    private fun record(call: String): VpnService.Builder = builder.also { calls += call }

    @Implementation fun addAddress(address: String, prefixLength: Int) = record("address $address/$prefixLength")
    @Implementation fun addRoute(address: String, prefixLength: Int) = record("route $address/$prefixLength")

    // Like Android, a DNS server that isn't a numeric address is refused.
    @Implementation fun addDnsServer(address: String): VpnService.Builder {
        require(InetAddresses.isNumericAddress(address)) { "Not a numeric address: $address" }
        return record("dns $address")
    }

    // Like Android, an app that isn't installed is refused.
    @Implementation fun addAllowedApplication(pkg: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(pkg, 0)
        return record("allow $pkg")
    }

    @Implementation fun addDisallowedApplication(pkg: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(pkg, 0)
        return record("disallow $pkg")
    }

    @Implementation fun establish(): ParcelFileDescriptor? {
        if (refuse) return null
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
            .also { tun = it }
    }

    companion object {
        val calls = CopyOnWriteArrayList<String>()
        var refuse = false
        var tun: ParcelFileDescriptor? = null
    }
}
