/*
 * Checks the rules behind the app's numbers and messages, one rule per test. Covered are
 * HomeViewModel helpers (quality bars, grant time left, probing), the local revenue, attribution
 * and install-id stores, ApiClient errors, and how the view model reacts to refused heartbeats,
 * grant expiry and runtime states. The last test drives AppVpnService directly through its
 * intents. Tests that need a view model call launch first, while store tests build the store on
 * the application alone.
 */
package com.example.vpnglobal

import android.content.Intent
import android.provider.Settings
import com.example.vpnglobal.data.AdRevenueEvent
import com.example.vpnglobal.data.ApiClient
import com.example.vpnglobal.data.AttributionStore
import com.example.vpnglobal.data.PendingRevenueStore
import com.example.vpnglobal.data.SessionStore
import com.example.vpnglobal.data.TunnelStatus
import com.example.vpnglobal.data.VpnNode
import com.example.vpnglobal.vpn.AppVpnService
import com.example.vpnglobal.vpn.TunnelRuntime
import com.example.vpnglobal.vpn.TunnelRuntimeState
import hev.htproxy.TProxyService
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RulesTest : AppTest() {
    @Test
    fun qualityBarsFollowLatencyBandsLessLoadFlooredAtZero() {
        launch()
        // Each sample sits at a latency boundary with zero load: 99, 199, 349 and 599 ms give 4
        // down to 1 bar, and 600 ms gives 0.
        assertEquals(listOf(4, 3, 2, 1, 0), listOf(99L, 199L, 349L, 599L, 600L).map { viewModel.qualityBars(it, 0) })
        // At 150 ms (3 bars), a load of 59 costs nothing, 60 costs one bar and 80 costs two.
        assertEquals(listOf(3, 2, 1), listOf(59, 60, 80).map { viewModel.qualityBars(150, it) })
        // At 500 ms (1 bar), a load of 80 would take it below zero, and the result is floored at
        // 0; no latency at all also gives 0.
        assertEquals(listOf(0, 0), listOf(viewModel.qualityBars(500, 80), viewModel.qualityBars(null, 0)))
    }

    @Test
    fun grantTimeLeftReadsServerInstantsAndFallsBackTo1800() {
        launch()
        // This builds the server's style of instant: no Z, seven fractional digits and a +00:00
        // offset. Truncation and elapsed time allow 118 to 120 seconds.
        val inTwoMinutes = Instant.now().plusSeconds(120).truncatedTo(ChronoUnit.SECONDS).toString().removeSuffix("Z")
        assertTrue(viewModel.grantRemainingSeconds("$inTwoMinutes.1234567+00:00") in 118..120)
        // An instant in the past gives 0, not a negative value, and unparseable text falls back to
        // 1_800 seconds.
        assertEquals(0L, viewModel.grantRemainingSeconds("2020-01-01T00:00:00Z"))
        assertEquals(1_800L, viewModel.grantRemainingSeconds("tomorrow"))
    }

    @Test
    fun probeSkipsUnavailableNodesAndBadPorts() {
        launch()
        val node = VpnNode("n", "Node", "Europe", "DE", 0, true, "127.0.0.1", 18388)
        assertNotNull(viewModel.probeNode(node))
        assertNull(viewModel.probeNode(node.copy(available = false)))
        // 70_000 is above the highest TCP port, 65535, so no probe is made.
        assertNull(viewModel.probeNode(node.copy(probePort = 70_000)))
    }

    @Test
    fun pendingRevenueKeepsOneOfEachIdTheNewest500AndDropsUnreadableData() {
        val store = PendingRevenueStore(app)
        fun event(id: String) = AdRevenueEvent(id, "unit", 1, "USD", "estimated", "2026-12-16T10:00:00Z")
        store.add(event("first"))
        store.add(event("first"))
        assertEquals(1, store.all().size)
        // 500 more ids push out "first": only the newest 500 are kept, in the order they were
        // added.
        repeat(500) { store.add(event("e$it")) }
        assertEquals((0 until 500).map { "e$it" }, store.all().map { it.eventId })
        // An event with a numeric id and missing fields cannot be read, so all() returns an empty
        // list rather than throwing.
        app.getSharedPreferences("pending_ad_revenue", 0).edit().putString("events", "[{\"eventId\":1}]").commit()
        assertEquals(emptyList<AdRevenueEvent>(), store.all())
    }

    @Test
    fun attributionTakesFallbackKeysDefaultsToOrganicAndCapsWhatItKeeps() {
        val store = AttributionStore(app)
        // The blank media_source is ignored in favour of pid, c becomes the campaign name, and the
        // 150 long extra keys test the caps.
        store.save(mapOf("media_source" to " ", "pid" to "partner", "c" to "winter") + (1..150).associate { "k$it" to "x".repeat(600) })
        val payload = store.pending()!!
        assertEquals(listOf("partner", "winter", null), listOf(payload.mediaSource, payload.campaignName, payload.adId))
        // Raw data is cut to 100 entries, each value to 500 characters.
        assertEquals(100, payload.raw.size)
        assertEquals(500, payload.raw.getValue("k1").length)
        // An Organic status with no source is stored lowercased as organic.
        store.save(mapOf("af_status" to "Organic"))
        assertEquals("organic", store.pending()!!.mediaSource)
    }

    @Test
    fun installIdIsHashedPerPackageOrAFallbackKeptOnce() {
        val hashed = SessionStore(app).installId()
        assertTrue(hashed.matches(Regex("[0-9a-f]{64}")))
        // An empty ANDROID_ID forces the fallback id, which is stored, so a new SessionStore
        // returns the same value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
        val fallback = SessionStore(app).installId()
        assertNotEquals(hashed, fallback)
        assertEquals(fallback, SessionStore(app).installId())
    }

    @Test
    fun apiClientThrowsTheStatusAndBodyOfAnError() {
        val error = assertThrows(IllegalStateException::class.java) { ApiClient().wallet("unknown") }
        // A 401 turns into an exception carrying both the status and the raw body.
        assertEquals("API 401: {\"error\":\"unknown token\"}", error.message)
    }

    @Test
    fun refusedHeartbeatStopsTheTunnel() {
        launch()
        connect()
        val grant = viewModel.activeGrant!!
        // Closing the grant behind the app's back makes the next heartbeat fail. The grant is
        // still active after 14 ticks and gone after the 15th.
        ApiClient().disconnect(SessionStore(app).session()!!.accessToken, grant.grantId, 0, 0)
        tick(14)
        assertEquals(grant, viewModel.activeGrant)
        tick(1)
        waitUntil { viewModel.activeGrant == null && !viewModel.closingGrant }
        assertEquals(AppVpnService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
        // The server refuses to close the closed grant; the app still ends up disconnected.
        assertEquals(TunnelStatus.DISCONNECTED, state.tunnelStatus)
    }

    @Test
    fun grantExpiryStopsTheTunnelAndClosesTheGrant() {
        // This 2-second grant length is set back to 900 in finally, even if launch or
        // requestTunnel throws.
        backend.grantSeconds = 2
        try {
            launch()
            requestTunnel()
        } finally {
            backend.grantSeconds = 900
        }
        assertEquals(AppVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)
        // tick runs inside the condition, so the clock keeps moving until the expiry check clears
        // the grant.
        waitUntil { tick(1); viewModel.activeGrant == null }
        assertEquals(AppVpnService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
        waitUntil { state.tunnelStatus == TunnelStatus.DISCONNECTED }
        // 3_600 - 2 = 3_598: only the 2 granted seconds are charged.
        assertEquals(3_598L, state.balanceSeconds)
    }

    @Test
    fun runtimeStatesMapToDisconnectingWhileAGrantClosesAndAnErrorClosesIt() = runBlocking {
        launch()
        connect()
        val collector = RuntimeCollector(viewModel)
        // While a grant is closing, the idle runtime state maps to DISCONNECTING, yet "connected"
        // still maps to CONNECTED.
        viewModel.closingGrant = true
        collector.emit(TunnelRuntimeState())
        assertEquals(TunnelStatus.DISCONNECTING, state.tunnelStatus)
        collector.emit(TunnelRuntimeState("connected"))
        assertEquals(TunnelStatus.CONNECTED, state.tunnelStatus)
        viewModel.closingGrant = false
        // With no close under way, an error ends the session: DISCONNECTED, its text shown and the
        // grant dropped.
        collector.emit(TunnelRuntimeState("error", "tunnel dropped"))
        assertEquals(TunnelStatus.DISCONNECTED to "tunnel dropped", state.tunnelStatus to state.error)
        assertNull(viewModel.activeGrant)
    }

    @Test
    fun serviceFailsWithoutAPortStopsAtAnExpiryInThePastAndADisconnectEndsAConnectUnderWay() {
        // Without EXTRA_PORT the connect fails a require check, and Kotlin's default message for
        // that is "Failed requirement."
        val connect = Intent(app, AppVpnService::class.java).setAction(AppVpnService.ACTION_CONNECT)
            .putExtra(AppVpnService.EXTRA_HOST, "127.0.0.1")
            .putExtra(AppVpnService.EXTRA_METHOD, "chacha20-ietf-poly1305")
            .putExtra(AppVpnService.EXTRA_PASSWORD, "node-secret-1")
            .putExtra(AppVpnService.EXTRA_EXPIRES_AT, "2020-01-01T00:00:00+00:00")
        val service = Robolectric.buildService(AppVpnService::class.java).create()
        service.get().onStartCommand(connect, 0, 1)
        waitUntil { TunnelRuntime.state.value.status == "error" }
        assertEquals("Failed requirement.", TunnelRuntime.state.value.error)
        TunnelRuntime.state.value = TunnelRuntimeState()
        // With a port but an expiry in the past, the service stops at once. The sleep then checks
        // that no late update overwrites the idle state.
        service.get().onStartCommand(Intent(connect).putExtra(AppVpnService.EXTRA_PORT, 18388), 0, 2)
        waitUntil { TunnelRuntime.state.value.status == "disconnected" && !TProxyService.TProxyIsRunning() }
        Thread.sleep(500)
        assertEquals(TunnelRuntimeState(), TunnelRuntime.state.value)
        // A connect with a future expiry, cancelled at once, must leave no running tunnel and no
        // libsslocal.so child process after two seconds.
        service.get().onStartCommand(Intent(connect).putExtra(AppVpnService.EXTRA_PORT, 18388).putExtra(AppVpnService.EXTRA_EXPIRES_AT, "2099-01-01T00:00:00Z"), 0, 3)
        service.get().onStartCommand(Intent(app, AppVpnService::class.java).setAction(AppVpnService.ACTION_DISCONNECT), 0, 4)
        Thread.sleep(2_000)
        assertEquals(TunnelRuntimeState() to false, TunnelRuntime.state.value to TProxyService.TProxyIsRunning())
        assertTrue(ProcessHandle.current().children().noneMatch { it.info().command().orElse("").endsWith("libsslocal.so") })
        service.destroy()
    }
}
