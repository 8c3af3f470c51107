/*
 * Holds one immutable snapshot of the home screen: the node list and selection, time balance,
 * tunnel status with any pending grant, traffic totals and rates, feedback progress, and an
 * optional error message.
 */
package com.example.vpnglobal

import com.example.vpnglobal.data.ConnectionGrant
import com.example.vpnglobal.data.TunnelStatus
import com.example.vpnglobal.data.VpnNode

data class HomeUiState(
    val loading: Boolean = true,
    val nodes: List<VpnNode> = emptyList(),
    val selectedNode: VpnNode? = null,
    val balanceSeconds: Long = 0L,
    val tunnelStatus: TunnelStatus = TunnelStatus.DISCONNECTED,
    val pendingGrant: ConnectionGrant? = null,
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val rxBytesPerSecond: Long = 0L,
    val txBytesPerSecond: Long = 0L,
    val feedbackSubmitting: Boolean = false,
    val feedbackSent: Boolean = false,
    val error: String? = null,
)
