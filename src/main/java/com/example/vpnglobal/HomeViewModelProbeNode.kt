package com.example.vpnglobal

import com.example.vpnglobal.data.VpnNode

fun ProbeNode(viewModel: HomeViewModel, node: VpnNode): suspend () -> VpnNode =
    suspend {
        val latency = viewModel.probeNode(node)
        // The probe is over, so testing is cleared; quality bars combine measured latency with node load.
        node.copy(latencyMs = latency, qualityBars = viewModel.qualityBars(latency, node.loadPercent), testing = false)
    }
