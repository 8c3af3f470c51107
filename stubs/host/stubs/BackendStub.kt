// Stand-in for the VPN backend at ApiClient's base URL: a small working replacement on the JDK's
// HttpServer, with real state per device, every endpoint ApiClient calls, and the tunnel's traffic
// check (GET /cdn-cgi/trace). Nodes come from stubs/host/nodes.json.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the backend API over HTTP on a random loopback port, routing each request under a lock on
 * the instance and turning any thrown error into a 400 with an error JSON. Registering maps an
 * installId to one device, reused on repeats; every other call except the traffic check needs that
 * device's Bearer token or gets 401. A grant takes min(grantSeconds, balance) from the wallet,
 * heartbeats pass only while it is open and unexpired, and disconnect refunds the unexpired rest;
 * each rewardEventId credits once.
 */
class BackendStub(nodesFile: File) {
    private class Device(val id: String, val token: String, var balance: Long)
    private class Grant(val id: String, val device: Device, val expiresAt: Instant, var open: Boolean = true)

    /** Seconds a new device starts with, a grant reserves at most (tests shorten it), and a rewarded ad credits. */
    val startBalance = 3_600L
    var grantSeconds = 900L
    val rewardSeconds = 600L
    val revenue = LinkedHashMap<String, JSONObject>()
    val attribution = mutableListOf<JSONObject>()
    val feedback = mutableListOf<JSONObject>()
    val nodes = JSONArray(nodesFile.readText()).let { array -> List(array.length()) { array.getJSONObject(it) } }
    private val devices = HashMap<String, Device>()
    private val grants = HashMap<String, Grant>()
    private val rewards = HashSet<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val (status, text) = synchronized(this) {
                runCatching {
                    route(exchange.requestMethod + " " + exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body)
                }.getOrElse { 400 to JSONObject().put("error", it.message).toString() }
            }
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun route(call: String, authorization: String?, body: String): Pair<Int, String> {
        if (call == "GET /cdn-cgi/trace") return 200 to "ip=127.0.0.1\n"
        val json = if (body.isBlank()) JSONObject() else JSONObject(body)
        if (call == "POST /api/v1/devices/register") {
            val device = devices.getOrPut(json.getString("installId")) {
                Device(UUID.randomUUID().toString(), UUID.randomUUID().toString(), startBalance)
            }
            return 200 to JSONObject().put("deviceId", device.id).put("accessToken", device.token).toString()
        }
        val device = devices.values.firstOrNull { "Bearer ${it.token}" == authorization } ?: return failure(401, "unknown token")
        val wallet = { 200 to JSONObject().put("balanceSeconds", device.balance).toString() }
        val done = 200 to "{}"
        return when (call) {
            "GET /api/v1/nodes" -> 200 to JSONArray(nodes.map { JSONObject(it, PUBLIC_KEYS) }).toString()
            "GET /api/v1/wallet" -> wallet()
            "POST /api/v1/ads/rewards" -> {
                if (rewards.add(json.getString("rewardEventId"))) device.balance += rewardSeconds
                wallet()
            }
            "POST /api/v1/ads/revenue" -> done.also { revenue.putIfAbsent(json.getString("impressionId"), json) }
            "POST /api/v1/attribution" -> done.also { attribution += json }
            "POST /api/v1/connections/grants" -> grant(device, json.getString("nodeId"))
            "POST /api/v1/connections/heartbeat" -> {
                val grant = grants[json.getString("grantId")]
                if (grant?.device != device || !grant.open || grant.expiresAt <= Instant.now()) failure(409, "grant closed") else wallet()
            }
            "POST /api/v1/connections/disconnect" -> {
                val grant = grants[json.getString("grantId")]
                if (grant?.device != device || !grant.open) return failure(409, "grant closed")
                grant.open = false
                device.balance += maxOf(0, Duration.between(Instant.now(), grant.expiresAt).seconds)
                wallet()
            }
            "POST /api/v1/feedback" ->
                if (json.getString("content").isBlank()) failure(400, "content is empty") else done.also { feedback += json }
            else -> failure(404, "no route $call")
        }
    }

    private fun grant(device: Device, nodeId: String): Pair<Int, String> {
        val node = nodes.firstOrNull { it.getString("id") == nodeId } ?: return failure(404, "unknown node")
        if (!node.getBoolean("available")) return failure(409, "node unavailable")
        if (device.balance <= 0) return failure(402, "wallet empty")
        val seconds = minOf(grantSeconds, device.balance)
        device.balance -= seconds
        val grant = Grant(UUID.randomUUID().toString(), device, Instant.now().plusSeconds(seconds))
        grants[grant.id] = grant
        return 200 to JSONObject(node, arrayOf("host", "port", "method", "password"))
            .put("nodeId", nodeId)
            .put("grantId", grant.id)
            .put("protocol", "shadowsocks")
            .put("expiresAt", grant.expiresAt.toString().replace("Z", "+00:00"))
            .put("balanceSeconds", device.balance)
            .toString()
    }

    private fun failure(status: Int, message: String) = status to JSONObject().put("error", message).toString()

    private companion object {
        val PUBLIC_KEYS = arrayOf("id", "name", "region", "countryCode", "loadPercent", "available", "probeHost", "probePort")
    }
}
