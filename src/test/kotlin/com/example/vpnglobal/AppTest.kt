package com.example.vpnglobal

import android.app.Application
import android.net.TrafficStats
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.vpnglobal.data.TunnelStatus
import com.example.vpnglobal.vpn.AppVpnService
import com.example.vpnglobal.vpn.TunnelRuntime
import com.example.vpnglobal.vpn.TunnelRuntimeState
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import stubs.BackendStub
import stubs.Hosts

/** The app as it joins itself in Robolectric, against the backend stand-in and the node. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var backend: BackendStub
    lateinit var activity: MainActivity
    lateinit var viewModel: HomeViewModel
    private var service: ServiceController<AppVpnService>? = null
    private var screen: ActivityController<MainActivity>? = null
    val state get() = viewModel.state.value

    @Before
    fun startHosts() {
        backend = Hosts.start(app)
        // One Application a process on a device; Robolectric makes one a test, so the cached factory goes.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // A new device for each test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())
        TunnelRuntime.state.value = TunnelRuntimeState()
    }

    @After
    fun stopApp() {
        service?.destroy()
        screen?.pause()?.stop()?.destroy()
        // Work left queued for Compose's main dispatcher would be dropped with the looper and stall the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun launch() {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = screen!!.get()
        viewModel = ViewModelProvider(activity)[HomeViewModel::class.java]
        waitUntil { !state.loading && state.nodes.none { it.testing } }
    }

    /** Plays the system: hands each intent sent to AppVpnService to one running service. */
    fun runServiceIntents() {
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val running = service ?: Robolectric.buildService(AppVpnService::class.java).create().also { service = it }
            running.get().onStartCommand(intent, 0, 1)
        }
    }

    /** Connect on HOME with the VPN permission already given, until the app starts AppVpnService. */
    fun requestTunnel() {
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithText("Connect").performClick()
        waitUntil { shadowOf(app).peekNextStartedService() != null }
    }

    fun connect() {
        requestTunnel()
        runServiceIntents()
        waitUntil { state.tunnelStatus == TunnelStatus.CONNECTED }
    }

    fun waitUntil(condition: () -> Boolean) = Hosts.waitUntil { compose.waitForIdle(); condition() }

    /** Seconds on the app's clock; the backend's calls get real time to answer. */
    fun tick(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The device's per-app traffic counters, set by the tests. */
@Implements(TrafficStats::class)
class CountingTrafficStats {
    companion object {
        var rx = 0L
        var tx = 0L

        @JvmStatic @Implementation
        fun getUidRxBytes(uid: Int) = rx

        @JvmStatic @Implementation
        fun getUidTxBytes(uid: Int) = tx
    }
}
