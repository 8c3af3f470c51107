/*
 * Returns a suspend call that claims a reward for the event id and ad unit.
 */
package com.example.vpnglobal

import com.example.vpnglobal.data.Session

fun RewardCall(viewModel: HomeViewModel, session: Session, rewardEventId: String, adUnitId: String): suspend () -> Long =
    suspend { viewModel.api.reward(session.accessToken, rewardEventId, adUnitId) }
