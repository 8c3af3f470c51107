/*
 * Shares one mutable tunnel status flow, written by AppVpnService and starting at the default
 * state.
 */
package com.example.vpnglobal.vpn

import kotlinx.coroutines.flow.MutableStateFlow

object TunnelRuntime {
    val state = MutableStateFlow(TunnelRuntimeState())
}
