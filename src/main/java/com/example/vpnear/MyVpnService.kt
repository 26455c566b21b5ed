/*
 * Runs a VPN that sends device traffic through a proxy. An ACTION_CONNECT intent carries the proxy
 * details into onStartCommand, which hands them to startVpn. startVpn's worker thread builds the
 * tun interface, shows the foreground notification, starts Engine with a proxy URL and the tun
 * descriptor, and then starts a heartbeat loop. ACTION_DISCONNECT, or onDestroy while running,
 * calls stopVpn, which stops Engine and the heartbeat and then ends the whole process. The
 * isRunning flag is shared by these paths and is what lets a later start through.
 */
package com.example.vpnear

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import android.widget.Toast

import com.example.vpnear.data.HeartbeatRequest
import com.example.vpnear.data.RetrofitClient
import com.example.vpnear.data.SettingsManager

import engine.Engine
import engine.Key

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MyVpnService : VpnService() {

    /**
     * Set only after establish() succeeds, and its descriptor is passed to Engine as the device;
     * the worker's error path closes it and clears it.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private var vpnThread: Thread? = null
    /**
     * Set before the worker thread starts, so a second ACTION_CONNECT arriving meanwhile is
     * ignored. It is cleared when establish() fails, when the start throws and in stopVpn().
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Toasts must be shown on the main thread, so the worker thread and coroutines post them
     * through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The IO dispatcher suits the
     * blocking network calls made by the heartbeat.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var heartbeatJob: Job? = null
    /**
     * A new value is created each time the service object is created; every heartbeat sends it.
     */
    val sessionId = UUID.randomUUID().toString()

    private fun showToast(msg: String) {
        handler.post {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns START_STICKY only when a start begins or is already running. A disconnect, a null
     * intent, an unknown action or incomplete proxy data all return START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                if (isRunning.get()) {
                     Log.w(TAG, "VPN already running, ignoring duplicate start request.")
                     return START_STICKY
                }
                val ip = intent.getStringExtra(EXTRA_PROXY_IP)
                // A default of 0 marks a missing port, and the check below rejects it.
                val port = intent.getIntExtra(EXTRA_PROXY_PORT, 0)
                val user = intent.getStringExtra(EXTRA_PROXY_USER) ?: ""
                val pass = intent.getStringExtra(EXTRA_PROXY_PASS) ?: ""
                val type = intent.getStringExtra(EXTRA_PROXY_TYPE) ?: "socks5"
                val mode = intent.getStringExtra(EXTRA_ROUTING_MODE) ?: "socks5"
                val splitApps = intent.getStringArrayListExtra(EXTRA_SPLIT_APPS) ?: arrayListOf()

                // For example, an intent with no IP, or with port 0, starts nothing and returns
                // START_NOT_STICKY.
                if (!ip.isNullOrEmpty() && port != 0) {
                    startVpn(ip, port, user, pass, type, mode, splitApps)
                    return START_STICKY
                }
            }
            ACTION_DISCONNECT -> stopVpn()
        }
        return START_NOT_STICKY
    }

    private fun startVpn(ip: String, port: Int, user: String, pass: String, type: String, mode: String, splitApps: List<String>) {
        isRunning.set(true)
        Log.i(TAG, "Starting VPN for Proxy: $ip:$port")
        showToast("Starting VPN Service...")

        // Building the interface, the blocking DNS read and starting Engine all happen off the
        // main thread.
        vpnThread = Thread {
            try {
                val builder = Builder()
                builder.setSession("VPNear")
                builder.addAddress("10.253.0.1", 24)
                // The DNS saved on the settings screen, 8.8.8.8 until one is saved.
                builder.addDnsServer(runBlocking { SettingsManager(this@MyVpnService).dnsPrimary.first() })
                builder.setMtu(1500)
                
                // Mode Logic
                if (mode == "http") {
                    Log.i(TAG, "Mode: HTTP/HTTPS (Browser Only)")
                    // Every IPv4 route goes to the tun, but the allow-list below limits which apps
                    // use it.
                    builder.addRoute("0.0.0.0", 0)

                    // List of common browsers
                    val browsers = listOf(
                        "com.android.chrome",
                        "com.google.android.apps.chrome",
                        "org.mozilla.firefox",
                        "com.sec.android.app.sbrowser", // Samsung
                        "com.opera.browser",
                        "com.opera.mini.native",
                        "com.microsoft.emmx", // Edge
                        "com.brave.browser"
                    )

                    var whitelistedCount = 0
                    for (pkg in browsers) {
                        try {
                            // Throws for a package that is not installed, so the counter counts
                            // only the apps actually added.
                            builder.addAllowedApplication(pkg)
                            whitelistedCount++
                        } catch (e: Exception) {
                            // App not installed, ignore
                        }
                    }
                    
                    // Under VpnService's rules, an empty allow-list with no disallowed apps means
                    // every app uses the tunnel.
                    if (whitelistedCount == 0) {
                         Log.w(TAG, "No browsers found for HTTP mode! VPN might block nothing or everything.")
                    }

                } else {
                    // VPN Mode (Full Tunnel with Split Tunneling)
                    Log.i(TAG, "Mode: VPN (Full Tunnel)")
                    builder.addRoute("0.0.0.0", 0)
                    
                    // Exclude this app (VPNear)
                    try {
                        // Allowed and disallowed lists cannot be mixed on one builder, so each
                        // mode uses only one kind. Excluding this package keeps the app's own
                        // traffic, such as heartbeats, off the tunnel.
                        builder.addDisallowedApplication(packageName)
                    } catch (e: Exception) {}
                    
                    // Exclude user-selected apps
                    for (pkg in splitApps) {
                        try {
                            // Each failure is logged and skipped, so one bad package name does not
                            // stop the others from being excluded.
                            builder.addDisallowedApplication(pkg)
                            Log.d(TAG, "Excluded app: $pkg")
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to exclude $pkg", e)
                        }
                    }
                }
                
                // Returns null when the app is not prepared for VPN or its permission was revoked.
                val interfaceTry = builder.establish()
                if (interfaceTry == null) {
                    Log.e(TAG, "Failed to establish VPN interface.")
                    showToast("Error: Failed to establish VPN Interface")
                    isRunning.set(false)
                    return@Thread
                }
                vpnInterface = interfaceTry
                showToast("VPN Interface Created")
                
                // The channel must exist before the notification that uses it is posted on API 26
                // and above.
                createNotificationChannel()
                val notification = android.app.Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("VPNear Connected")
                    .setContentText("Routing via $ip:$port")
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .build()
                startForeground(NOTIFICATION_ID, notification)

                Log.i(TAG, "Starting tun2socks...")
                
                // Construct Proxy URL
                // format: [type]://[user]:[pass]@[ip]:[port] or just [type]://[ip]:[port]
                // BEWARE: special chars in password need to be URL encoded
                val encodedUser = java.net.URLEncoder.encode(user, "UTF-8").replace("+", "%20")
                // Encoding keeps ':', '@' and '/' in credentials from splitting the URL, so "p@ss"
                // becomes "p%40ss". A space becomes "%20": the form encoding's '+' stays literal in a URL.
                val encodedPass = java.net.URLEncoder.encode(pass, "UTF-8").replace("+", "%20")
                // Credentials are added when either part is non-empty. For example, user "u" with
                // an empty password gives "u:@".
                val auth = if (encodedUser.isNotEmpty() || encodedPass.isNotEmpty()) {
                    "$encodedUser:$encodedPass@"
                } else {
                    ""
                }
                val proxyUrl = "$type://$auth$ip:$port"
                // The log always masks the credentials, even when none are set.
                Log.d(TAG, "Proxy URL: ${type}://***:***@$ip:$port")

                val key = Key()
                key.setMark(0)
                key.setMTU(1500)
                key.setLogLevel("info")
                key.setProxy(proxyUrl)
                // The !! holds because this thread assigned vpnInterface above. The tun is handed
                // over as a descriptor URL.
                key.setDevice("fd://${vpnInterface!!.fd}")
                
                // The key must be inserted before start so that Engine runs with this
                // configuration.
                Engine.insert(key)
                Engine.start()

                Log.i(TAG, "tun2socks started")
                // Heartbeats begin only if Engine.start returned without throwing.
                startHeartbeat(ip)
                
            } catch (e: Exception) {
                Log.e(TAG, "VPN thread error", e)
                // The underlying cause is preferred, since it usually names the real failure.
                val msg = e.cause?.toString() ?: e.toString()
                showToast("Critical Error: $msg")
                // Releases the tun and the notification, and lets a new start through.
                stopForeground(STOP_FOREGROUND_REMOVE)
                vpnInterface?.close()
                vpnInterface = null
                isRunning.set(false)
            }
        }
        // The name identifies this worker in logs and thread dumps.
        vpnThread?.name = "VpnProxyThread"
        vpnThread?.start()
    }

    private fun stopVpn() {
        Log.i(TAG, "Stopping VPN (Kill Strategy)...")
        
        try {
            // Engine errors are swallowed so that the rest of the teardown still runs.
            Engine.stop()
        } catch (e: Exception) {}

        // Cancelled before the process ends, so no further heartbeat is attempted.
        stopHeartbeat()

        isRunning.set(false)

        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping service", e)
        }

        // Force kill the process to ensure cleanup.
        Log.i(TAG, "Killing VPN process to ensure cleanup.")
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    }
    
    private fun startHeartbeat(serverIp: String) {
        // Cancelling any earlier job keeps a single heartbeat loop per service.
        heartbeatJob?.cancel()
        heartbeatJob = serviceScope.launch {
            // Cancellation ends the loop here or during delay, which is a suspension point.
            while (isActive) {
                try {
                    Log.d(TAG, "Sending heartbeat for $serverIp")
                    // A failed request is only logged, and the loop carries on with the next beat.
                    RetrofitClient.api.heartbeat(HeartbeatRequest(sessionId, serverIp))
                } catch (e: Exception) {
                    Log.e(TAG, "Heartbeat failed", e)
                }
                // The first beat is sent at once, then one about every 60 seconds.
                delay(60000) // 1 minute
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
    }

    
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so below that this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "VPN Connection"
            val descriptionText = "VPNear Active Connection"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)
            // Calling this again with the same channel ID does not create a duplicate channel.
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a running VPN is torn down, because stopVpn ends the process.
        if (isRunning.get()) {
            stopVpn()
        }
    }

    /**
     * The action and extra keys below form the intent contract that callers use to start and stop
     * the service.
     */
    companion object {
        private const val TAG = "MyVpnService"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "VPN_CHANNEL"
        
        const val ACTION_CONNECT = "com.example.vpnear.ACTION_CONNECT"
        const val ACTION_DISCONNECT = "com.example.vpnear.ACTION_DISCONNECT"
        
        const val EXTRA_PROXY_IP = "PROXY_IP"
        const val EXTRA_PROXY_PORT = "PROXY_PORT"
        const val EXTRA_PROXY_USER = "PROXY_USER"
        const val EXTRA_PROXY_PASS = "PROXY_PASS"
        /**
         * Used as the scheme of the proxy URL.
         */
        const val EXTRA_PROXY_TYPE = "PROXY_TYPE"
        /**
         * The value "http" selects the browser allow-list. Any other value gives the full tunnel,
         * where EXTRA_SPLIT_APPS lists the apps to exclude.
         */
        const val EXTRA_ROUTING_MODE = "ROUTING_MODE"
        const val EXTRA_SPLIT_APPS = "SPLIT_APPS"
    }
}
