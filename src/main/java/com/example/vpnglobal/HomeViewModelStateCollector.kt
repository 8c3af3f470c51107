/*
 * Maps each tunnel runtime update onto the view model state, keeping the previous error when none
 * arrives, and releases a held grant if the tunnel stops with an error.
 */
package com.example.vpnglobal

import com.example.vpnglobal.data.TunnelStatus
import com.example.vpnglobal.vpn.TunnelRuntimeState
import kotlinx.coroutines.flow.FlowCollector

fun RuntimeCollector(viewModel: HomeViewModel): FlowCollector<TunnelRuntimeState> =
    FlowCollector { runtime ->
        viewModel.mutableState.value = viewModel.mutableState.value.copy(
            tunnelStatus = when {
                // While a grant is closing, any idle or failed status shows as DISCONNECTING;
                // connecting and connected still take precedence.
                viewModel.closingGrant && runtime.status !in listOf("connecting", "connected") -> TunnelStatus.DISCONNECTING
                runtime.status == "connecting" -> TunnelStatus.CONNECTING
                runtime.status == "connected" -> TunnelStatus.CONNECTED
                else -> TunnelStatus.DISCONNECTED
            },
            error = runtime.error ?: viewModel.mutableState.value.error
        )
        // The tunnel dropped with an error while a grant is still held: release it.
        if (runtime.status !in listOf("connecting", "connected") && runtime.error != null && viewModel.activeGrant != null) {
            // This runs only after the state write above, so the new status is already visible.
            viewModel.closeActiveGrant()
        }
    }
