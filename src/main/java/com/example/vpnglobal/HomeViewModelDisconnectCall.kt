/*
 * Builds a deferred call that releases the grant on the server, reading the rx and tx counters
 * only when it runs.
 */
package com.example.vpnglobal

import com.example.vpnglobal.data.ConnectionGrant
import com.example.vpnglobal.data.Session

fun DisconnectCall(viewModel: HomeViewModel, session: Session, grant: ConnectionGrant): suspend () -> Long =
    suspend { viewModel.api.disconnect(session.accessToken, grant.grantId, viewModel.mutableState.value.rxBytes, viewModel.mutableState.value.txBytes) }
