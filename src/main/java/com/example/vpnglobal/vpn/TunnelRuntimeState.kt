package com.example.vpnglobal.vpn

/**
 * What AppVpnService reports: status "connecting", "connected", "error" or the idle default, and
 * the error text of a failed connect.
 */
data class TunnelRuntimeState(val status: String = "disconnected", val error: String? = null)
