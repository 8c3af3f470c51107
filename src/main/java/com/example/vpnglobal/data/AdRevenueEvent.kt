/*
 * Immutable record of one ad impression's reported revenue, which ApiClient forwards to the
 * backend.
 */
package com.example.vpnglobal.data

data class AdRevenueEvent(
    val eventId: String,
    val adUnitId: String,
    val valueMicros: Long,
    val currency: String,
    val precision: String,
    val occurredAt: String,
)
