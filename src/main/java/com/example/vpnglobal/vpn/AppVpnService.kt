/*
 * Runs a foreground VPN that carries device traffic through a local Shadowsocks client. A connect
 * intent launches the sslocal process, waits until its local SOCKS port accepts and an HTTP
 * request through it succeeds, then establishes a TUN interface and hands its descriptor to the
 * TProxyService forwarder configured by tun.yml. Progress and failures are published through
 * TunnelRuntime.state as connecting, connected or error. Teardown goes through stopTunnel, which
 * bumps a generation counter under the object lock; connect steps run through ifCurrent, so a
 * worker whose session was stopped or replaced fails instead of touching newer resources. A
 * scheduled task stops the tunnel when the session's expiry time arrives.
 */
package com.example.vpnglobal.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.example.vpnglobal.MainActivity
import hev.htproxy.TProxyService
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class AppVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * The sslocal child process, or null when none runs; waitForLocalProxy reads it to notice a
     * stop.
     */
    private var shadowsocks: Process? = null
    /**
     * Two threads let the connect worker keep polling while the forwarder call runs on the other;
     * expiry tasks use the same pool.
     */
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(2)
    /**
     * Cancelled on every stop, so an old session's expiry cannot end a newer one.
     */
    private var expiryTask: ScheduledFuture<*>? = null
    /** Counts stops, under the lock; a connect whose count is no longer current was stopped or replaced. */
    private var generation = 0

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect(intent)
            ACTION_DISCONNECT -> stopTunnel()
        }
        // The system will not recreate the service with a null intent, which connect could not use
        // anyway.
        return START_NOT_STICKY
    }

    private fun connect(intent: Intent) {
        // Ends any previous session but keeps foreground, since startForeground follows; its
        // increment makes older workers stale, and started then reads the new value.
        stopTunnel(removeForeground = false)
        val started = generation
        TunnelRuntime.state.value = TunnelRuntimeState("connecting")
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, notification("Connecting…"))
        executor.execute {
            try {
                val host = requireNotNull(intent.getStringExtra(EXTRA_HOST))
                val port = intent.getIntExtra(EXTRA_PORT, 0)
                // A missing port reads as 0 and fails here; every failure in this block lands in
                // the catch below.
                require(port in 1..65535)
                val method = requireNotNull(intent.getStringExtra(EXTRA_METHOD))
                val password = requireNotNull(intent.getStringExtra(EXTRA_PASSWORD))
                // Parsed before launching anything, so a bad expiry fails with nothing to release.
                val expiresAt = parseServerInstant(requireNotNull(intent.getStringExtra(EXTRA_EXPIRES_AT)))

                // Launching under the lock ties the process to this generation: a stop before this
                // line prevents the launch, a stop after it destroys the process.
                ifCurrent(started) { startShadowsocks(host, port, method, password) }
                // These run outside the lock, so a stop can interleave; waitForLocalProxy then
                // finds shadowsocks null and fails.
                waitForLocalProxy(); verifyProxyTraffic()
                // Stored under the lock before the forwarder starts, so a stop or a failure below still
                // closes the interface in stopTunnel.
                val descriptor = ifCurrent(started) {
                    Builder()
                        .setSession("VPN Global")
                        .setMtu(1500)
                        .addAddress("198.18.0.1", 30)
                        .addRoute("0.0.0.0", 0)
                        .addDnsServer("1.1.1.1")
                        .addDisallowedApplication(packageName)
                        .establish()?.also { tunnel = it } ?: error("Unable to establish VPN interface")
                }
                val configuration = writeTunConfig()
                // The descriptor stays owned by tunnel, which stopTunnel closes; ifCurrent skips
                // the start if a stop came first.
                executor.execute { ifCurrent(started) { TProxyService.TProxyStartService(configuration.absolutePath, descriptor.fd) } }
                // Polls up to 30 times with 100 ms sleeps, about 3 s; once running, the remaining
                // iterations do not sleep.
                repeat(30) {
                    if (!TProxyService.TProxyIsRunning()) Thread.sleep(100)
                }
                if (!TProxyService.TProxyIsRunning()) error("TUN packet forwarder did not start")

                ifCurrent(started) {
                    getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification("Connected"))
                    TunnelRuntime.state.value = TunnelRuntimeState("connected")
                    // Clamped at zero, so an expiry already past stops at once; one 90 s ahead
                    // gives a 90000 ms delay.
                    val delay = maxOf(0L, expiresAt.toEpochMilli() - System.currentTimeMillis())
                    expiryTask = executor.schedule({ stopTunnel() }, delay, TimeUnit.MILLISECONDS)
                }
            } catch (error: Throwable) {
                // The last 500 characters of the sslocal log are added to the error text, or
                // nothing if the log cannot be read.
                val details = runCatching {
                    File(filesDir, "sslocal.log").readText().takeLast(500)
                }.getOrDefault("")
                synchronized(this) {
                    // A connect that was stopped or replaced meanwhile leaves the state and the newer
                    // session alone; what it started is released by that stop.
                    if (started != generation) return@execute
                    TunnelRuntime.state.value = TunnelRuntimeState(
                        "error",
                        listOfNotNull(error.message, details.takeIf { it.isNotBlank() }).joinToString(" · ")
                    )
                    // Keeps the error state, since stopTunnel resets only non-error states, and
                    // removes foreground and stops the service.
                    stopTunnel()
                }
            }
        }
    }

    private fun startShadowsocks(host: String, port: Int, method: String, password: String) {
        val configuration = File(filesDir, "shadowsocks-client.json")
        configuration.writeText(
            JSONObject()
                .put("server", host)
                .put("server_port", port)
                .put("password", password)
                .put("method", method)
                .put("local_address", "127.0.0.1")
                .put("local_port", LOCAL_SOCKS_PORT)
                .put("mode", "tcp_and_udp")
                .put("timeout", 300)
                .toString()
        )
        val executable = File(applicationInfo.nativeLibraryDir, "libsslocal.so")
        shadowsocks = ProcessBuilder(executable.absolutePath, "-c", configuration.absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(File(filesDir, "sslocal.log"))
            .start()
    }

    /**
     * Up to 50 tries of a 150 ms connect plus a 100 ms sleep, about 12.5 s at most; fails early if
     * the process exits or a stop cleared it.
     */
    private fun waitForLocalProxy() {
        repeat(50) {
            val process = shadowsocks ?: error("Shadowsocks core stopped")
            if (!process.isAlive) error("Shadowsocks core stopped")
            val connected = runCatching {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", LOCAL_SOCKS_PORT), 150) }
            }.isSuccess
            if (connected) return
            Thread.sleep(100)
        }
        error("Shadowsocks local proxy did not start")
    }

    /**
     * End-to-end check: an HTTP request through the SOCKS proxy must get a 2xx or 3xx status line.
     * The address is the vpnglobal.trafficCheck setting (a system property, host:port).
     */
    private fun verifyProxyTraffic() {
        val (checkHost, checkPort) = System.getProperty("vpnglobal.trafficCheck", "1.1.1.1:80").split(':')
        Socket(
            Proxy(
                Proxy.Type.SOCKS,
                InetSocketAddress("127.0.0.1", LOCAL_SOCKS_PORT)
            )
        ).use { socket ->
            socket.connect(InetSocketAddress(checkHost, checkPort.toInt()), 5_000)
            // Bounds the wait for the status line to 5 s, like the connect above.
            socket.soTimeout = 5_000
            socket.getOutputStream()
                .write(
                    (
                        "GET /cdn-cgi/trace HTTP/1.1\r\n" +
                            "Host: $checkHost\r\n" +
                            "Connection: close\r\n\r\n"
                        )
                        .toByteArray()
                )
            // Only the first line is read; a connection closed before any line gives an empty
            // string, which fails the check.
            val status = socket.getInputStream().bufferedReader().readLine().orEmpty()
            // "HTTP/1.1 200 OK" or "HTTP/1.1 301 ..." passes; "HTTP/1.1 403 Forbidden" fails.
            if (!Regex("^HTTP/\\d(?:\\.\\d)? [23]\\d{2}").containsMatchIn(status)) {
                error("Shadowsocks proxy test failed: $status")
            }
        }
    }

    /**
     * A trailing +00:00 or -00:00 becomes Z, and a fraction such as .123456 before Z is cut to
     * .123 before Instant.parse.
     */
    private fun parseServerInstant(value: String) =
        Instant.parse(
            value
                .replace(Regex("([+-]00:00)$"), "Z")
                .replace(Regex("\\.(\\d{3})\\d*(?=Z$)"), ".$1")
        )

    /**
     * MTU and address match the Builder, and the socks5 section points the forwarder at the same
     * local port as sslocal.
     */
    private fun writeTunConfig(): File {
        val file = File(filesDir, "tun.yml")
        file.writeText(
            """
            tunnel:
              mtu: 1500
              ipv4: 198.18.0.1
            socks5:
              port: $LOCAL_SOCKS_PORT
              address: 127.0.0.1
              udp: udp
            misc:
              task-stack-size: 24576
              tcp-buffer-size: 16384
              log-level: warn
            """.trimIndent()
        )
        return file
    }

    /**
     * Shares the lock with ifCurrent and connect's catch block, so generation changes never
     * interleave with the guarded steps.
     */
    @Synchronized
    private fun stopTunnel(removeForeground: Boolean = true) {
        // Incremented first, so a running connect is stale before its resources are released.
        generation++
        expiryTask?.cancel(false)
        expiryTask = null
        // Each release is wrapped so one failure does not skip the rest.
        runCatching { TProxyService.TProxyStopService() }
        runCatching { tunnel?.close() }
        tunnel = null
        shadowsocks?.destroy(); shadowsocks = null
        // An error state stays visible; other states reset to the default.
        if (TunnelRuntime.state.value.status != "error") TunnelRuntime.state.value = TunnelRuntimeState()
        if (removeForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Runs [block] under the lock while the connect that read [started] is current; else it fails. */
    private fun <T> ifCurrent(started: Int, block: () -> T): T = synchronized(this) {
        // A failed check throws IllegalStateException; connect's catch then finds the generation
        // changed and exits quietly.
        check(started == generation) { "Connection stopped" }
        block()
    }

    /**
     * Revoking from system settings takes the same path as a disconnect, including removing
     * foreground.
     */
    override fun onRevoke() = stopTunnel()

    override fun onDestroy() {
        // shutdownNow interrupts a sleeping worker; its catch finds the generation already bumped
        // and returns.
        stopTunnel(removeForeground = false)
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("VPN Global")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()

    private fun createNotificationChannel() {
        // Channels exist only from API 26; earlier versions use no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN connection", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    companion object {
        /**
         * Only these two actions do anything in onStartCommand.
         */
        const val ACTION_CONNECT = "com.aegis.tunnel.CONNECT"
        const val ACTION_DISCONNECT = "com.aegis.tunnel.DISCONNECT"
        const val EXTRA_HOST = "host"
        const val EXTRA_PORT = "port"
        const val EXTRA_METHOD = "method"
        const val EXTRA_PASSWORD = "password"
        const val EXTRA_EXPIRES_AT = "expiresAt"
        /**
         * Must match the port in the sslocal JSON, tun.yml and the traffic check, which all read
         * this constant.
         */
        private const val LOCAL_SOCKS_PORT = 10808

        private const val CHANNEL_ID = "vpn_connection"
        private const val NOTIFICATION_ID = 1001
    }
}
