/*
 * Holds one server entry, plus latency, bars and testing fields that start as null, zero and
 * false.
 */
package com.example.vpnglobal.data

data class VpnNode(
    val id: String,
    val name: String,
    val region: String,
    val countryCode: String,
    val loadPercent: Int,
    val available: Boolean,
    val probeHost: String,
    val probePort: Int,
    val latencyMs: Long? = null,
    val qualityBars: Int = 0,
    val testing: Boolean = false
)
