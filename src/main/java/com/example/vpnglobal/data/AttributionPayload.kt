/*
 * Holds attribution details. Null fields become JSON null, and raw is nested as an object by
 * ApiClient.reportAttribution.
 */
package com.example.vpnglobal.data

data class AttributionPayload(
    val mediaSource: String,
    val campaignId: String?,
    val campaignName: String?,
    val adsetId: String?,
    val adsetName: String?,
    val adId: String?,
    val adName: String?,
    val raw: Map<String, String>,
)
