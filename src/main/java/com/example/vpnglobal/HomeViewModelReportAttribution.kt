/*
 * Returns a suspend call that sends the attribution payload to the API under the session's access
 * token.
 */
package com.example.vpnglobal

import com.example.vpnglobal.data.AttributionPayload
import com.example.vpnglobal.data.Session

fun ReportAttribution(viewModel: HomeViewModel, session: Session, attribution: AttributionPayload): suspend () -> Unit =
    suspend { viewModel.api.reportAttribution(session.accessToken, attribution) }
