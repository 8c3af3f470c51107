/*
 * Queues ad revenue events as one JSON array in private preferences until each is removed by its
 * event id. Every public method is synchronized and rewrites the whole array after reading it. add
 * ignores an event whose id is already stored.
 */
package com.example.vpnglobal.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class PendingRevenueStore(context: Context) {
    private companion object { private const val KEY = "events"; private const val MAX_EVENTS = 500 }
    private val preferences = context.getSharedPreferences("pending_ad_revenue", Context.MODE_PRIVATE)

    @Synchronized
    fun add(event: AdRevenueEvent) {
        val values = readMutable()
        if (values.none { it.eventId == event.eventId }) {
            values.add(event)
        }
        // Keeps the newest 500, so adding to a full list of 500 drops the oldest first.
        write(values.takeLast(MAX_EVENTS))
    }

    @Synchronized fun all(): List<AdRevenueEvent> = readMutable()

    @Synchronized fun remove(eventId: String) {
        // An unknown id leaves the list unchanged, but it is still written back.
        write(readMutable().filterNot { it.eventId == eventId })
    }

    /**
     * Any malformed entry, such as one missing a field, makes the whole read return an empty list.
     * The next add or remove then writes that list back.
     */
    private fun readMutable(): MutableList<AdRevenueEvent> = runCatching {
        // A missing key reads as an empty array.
        val array = JSONArray(preferences.getString(KEY, "[]"))
        MutableList(array.length()) { index ->
            val item = array.getJSONObject(index)
            AdRevenueEvent(
                eventId = item.getString("eventId"),
                adUnitId = item.getString("adUnitId"),
                valueMicros = item.getLong("valueMicros"),
                currency = item.getString("currency"),
                precision = item.getString("precision"),
                occurredAt = item.getString("occurredAt"),
            )
        }
    }.getOrDefault(mutableListOf())

    private fun write(events: List<AdRevenueEvent>) {
        val array = JSONArray()
        events.forEach { event -> array.put(JSONObject().put("eventId", event.eventId)
            .put("adUnitId", event.adUnitId).put("valueMicros", event.valueMicros)
            .put("currency", event.currency).put("precision", event.precision)
            .put("occurredAt", event.occurredAt)) }
        preferences.edit().putString(KEY, array.toString()).apply()
    }
}
