/*
 * Wraps one ad revenue event as a suspend call that reports it using the session's access token.
 */
package com.example.vpnglobal

import com.example.vpnglobal.data.AdRevenueEvent
import com.example.vpnglobal.data.Session

fun ReportRevenue(viewModel: HomeViewModel, session: Session, event: AdRevenueEvent): suspend () -> Unit =
    suspend { viewModel.api.reportRevenue(session.accessToken, event) }
