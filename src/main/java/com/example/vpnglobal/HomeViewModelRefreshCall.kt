/*
 * Builds a suspend call that registers this install, saves the session, then fetches nodes and
 * wallet with that fresh token.
 */
package com.example.vpnglobal

import com.example.vpnglobal.data.Session
import com.example.vpnglobal.data.VpnNode

fun RefreshCall(viewModel: HomeViewModel): suspend () -> Triple<List<VpnNode>, Long, Session> =
    suspend {
        // The session is saved before the node and wallet requests run, so it persists even if
        // they fail.
        val session = viewModel.api.register(viewModel.store.installId()).also(viewModel.store::save)
        Triple(viewModel.api.nodes(session.accessToken), viewModel.api.wallet(session.accessToken), session)
    }
