/*
 * Returns a suspend call that requests a connection grant for the node's id, using the session's
 * access token.
 */
package com.example.vpnglobal

import com.example.vpnglobal.data.ConnectionGrant
import com.example.vpnglobal.data.Session
import com.example.vpnglobal.data.VpnNode

fun GrantCall(viewModel: HomeViewModel, session: Session, node: VpnNode): suspend () -> ConnectionGrant =
    suspend { viewModel.api.grant(session.accessToken, node.id) }
