/*
 * Runs the home screen: it keeps one HomeUiState flow for the UI and fills it from the API on
 * refresh. It also drives the reward, feedback and connection flows. A connection goes from
 * requestConnection to a server grant, which is exposed as pendingGrant. It then continues through
 * tunnelStarted or a failure callback and ends in closeActiveGrant, which reports the grant closed
 * and stores the returned balance. While a grant is active, a one-second loop started in init
 * updates remaining time and traffic and sends periodic heartbeats. Ad revenue and attribution
 * wait in local stores and are uploaded after each successful refresh, and revenue also on
 * arrival.
 */
package com.example.vpnglobal

import android.app.Application
import android.content.Intent
import android.net.TrafficStats
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.vpnglobal.data.AdRevenueEvent
import com.example.vpnglobal.data.ApiClient
import com.example.vpnglobal.data.AttributionStore
import com.example.vpnglobal.data.ConnectionGrant
import com.example.vpnglobal.data.PendingRevenueStore
import com.example.vpnglobal.data.SessionStore
import com.example.vpnglobal.data.TunnelStatus
import com.example.vpnglobal.data.VpnNode
import com.example.vpnglobal.vpn.AppVpnService
import com.example.vpnglobal.vpn.TunnelRuntime
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = ApiClient()
    internal val store = SessionStore(application)
    private val pendingRevenue = PendingRevenueStore(application)
    private val attributionStore = AttributionStore(application)
    /**
     * Held for a whole flushPendingRevenue pass so two passes never walk the same pending events
     * at once.
     */
    private val revenueUploadMutex = Mutex()
    internal val mutableState = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = mutableState.asStateFlow()

    /**
     * Set only when GrantCall succeeds and cleared at the start of closeActiveGrant; the ticker
     * and heartbeat do nothing without it.
     */
    internal var activeGrant: ConnectionGrant? = null
    /**
     * True from the start of closeActiveGrant until its server call finishes; it blocks a second
     * close and any new requestConnection meanwhile.
     */
    internal var closingGrant = false
    /**
     * Totals for this app's uid taken when a grant arrives, so the shown byte counts start at zero
     * for each connection.
     */
    private var trafficBaseRx = 0L
    private var trafficBaseTx = 0L
    /**
     * Totals from the previous tick; the difference gives bytes per second because ticks are about
     * one second apart.
     */
    private var previousRx = 0L
    private var previousTx = 0L
    /**
     * Counts connected ticks since the last heartbeat and is reset with each new grant.
     */
    private var heartbeatTicks = 0

    init {
        refresh()
        viewModelScope.launch {
            // Feeds tunnel runtime state changes into this model for its whole lifetime.
            TunnelRuntime.state.collect(RuntimeCollector(this@HomeViewModel))
        }
        viewModelScope.launch {
            while (true) {
                delay(1000)
                // Ticks without an active grant, or outside CONNECTING and CONNECTED, change
                // nothing.
                val grant = activeGrant ?: continue
                if (mutableState.value.tunnelStatus !in listOf(TunnelStatus.CONNECTING, TunnelStatus.CONNECTED)) {
                    continue
                }
                val grantRemaining = grantRemainingSeconds(grant.expiresAt)
                // Shown balance is wallet plus the unexpired part of the grant, e.g. wallet 600 s
                // with the grant ending in 120 s gives 720.
                val remaining = grant.walletBalanceSeconds + grantRemaining
                if (mutableState.value.tunnelStatus == TunnelStatus.CONNECTED) {
                    val rx = currentUidRx() - trafficBaseRx
                    val tx = currentUidTx() - trafficBaseTx
                    mutableState.value = mutableState.value.copy(
                        balanceSeconds = remaining,
                        rxBytes = rx,
                        txBytes = tx,
                        rxBytesPerSecond = max(0, rx - previousRx),
                        txBytesPerSecond = max(0, tx - previousTx)
                    )
                    previousRx = rx
                    previousTx = tx
                    heartbeatTicks += 1
                    // At one tick per second this sends a heartbeat about every 15 s while
                    // connected.
                    if (heartbeatTicks >= 15) {
                        heartbeatTicks = 0
                        sendHeartbeat(grant, rx, tx)
                    }
                } else {
                    // 连接建立中只更新剩余时长；授权到期时同样立即断开。
                    mutableState.value = mutableState.value.copy(balanceSeconds = remaining)
                }
                // Runs in both CONNECTING and CONNECTED, so an expired grant stops the tunnel even
                // before it is fully up.
                if (grantRemaining <= 0) stopExpiredTunnel()
            }
        }
    }

    fun refresh() = viewModelScope.launch {
        // Clears the last error so a failed earlier refresh does not stay on screen during the new
        // one.
        mutableState.value = mutableState.value.copy(loading = true, error = null)
        runCatching {
            // If registering, nodes or wallet fails, the whole refresh fails and the old lists stay.
            withContext(Dispatchers.IO) { RefreshCall(this@HomeViewModel)() }
        }.onSuccess { (nodes, balanceSeconds) ->
            mutableState.value = mutableState.value.copy(
                loading = false,
                nodes = nodes,
                selectedNode = mutableState.value.selectedNode ?: nodes.firstOrNull(),
                balanceSeconds = balanceSeconds
            )
            // Probing starts only after a successful load, because it works on the node list just
            // stored.
            refreshNodeQuality()
            // 刷新成功后补发尚未上传的收益事件和归因。
            flushPendingRevenue()
            // Both flushes need a session, which a successful refresh implies is available.
            flushAttribution()
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(loading = false, error = error.message)
        }
    }

    fun select(node: VpnNode) {
        mutableState.value = mutableState.value.copy(selectedNode = node)
    }

    fun refreshNodeQuality() = viewModelScope.launch {
        val nodes = mutableState.value.nodes
        // An empty list means there is nothing to probe and the state is left as it is.
        if (nodes.isEmpty()) return@launch
        // Marks every node as testing so the UI can show progress until the measured copies
        // replace them.
        mutableState.value = mutableState.value.copy(
            nodes = nodes.map { it.copy(testing = true) }
        )
        // One probe per node runs in parallel on the IO dispatcher; awaitAll keeps the results in
        // list order.
        val measuredNodes = nodes.map { node ->
            async(Dispatchers.IO) { ProbeNode(this@HomeViewModel, node)() }
        }.awaitAll()
        // The selection is read again after the probes, since select may have run while they were
        // running; a node that is gone falls back to the first node.
        val selectedId = mutableState.value.selectedNode?.id
        mutableState.value = mutableState.value.copy(
            nodes = measuredNodes,
            selectedNode = measuredNodes.firstOrNull { it.id == selectedId } ?: measuredNodes.firstOrNull()
        )
    }

    fun onRewardEarned(rewardEventId: String, adUnitId: String, onGranted: (() -> Unit)? = null) =
        viewModelScope.launch {
            // Without a session nothing is called, no state changes and onGranted is not invoked.
            val session = store.session() ?: return@launch
            runCatching {
                withContext(Dispatchers.IO) { RewardCall(this@HomeViewModel, session, rewardEventId, adUnitId)() }
            }.onSuccess { balanceSeconds ->
                mutableState.value = mutableState.value.copy(balanceSeconds = balanceSeconds, error = null)
                // 余额更新后通知调用方。
                onGranted?.invoke()
            }.onFailure { error ->
                mutableState.value = mutableState.value.copy(error = error.message)
            }
        }

    fun onRevenuePaid(event: AdRevenueEvent) {
        // The event is stored before upload, so it survives a failed upload and is retried by a
        // later flush.
        pendingRevenue.add(event)
        flushPendingRevenue()
    }

    /**
     * 收益事件补发：逐条上传账本里的事件；单条失败不影响其余条目。
     * 成功即从账本移除，失败保留下次补发。
     * 仍有失败时延迟约 2s、10s 各重试一次；之后仍失败的留在账本，等下次刷新触发。
     */
    private fun flushPendingRevenue() = viewModelScope.launch {
        revenueUploadMutex.withLock { // 串行化，避免同一事件被并发重复上传
            val session = store.session() ?: return@launch
            // Attempt 0 failing waits 2 s, attempt 1 failing waits 10 s, and attempt 2 always ends
            // the loop, so each flush makes at most three passes.
            for (attempt in 0..2) {
                var anyFailed = false
                for (event in pendingRevenue.all()) {
                    runCatching {
                        withContext(Dispatchers.IO) { ReportRevenue(this@HomeViewModel, session, event)() }
                    }.onSuccess {
                        pendingRevenue.remove(event.eventId)
                    }.onFailure {
                        anyFailed = true
                    }
                }
                // Stops early once every upload in a pass succeeded or the store has become empty.
                if (!anyFailed || pendingRevenue.all().isEmpty() || attempt == 2) break
                delay(if (attempt == 0) 2_000 else 10_000) // 约 2s / 10s 两次延迟重试
            }
        }
    }

    /** 归因补报：上传成功后标记已上传，失败等下次。 */
    private fun flushAttribution() = viewModelScope.launch {
        val session = store.session() ?: return@launch
        // A null payload means there is no attribution waiting, so nothing is sent.
        val payload = attributionStore.pending() ?: return@launch
        runCatching {
            withContext(Dispatchers.IO) { ReportAttribution(this@HomeViewModel, session, payload)() }
        }.onSuccess {
            attributionStore.markUploaded()
        }
    }

    fun submitFeedback(type: String, email: String, detail: String) = viewModelScope.launch {
        val session = store.session() ?: return@launch
        // Clears the earlier result and error so the UI shows only this submission's outcome.
        mutableState.value = mutableState.value.copy(feedbackSubmitting = true, feedbackSent = false, error = null)
        runCatching {
            withContext(Dispatchers.IO) { FeedbackCall(this@HomeViewModel, session, type, detail, email)() }
        }.onSuccess {
            mutableState.value = mutableState.value.copy(feedbackSubmitting = false, feedbackSent = true)
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(feedbackSubmitting = false, error = error.message)
        }
    }

    fun clearFeedbackResult() {
        mutableState.value = mutableState.value.copy(feedbackSent = false, error = null)
    }

    fun requestConnection() = viewModelScope.launch {
        // Ignored while a grant is closing or a tunnel is starting, up or stopping, so only one
        // grant is requested at a time.
        if (closingGrant || mutableState.value.tunnelStatus in listOf(TunnelStatus.CONNECTING, TunnelStatus.CONNECTED, TunnelStatus.DISCONNECTING)) return@launch
        val session = store.session() ?: return@launch
        val node = mutableState.value.selectedNode ?: return@launch
        // CONNECTING is set before the network call; on success it stays CONNECTING and only a
        // failure moves it back to DISCONNECTED.
        mutableState.value = mutableState.value.copy(tunnelStatus = TunnelStatus.CONNECTING, error = null)
        runCatching {
            withContext(Dispatchers.IO) { GrantCall(this@HomeViewModel, session, node)() }
        }.onSuccess { grant ->
            activeGrant = grant
            // Baselines are captured at grant time, so traffic before connecting is not counted.
            trafficBaseRx = currentUidRx()
            trafficBaseTx = currentUidTx()
            previousRx = 0
            previousTx = 0
            heartbeatTicks = 0
            // pendingGrant is cleared by tunnelStarted, connectionPermissionDenied,
            // tunnelStartFailed and disconnect.
            mutableState.value = mutableState.value.copy(
                balanceSeconds = grant.walletBalanceSeconds + grantRemainingSeconds(grant.expiresAt),
                pendingGrant = grant,
                rxBytes = 0,
                txBytes = 0,
                rxBytesPerSecond = 0,
                txBytesPerSecond = 0
            )
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(tunnelStatus = TunnelStatus.DISCONNECTED, error = error.message)
        }
    }

    fun tunnelStarted() {
        mutableState.value = mutableState.value.copy(tunnelStatus = TunnelStatus.CONNECTING, pendingGrant = null)
    }

    fun connectionPermissionDenied() {
        mutableState.value = mutableState.value.copy(tunnelStatus = TunnelStatus.DISCONNECTED, pendingGrant = null, error = "VPN permission denied")
        // Returns the unused grant to the server, since no tunnel will use it.
        closeActiveGrant()
    }

    fun tunnelStartFailed(message: String) {
        mutableState.value = mutableState.value.copy(tunnelStatus = TunnelStatus.DISCONNECTED, pendingGrant = null, error = message)
        closeActiveGrant()
    }

    fun disconnect() {
        // DISCONNECTING holds until the close call sets DISCONNECTED.
        mutableState.value = mutableState.value.copy(tunnelStatus = TunnelStatus.DISCONNECTING, pendingGrant = null)
        closeActiveGrant()
    }

    internal fun closeActiveGrant() {
        // A close already in flight or no grant makes this a no-op, so repeated disconnect calls
        // send one close request.
        if (closingGrant) return
        val grant = activeGrant ?: return
        closingGrant = true
        // Cleared before the coroutine starts so the ticker and later heartbeats stop using this
        // grant at once.
        activeGrant = null
        viewModelScope.launch {
            val session = store.session()
            runCatching {
                if (session == null) {
                    // Without a session no server call is made and the shown balance becomes 0.
                    0L
                } else {
                    withContext(Dispatchers.IO) { DisconnectCall(this@HomeViewModel, session, grant)() }
                }
            }.onSuccess { balanceSeconds ->
                mutableState.value = mutableState.value.copy(balanceSeconds = balanceSeconds, tunnelStatus = TunnelStatus.DISCONNECTED)
            }.onFailure { error ->
                // 关单失败时重新拉取数据，让界面上的时长与服务器对齐。
                mutableState.value = mutableState.value.copy(tunnelStatus = TunnelStatus.DISCONNECTED, error = error.message)
                // A failed close reloads data so the shown balance matches the server again.
                refresh()
            }
            // Reset after success and failure alike, so a new connection can be requested.
            closingGrant = false
        }
    }

    private fun sendHeartbeat(grant: ConnectionGrant, rx: Long, tx: Long) = viewModelScope.launch {
        val session = store.session() ?: return@launch
        runCatching {
            withContext(Dispatchers.IO) {
                HeartbeatCall(this@HomeViewModel, session, grant, rx, tx)()
            }
        }.onFailure { error ->
            if (error.message?.contains("API 409") == true || error.message?.contains("API 401") == true) {
                mutableState.value = mutableState.value.copy(error = "Connection authorization expired")
                stopExpiredTunnel()
            }
        }
    }

    private fun stopExpiredTunnel() {
        // Asks the VPN service to tear down the tunnel, then disconnect closes the grant with the
        // server.
        getApplication<Application>().startService(
            Intent(getApplication(), AppVpnService::class.java).setAction(AppVpnService.ACTION_DISCONNECT)
        )
        disconnect()
    }

    private fun currentUidRx(): Long {
        val uid = android.os.Process.myUid()
        // TrafficStats returns a negative value when per-uid stats are unsupported; max turns that
        // into 0.
        return max(0, TrafficStats.getUidRxBytes(uid))
    }

    private fun currentUidTx(): Long {
        val uid = android.os.Process.myUid()
        return max(0, TrafficStats.getUidTxBytes(uid))
    }

    internal fun probeNode(node: VpnNode): Long? {
        // Unavailable nodes, a blank host or a port outside 1..65535 give null without trying to
        // connect.
        if (!node.available || node.probeHost.isBlank() || node.probePort !in 1..65535) return null
        // Two timed TCP connects with a 1.5 s timeout each; failures are dropped. Index size/2
        // picks the slower of two samples, the only one if just one succeeded, and null if none
        // did.
        return (0 until 2).mapNotNull {
            runCatching {
                val started = System.nanoTime()
                Socket().use { socket -> socket.connect(InetSocketAddress(node.probeHost, node.probePort), 1_500) }
                (System.nanoTime() - started) / 1_000_000
            }.getOrNull()
        }.sorted().let { samples -> samples.getOrNull(samples.size / 2) }
    }

    /**
     * Seconds left until expiresAt, never below 0; an unparsable value yields 1800.
     */
    internal fun grantRemainingSeconds(expiresAt: String): Long = runCatching {
        val normalized = expiresAt
            .replace(Regex("([+-]00:00)$"), "Z")
            .replace(Regex("\\.(\\d{3})\\d*(?=Z$)"), ".$1")
        max(0, Instant.parse(normalized).epochSecond - Instant.now().epochSecond)
    }.getOrDefault(1_800)

    /**
     * Latency sets 0 to 4 bars and high load removes up to 2, e.g. 150 ms at 65% load gives 3 − 1
     * = 2, while 650 ms at 90% clamps to 0.
     */
    internal fun qualityBars(latencyMs: Long?, loadPercent: Int): Int {
        val latencyBars = when {
            latencyMs == null -> 0
            latencyMs < 100 -> 4
            latencyMs < 200 -> 3
            latencyMs < 350 -> 2
            latencyMs < 600 -> 1
            else -> 0
        }
        val loadPenalty = when {
            loadPercent >= 80 -> 2
            loadPercent >= 60 -> 1
            else -> 0
        }
        return max(0, latencyBars - loadPenalty)
    }
}
