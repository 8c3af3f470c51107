/*
 * Immutable record of one connection grant: endpoint, credentials, expiry text and remaining
 * wallet seconds.
 */
package com.example.vpnglobal.data

data class ConnectionGrant(
    val grantId: String,
    val nodeId: String,
    val protocol: String,
    val host: String,
    val port: Int,
    val method: String,
    val password: String,
    val expiresAt: String,
    val walletBalanceSeconds: Long,
)
