/*
 * Packages a heartbeat for a held grant as a suspend call, with rx and tx fixed when it is built.
 */
package com.example.vpnglobal

import com.example.vpnglobal.data.ConnectionGrant
import com.example.vpnglobal.data.Session

fun HeartbeatCall(viewModel: HomeViewModel, session: Session, grant: ConnectionGrant, rx: Long, tx: Long): suspend () -> Long =
    suspend { viewModel.api.heartbeat(session.accessToken, grant.grantId, rx, tx) }
