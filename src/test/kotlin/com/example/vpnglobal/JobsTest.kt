package com.example.vpnglobal

import android.app.Activity
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.vpnglobal.data.AdRevenueEvent
import com.example.vpnglobal.data.AttributionStore
import com.example.vpnglobal.data.PendingRevenueStore
import com.example.vpnglobal.data.Session
import com.example.vpnglobal.data.SessionStore
import com.example.vpnglobal.data.TunnelStatus
import hev.htproxy.TProxyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class JobsTest : AppTest() {
    @Test
    fun startShowsHomeWithTheRewardedAdReady() {
        launch()
        compose.onNodeWithText("Status: Disconnected").assertIsDisplayed()
        compose.onNodeWithText("Watch ad for more time").assertIsEnabled()
    }

    @Test
    fun refreshRegistersTheDeviceAndLoadsNodesAndWallet() {
        launch()
        assertNotNull(SessionStore(app).session())
        assertEquals(listOf("de-fra-1", "sg-sin-1", "us-nyc-1"), state.nodes.map { it.id })
        // The starting wallet of 3_600 seconds is shown as 1:00:00.
        compose.onNodeWithText("Time left: 1:00:00").assertIsDisplayed()
    }

    @Test
    fun refreshFailureShowsTheError() {
        // Each test's Hosts.start points the settings back at the stand-ins.
        System.setProperty("vpnglobal.apiBaseUrl", "http://127.0.0.1:9/")
        launch()
        compose.onNodeWithText("Connection refused", substring = true).assertIsDisplayed()
    }

    @Test
    fun serversAreProbedAndOneIsPicked() {
        launch()
        // The destructuring relies on the id order checked in the test above.
        val (frankfurt, singapore, newYork) = state.nodes
        assertNotNull(frankfurt.latencyMs)
        assertEquals(4, frankfurt.qualityBars)
        assertEquals(2, singapore.qualityBars)
        // New York is unavailable and is never probed, so it has no latency and its row reads
        // unavailable.
        assertNull(newYork.latencyMs)
        compose.onNodeWithText("Servers").performClick()
        compose.onNodeWithText("Load 20% · unavailable").assertIsDisplayed()
        compose.onNodeWithText("Singapore 1 · Asia · SG").performClick()
        assertEquals("sg-sin-1", state.selectedNode?.id)
    }

    @Test
    @Config(shadows = [CountingTrafficStats::class])
    fun connectReachesConnectedAndTheCountersTick() {
        // The shadowed counters read 10_000 received bytes before connecting. The session starts
        // from that baseline, so after the jump to 14_000 the shown total is 14_000 - 10_000 =
        // 4_000, and tx is 1_000 - 0. One second later the rate is 4_000 B/s, then 0 once nothing
        // changes.
        CountingTrafficStats.rx = 10_000
        launch()
        connect()
        assertTrue(TProxyService.TProxyIsRunning())
        // single() also checks that exactly one notification is posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Connected", shadowOf(notification).contentText)
        CountingTrafficStats.rx = 14_000
        CountingTrafficStats.tx = 1_000
        tick(1)
        assertEquals(listOf(4_000L, 1_000L, 4_000L), listOf(state.rxBytes, state.txBytes, state.rxBytesPerSecond))
        tick(1)
        assertEquals(0L, state.rxBytesPerSecond)
        compose.onNodeWithText("Status: Connected").assertIsDisplayed()
    }

    @Test
    fun disconnectStopsTheTunnelAndClosesTheGrantOnce() {
        launch()
        connect()
        compose.onNodeWithText("Disconnect").performClick()
        // A second disconnect call right after the click must not close the grant again; the
        // balance then shows only the few seconds used.
        viewModel.disconnect()
        runServiceIntents()
        waitUntil { state.tunnelStatus == TunnelStatus.DISCONNECTED }
        assertFalse(TProxyService.TProxyIsRunning())
        assertNull(state.error)
        assertTrue(state.balanceSeconds in 3_595..3_600)
    }

    @Test
    fun tunnelFailureShowsTheErrorAndClosesTheGrant() {
        // Nothing listens at this traffic-check address, so the service fails the connect and the
        // app must close the grant itself.
        System.setProperty("vpnglobal.trafficCheck", "127.0.0.1:9")
        launch()
        requestTunnel()
        runServiceIntents()
        waitUntil { state.error != null && viewModel.activeGrant == null && !viewModel.closingGrant }
        assertEquals(TunnelStatus.DISCONNECTED, state.tunnelStatus)
        assertTrue(state.balanceSeconds in 3_595..3_600)
    }

    @Test
    fun deniedPermissionShowsTheErrorAndClosesTheGrant() {
        launch()
        // Without requestTunnel's setPrepareResult(null), prepare hands back a consent intent,
        // which the app starts for a result.
        compose.onNodeWithText("Connect").performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Delivering RESULT_CANCELED drives the launcher callback into connectionPermissionDenied.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitUntil { viewModel.activeGrant == null && !viewModel.closingGrant }
        compose.onNodeWithText("VPN permission denied").assertIsDisplayed()
        assertTrue(state.balanceSeconds in 3_595..3_600)
    }

    @Test
    fun rewardedAdRaisesTheBalance() {
        launch()
        compose.onNodeWithText("Watch ad for more time").performClick()
        // 4_200 is 600 seconds above the 3_600 shown at start, displayed as 1:10:00.
        waitUntil { state.balanceSeconds == 4_200L }
        compose.onNodeWithText("Time left: 1:10:00").assertIsDisplayed()
    }

    @Test
    fun revenueThatFailsStaysForTheNextRefresh() {
        launch()
        // An unknown token makes the revenue upload fail, so the event has to stay queued.
        SessionStore(app).save(Session("device", "revoked"))
        val event = AdRevenueEvent("impression-1", "unit", 1_500, "USD", "estimated", "2026-12-16T10:00:00Z")
        viewModel.onRevenuePaid(event)
        tick(13)
        assertEquals(listOf(event), PendingRevenueStore(app).all())
        // Once a refresh has run, the queued event is sent and the backend keeps its 1_500 micros
        // under the event id.
        viewModel.refresh()
        waitUntil { PendingRevenueStore(app).all().isEmpty() }
        assertEquals(1_500L, backend.revenue.getValue("impression-1").getLong("valueMicros"))
    }

    @Test
    fun attributionIsUploadedAfterRefreshAndMarked() {
        launch()
        waitUntil { AttributionStore(app).pending() == null }
        // The upload is matched by install id; single fails if none or several match. With no
        // source recorded, it goes up as organic.
        val sent = backend.attribution.single { it.getJSONObject("raw").getString("customer_user_id") == SessionStore(app).installId() }
        assertEquals("organic", sent.getString("mediaSource"))
    }

    @Test
    fun feedbackIsSentConfirmedThenCleared() {
        launch()
        compose.onNodeWithText("Feedback").performClick()
        compose.onNodeWithText("E-mail").performTextInput("user@example.com")
        // The padded detail is trimmed and prefixed with the type in brackets, giving "[General]
        // Slow at night".
        compose.onNodeWithText("Detail").performTextInput("  Slow at night ")
        compose.onNodeWithText("Send").performClick()
        waitUntil { state.feedbackSent }
        assertEquals("[General] Slow at night", backend.feedback.last().getString("content"))
        assertEquals("user@example.com", backend.feedback.last().getString("contact"))
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Thank you, your feedback was sent.").assertDoesNotExist()
        compose.onNodeWithText("Slow at night", substring = true).assertDoesNotExist()
    }

    @Test
    fun textPagesOpenAndBackReturnsHome() {
        launch()
        // Each page name is paired with a fragment of its text; Privacy checks pageText's else
        // branch.
        listOf("Help" to "Pick a server", "About" to "Shadowsocks", "Terms" to "lawfully", "Privacy" to "install id").forEach { (page, text) ->
            compose.onNodeWithText(page).performClick()
            compose.onNodeWithText(text, substring = true).assertIsDisplayed()
            // The dispatcher's back reaches the BackHandler, which returns to HOME before the next
            // page is opened.
            activity.onBackPressedDispatcher.onBackPressed()
            compose.onNodeWithText("Status: Disconnected").assertIsDisplayed()
        }
    }
}
