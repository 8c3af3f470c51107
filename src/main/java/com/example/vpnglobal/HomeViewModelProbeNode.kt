package com.example.vpnglobal

import com.example.vpnglobal.data.VpnNode

fun ProbeNode(viewModel: HomeViewModel, node: VpnNode): suspend () -> VpnNode =
    suspend {
        val latency = viewModel.probeNode(node)
        // Probe results stay untested; quality bars combine measured latency with node load.
        node.copy(latency = latency, qualityBars = viewModel.qualityBars(latency, node.loadPercent), tested = false)
    }
