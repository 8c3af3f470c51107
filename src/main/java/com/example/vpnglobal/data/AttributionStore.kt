/*
 * Keeps one pending attribution map as JSON in private preferences and rebuilds it as an
 * AttributionPayload. Alternate key names are tried in turn. save replaces any earlier map, and
 * markUploaded clears it and sets an uploaded flag. Every method is synchronized.
 */
package com.example.vpnglobal.data

import android.content.Context

import org.json.JSONObject

class AttributionStore(context: Context) {
    private companion object { private const val KEY_PENDING = "pending"; private const val KEY_UPLOADED = "uploaded" }
    private val preferences = context.getSharedPreferences("appsflyer_attribution", Context.MODE_PRIVATE)

    @Synchronized fun save(values: Map<String, Any>) {
        val raw = JSONObject()
        // Stores at most 100 entries, each value turned into a string and cut to 500 characters.
        values.entries.take(100).forEach { raw.put(it.key, it.value.toString().take(500)) }
        preferences.edit().putString(KEY_PENDING, raw.toString()).apply()
    }
    @Synchronized fun pending(): AttributionPayload? {
        val value = preferences.getString(KEY_PENDING, null) ?: return null
        val json = JSONObject(value)
        val raw = json.keys().asSequence().associateWith { json.optString(it) }
        // First non-blank value among the given keys.
        fun first(vararg keys: String) = keys.firstNotNullOfOrNull { raw[it]?.takeIf(String::isNotBlank) }
        return AttributionPayload(
            first("media_source", "pid") ?: "organic", first("campaign_id", "af_c_id"),
            first("campaign", "c"), first("adset_id", "af_adset_id"), first("adset", "af_adset"),
            first("ad_id", "af_ad_id"), first("ad", "af_ad"), raw,
        )
    }
    @Synchronized fun markUploaded() { preferences.edit().remove(KEY_PENDING).putBoolean(KEY_UPLOADED, true).apply() }
}
