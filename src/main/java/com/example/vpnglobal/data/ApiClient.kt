/*
 * Sends JSON requests to the VPN backend and turns the replies into values or models. Every public
 * method builds a body, then goes through request or requestText, which opens a new
 * HttpURLConnection for each call and throws for any non-2xx status. register returns the Session
 * holding the accessToken, and every other call sends its token parameter as a bearer header.
 */
package com.example.vpnglobal.data

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paths are appended to baseUrl with no separator, so baseUrl must end with a slash. The
 * vpnglobal.apiBaseUrl setting (a system property) points it at another backend.
 */
class ApiClient(private val baseUrl: String = System.getProperty("vpnglobal.apiBaseUrl", "https://api.service.example/")) {
    fun register(installId: String): Session {
        // Country comes from the default locale's region, so en-US gives "US". It is an empty
        // string when the locale has no region.
        val country = Locale.getDefault().country.uppercase(Locale.ROOT)
        val json = JSONObject()
            .put("appId", "vpn.global.001")
            .put("installId", installId)
            .put("appVersion", "0.1.3")
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("country", country)
        // register is the only call sent without an Authorization header.
        val response = request("api/v1/devices/register", "POST", json.toString(), null)
        // getString throws JSONException if deviceId or accessToken is missing from the reply.
        return Session(response.getString("deviceId"), response.getString("accessToken"))
    }

    fun nodes(token: String): List<VpnNode> {
        // This endpoint returns a top-level JSON array, so it uses requestText, because request
        // can only parse objects.
        val array = JSONArray(requestText("api/v1/nodes", "GET", null, token))
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            // optString and optInt fall back to "" and 0, so a node without probe data gets an
            // empty probeHost and probePort 0. The other fields are required.
            VpnNode(
                id = item.getString("id"),
                name = item.getString("name"),
                region = item.getString("region"),
                countryCode = item.getString("countryCode"),
                loadPercent = item.getInt("loadPercent"),
                available = item.getBoolean("available"),
                probeHost = item.optString("probeHost"),
                probePort = item.optInt("probePort"),
            )
        }
    }

    /**
     * The balance is read from balanceSeconds, so it is in seconds.
     */
    fun wallet(token: String): Long = request("api/v1/wallet", "GET", null, token).getLong("balanceSeconds")

    fun reward(token: String, rewardEventId: String, adUnitId: String): Long {
        // occurredAt is the client clock at call time, as an ISO-8601 UTC string from
        // Instant.toString.
        val json = JSONObject()
            .put("rewardEventId", rewardEventId)
            .put("adUnitId", adUnitId)
            .put("occurredAt", Instant.now().toString())
        // Returns the updated balance that the server reports after crediting the reward.
        return request("api/v1/ads/rewards", "POST", json.toString(), token).getLong("balanceSeconds")
    }

    fun reportRevenue(token: String, event: AdRevenueEvent) {
        // The event's eventId is sent under the key impressionId.
        val json = JSONObject()
            .put("impressionId", event.eventId)
            .put("adUnitId", event.adUnitId)
            .put("valueMicros", event.valueMicros)
            .put("currency", event.currency)
            .put("precision", event.precision)
            .put("occurredAt", event.occurredAt)
        // The reply body is read and discarded, and only a non-2xx status has an effect, which is
        // an exception.
        requestText("api/v1/ads/revenue", "POST", json.toString(), token)
    }

    fun reportAttribution(token: String, attribution: AttributionPayload) {
        val raw = JSONObject()
        // raw entries are copied one by one into a nested object.
        attribution.raw.forEach { (key, value) -> raw.put(key, value) }
        // Null optional fields are sent as explicit JSON null, because putting a Kotlin null would
        // drop the key.
        val json = JSONObject()
            .put("mediaSource", attribution.mediaSource)
            .put("campaignId", attribution.campaignId ?: JSONObject.NULL)
            .put("campaignName", attribution.campaignName ?: JSONObject.NULL)
            .put("adsetId", attribution.adsetId ?: JSONObject.NULL)
            .put("adsetName", attribution.adsetName ?: JSONObject.NULL)
            .put("adId", attribution.adId ?: JSONObject.NULL)
            .put("adName", attribution.adName ?: JSONObject.NULL)
            .put("raw", raw)
        requestText("api/v1/attribution", "POST", json.toString(), token)
    }

    fun grant(token: String, nodeId: String): ConnectionGrant {
        val json = JSONObject().put("nodeId", nodeId)
        // Every field except balanceSeconds is required. A missing balance becomes 0 rather than
        // an error.
        val item = request("api/v1/connections/grants", "POST", json.toString(), token)
        return ConnectionGrant(
            grantId = item.getString("grantId"),
            nodeId = item.getString("nodeId"),
            protocol = item.getString("protocol"),
            host = item.getString("host"),
            port = item.getInt("port"),
            method = item.getString("method"),
            password = item.getString("password"),
            expiresAt = item.getString("expiresAt"),
            walletBalanceSeconds = item.optLong("balanceSeconds", 0),
        )
    }

    /**
     * heartbeat sends the grant's byte counters and returns the remaining balance in seconds.
     */
    fun heartbeat(token: String, grantId: String, rxBytes: Long, txBytes: Long): Long {
        val json = JSONObject()
            .put("grantId", grantId)
            .put("rxBytes", rxBytes)
            .put("txBytes", txBytes)
        return request("api/v1/connections/heartbeat", "POST", json.toString(), token).getLong("balanceSeconds")
    }

    /**
     * disconnect has the same body and reply as heartbeat, but goes to the disconnect path.
     */
    fun disconnect(token: String, grantId: String, rxBytes: Long, txBytes: Long): Long {
        val json = JSONObject()
            .put("grantId", grantId)
            .put("rxBytes", rxBytes)
            .put("txBytes", txBytes)
        return request("api/v1/connections/disconnect", "POST", json.toString(), token).getLong("balanceSeconds")
    }

    fun feedback(token: String, content: String, contact: String?) {
        // A missing contact is sent as JSON null, so the key is still present.
        val json = JSONObject().put("content", content).put("contact", contact ?: JSONObject.NULL)
        requestText("api/v1/feedback", "POST", json.toString(), token)
    }

    /**
     * request throws JSONException when the body is empty or is not a JSON object.
     */
    private fun request(path: String, method: String, body: String?, token: String?): JSONObject =
        JSONObject(requestText(path, method, body, token))

    private fun requestText(path: String, method: String, body: String?, token: String?): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Connecting and reading each time out after 10 seconds, and the resulting exception
            // propagates to the caller.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // doOutput has to be set before outputStream is opened, and writing the body sends
                // the request.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.bufferedWriter().use { it.write(body) }
            }
            // For non-2xx status the error stream is read, so the server's message can go in the
            // exception. A null stream yields "".
            val response = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // check throws IllegalStateException, for example "API 401: {...}", after the body has
            // been read.
            check(connection.responseCode in 200..299) { "API ${connection.responseCode}: $response" }
            return response
        } finally {
            // The connection is released in finally, so this happens on both success and failure.
            connection.disconnect()
        }
    }
}
