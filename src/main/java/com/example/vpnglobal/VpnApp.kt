/*
 * Draws the app's one Compose screen, switching its content by AppPage. It reads everything from
 * HomeViewModel's state flow and hands each click back to the view model. Connecting is driven by
 * state: once the view model sets pendingGrant, the screen checks VPN consent, asks for it if
 * needed, and then sends AppVpnService an ACTION_CONNECT intent carrying the grant's host, port,
 * method, password and expiry. The result goes back to the view model as tunnelStarted,
 * tunnelStartFailed or connectionPermissionDenied. Disconnect sends ACTION_DISCONNECT before
 * telling the view model, and the two ad callbacks are registered once for each view model.
 */
package com.example.vpnglobal

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.vpnglobal.ads.RewardedAdController
import com.example.vpnglobal.data.AdRevenueEvent
import com.example.vpnglobal.data.ConnectionGrant
import com.example.vpnglobal.data.TunnelStatus
import com.example.vpnglobal.vpn.AppVpnService
import java.util.UUID

/**
 * ARGB literals; the leading FF is full opacity.
 */
val Accent = Color(0xFF3D7BFF)
val Mint = Color(0xFF3DDC97)
val Night = Color(0xFF0B1020)
val Indigo = Color(0xFF1B2240)
val TextPrimary = Color(0xFFF2F4FF)

/**
 * onRewardEarned and onRevenueEarned are not events themselves: each takes a handler that the
 * caller keeps and invokes later, when an ad pays out.
 */
@Composable
fun VpnApp(
    adReady: Boolean,
    onShowAd: () -> Unit,
    onRewardEarned: (() -> Unit) -> Unit,
    onRevenueEarned: ((AdRevenueEvent) -> Unit) -> Unit,
    viewModel: HomeViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    // rememberSaveable keeps the open page across activity recreation; back and the Back button
    // both reset it to HOME.
    var page by rememberSaveable { mutableStateOf(AppPage.HOME) }
    val context = LocalContext.current
    // Keyed on the view model, so the handlers are registered again only if a different view model
    // arrives. Each reward gets a fresh random id along with the test ad unit id.
    LaunchedEffect(viewModel) {
        onRewardEarned { viewModel.onRewardEarned(UUID.randomUUID().toString(), RewardedAdController.TEST_REWARDED_AD_UNIT_ID) }
        onRevenueEarned(viewModel::onRevenuePaid)
    }

    // runCatching turns any exception from startService into tunnelStartFailed, with a fixed text
    // when the exception has no message. Success only means the intent was handed over, not that
    // the tunnel is up.
    fun startTunnel(grant: ConnectionGrant) = runCatching {
        context.startService(
            Intent(context, AppVpnService::class.java).setAction(AppVpnService.ACTION_CONNECT)
                .putExtra(AppVpnService.EXTRA_HOST, grant.host)
                .putExtra(AppVpnService.EXTRA_PORT, grant.port)
                .putExtra(AppVpnService.EXTRA_METHOD, grant.method)
                .putExtra(AppVpnService.EXTRA_PASSWORD, grant.password)
                .putExtra(AppVpnService.EXTRA_EXPIRES_AT, grant.expiresAt)
        )
    }.onSuccess { viewModel.tunnelStarted() }
        .onFailure { viewModel.tunnelStartFailed(it.message ?: "Unable to start the VPN service") }

    // The callback reads the grant from the view model when the result arrives. A cancelled
    // result, or a grant that was cleared meanwhile, counts as a denial.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val grant = viewModel.state.value.pendingGrant
        if (result.resultCode == Activity.RESULT_OK && grant != null) startTunnel(grant) else viewModel.connectionPermissionDenied()
    }
    // This runs again each time pendingGrant changes and does nothing while it is null.
    LaunchedEffect(state.pendingGrant) {
        val grant = state.pendingGrant ?: return@LaunchedEffect
        // VpnService.prepare returns null when consent is already held, so the tunnel starts at
        // once; otherwise the returned consent intent is launched. permission::launch returns
        // Unit, not null, so the elvis branch is reached only through a null from prepare.
        VpnService.prepare(context)?.let(permission::launch) ?: startTunnel(grant)
    }
    // Enabled only off HOME, so back on a sub-page returns HOME, while on HOME the system handles
    // it.
    BackHandler(page != AppPage.HOME) { page = AppPage.HOME }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (page != AppPage.HOME) TextButton(onClick = { page = AppPage.HOME }) { Text("Back") }
            Text(if (page == AppPage.HOME) "VPN Global" else title(page), style = MaterialTheme.typography.headlineSmall)
            when (page) {
                AppPage.HOME -> {
                    if (state.loading) Text("Loading…")
                    Text("Status: ${title(state.tunnelStatus)}")
                    Text("Server: ${state.selectedNode?.let { "${it.name}, ${it.region}" } ?: "none"}")
                    val seconds = state.balanceSeconds
                    // Worked example: 3725 seconds gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725
                    // % 60 = 5, shown as 1:02:05.
                    Text("Time left: %d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60))
                    Text("Down ${state.rxBytes} B (${state.rxBytesPerSecond} B/s) · Up ${state.txBytes} B (${state.txBytesPerSecond} B/s)")
                    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Only a fully disconnected tunnel offers Connect. Every other status shows
                    // Disconnect, disabled while already disconnecting.
                    if (state.tunnelStatus == TunnelStatus.DISCONNECTED) {
                        Button(onClick = { viewModel.requestConnection() }) { Text("Connect") }
                    } else {
                        Button(onClick = {
                            context.startService(Intent(context, AppVpnService::class.java).setAction(AppVpnService.ACTION_DISCONNECT))
                            viewModel.disconnect()
                        }, enabled = state.tunnelStatus != TunnelStatus.DISCONNECTING) { Text("Disconnect") }
                    }
                    OutlinedButton(onClick = { viewModel.refresh() }) { Text("Refresh") }
                    Button(onClick = onShowAd, enabled = adReady) { Text("Watch ad for more time") }
                    // drop(1) leaves the first declared AppPage out of the links; every other page
                    // gets a button titled from its name.
                    AppPage.entries.drop(1).forEach { TextButton(onClick = { page = it }) { Text(title(it)) } }
                }
                AppPage.SERVERS -> {
                    OutlinedButton(onClick = { viewModel.refreshNodeQuality() }) { Text("Test again") }
                    state.nodes.forEach { node ->
                        val mark = if (node.id == state.selectedNode?.id) "● " else ""
                        // An unavailable node wins over one under test; otherwise the latency (or
                        // "no answer") is followed by bars, e.g. 3 bars gives ▮▮▮▯. String.repeat
                        // throws on a negative count, so qualityBars must stay within 0..4.
                        val quality = when {
                            !node.available -> "unavailable"
                            node.testing -> "testing…"
                            else -> "${node.latencyMs?.let { "$it ms" } ?: "no answer"} " + "▮".repeat(node.qualityBars) + "▯".repeat(4 - node.qualityBars)
                        }
                        // The selection mark compares ids, so a refreshed node object for the same
                        // server still shows as selected.
                        Column(Modifier.fillMaxWidth().clickable { viewModel.select(node) }.padding(vertical = 4.dp)) {
                            Text("$mark${node.name} · ${node.region} · ${node.countryCode}")
                            Text("Load ${node.loadPercent}% · $quality", color = Mint)
                        }
                    }
                }
                AppPage.FEEDBACK -> {
                    // These fields survive recreation while Feedback is shown, but leave with this
                    // branch, so reopening the page starts again from General and empty fields.
                    var type by rememberSaveable { mutableStateOf("General") }
                    var email by rememberSaveable { mutableStateOf("") }
                    var detail by rememberSaveable { mutableStateOf("") }
                    OutlinedTextField(type, { type = it }, label = { Text("Type") })
                    OutlinedTextField(email, { email = it }, label = { Text("E-mail") })
                    OutlinedTextField(detail, { detail = it }, label = { Text("Detail") }, minLines = 3)
                    Button(onClick = { viewModel.submitFeedback(type, email, detail) }, enabled = !state.feedbackSubmitting) { Text("Send") }
                    if (state.feedbackSubmitting) Text("Sending…")
                    if (state.feedbackSent) {
                        Text("Thank you, your feedback was sent.", color = Mint)
                        // OK clears only the detail text; type and e-mail stay for the next
                        // message.
                        TextButton(onClick = { detail = ""; viewModel.clearFeedbackResult() }) { Text("OK") }
                    }
                    // The error is repeated here because HOME's error line is not composed on this
                    // page.
                    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
                else -> Text(pageText(page))
            }
        }
    }
}

/**
 * Works for any enum: DISCONNECTED becomes "Disconnected" and SERVERS becomes "Servers".
 */
private fun title(value: Enum<*>) = value.name.lowercase().replaceFirstChar(Char::uppercase)

/**
 * The else branch is the text for every page not listed; the tests reach it through Privacy.
 */
private fun pageText(page: AppPage) = when (page) {
    AppPage.HELP -> "Pick a server on the Servers page and tap Connect. Android asks once for permission to set up a VPN. " +
        "Connected time comes from your balance; watch an ad to add more. Tap Refresh if the list or balance looks old."
    AppPage.ABOUT -> "VPN Global 0.1.3 carries your traffic through an encrypted Shadowsocks tunnel to the server you pick, " +
        "and shows the time left and the traffic of each session."
    AppPage.TERMS -> "Use the service lawfully and do not abuse the servers. Time is granted from your balance in chunks " +
        "and unused time returns to it when you disconnect. The service is provided as is."
    else -> "We keep an install id, your balance, session times and traffic totals to run the service, and the ad revenue " +
        "and install attribution reports. Feedback is stored with the e-mail you give. Browsing content is not logged."
}
