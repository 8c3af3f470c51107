/*
 * Wraps a feedback submission, tagging the trimmed detail with the bracketed type and sending a
 * blank email as null.
 */
package com.example.vpnglobal

import com.example.vpnglobal.data.Session

fun FeedbackCall(viewModel: HomeViewModel, session: Session, type: String, detail: String, email: String): suspend () -> Unit =
    suspend { viewModel.api.feedback(session.accessToken, "[${type}] ${detail.trim()}", email.trim().ifBlank { null }) }
