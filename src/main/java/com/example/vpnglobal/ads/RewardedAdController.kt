/*
 * Keeps at most one loaded rewarded ad and reports whether it can be shown through
 * onAvailabilityChanged. When a load succeeds, the ad gets a paid-event listener and a full-screen
 * callback. The listener turns each AdValue into an AdRevenueEvent, and the callback reloads after
 * a dismissal or a failed show. The controller records the reward while the ad plays and hands it
 * on only after dismissal. A failed load is not retried, so availability stays false until load is
 * called again.
 */
package com.example.vpnglobal.ads

import android.app.Activity
import com.example.vpnglobal.data.AdRevenueEvent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.time.Instant
import java.util.UUID

class RewardedAdController(
    private val activity: Activity,
    private val onAvailabilityChanged: (Boolean) -> Unit,
    private val onRewardEarned: () -> Unit,
    private val onRevenuePaid: (AdRevenueEvent) -> Unit
) {
    private var rewardedAd: RewardedAd? = null
    /**
     * Set by the reward listener during a showing and read on dismissal. It is reset before each
     * show and after each close, so a reward cannot carry over into the next showing.
     */
    private var rewardEarned = false

    fun getAdUnitId(): String = TEST_REWARDED_AD_UNIT_ID

    fun load() {
        onAvailabilityChanged(false)
        RewardedAd.load(
            activity,
            TEST_REWARDED_AD_UNIT_ID,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    // Each paid event gets a fresh random eventId, so two reports with equal
                    // values stay distinct. valueMicros is in millionths of the currency unit:
                    // 1500 means 0.0015.
                    ad.setOnPaidEventListener { value ->
                        onRevenuePaid(
                            AdRevenueEvent(
                                eventId = UUID.randomUUID().toString(),
                                adUnitId = TEST_REWARDED_AD_UNIT_ID,
                                valueMicros = value.valueMicros,
                                currency = value.currencyCode,
                                precision = precisionName(value.precisionType),
                                occurredAt = Instant.now().toString()
                            )
                        )
                    }
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Cleared before reloading, so show() cannot replay the ad that was
                            // just closed.
                            rewardedAd = null
                            // The reward is only delivered once the ad has been closed.
                            if (rewardEarned) onRewardEarned()
                            rewardEarned = false
                            // load first reports false, then reports true once a replacement ad
                            // arrives.
                            load()
                        }

                        override fun onAdFailedToShowFullScreenContent(error: AdError) {
                            rewardedAd = null
                            rewardEarned = false
                            load()
                        }
                    }
                    onAvailabilityChanged(true)
                }

                // There is no retry here. Availability stays false until something calls load()
                // again.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    rewardedAd = null
                    onAvailabilityChanged(false)
                }
            }
        )
    }

    fun show() {
        // With no loaded ad, show returns without touching availability or the reward flag.
        val ad = rewardedAd ?: return
        onAvailabilityChanged(false)
        rewardEarned = false
        ad.show(activity) { rewardEarned = true }
    }

    companion object {
        const val TEST_REWARDED_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917"

        /**
         * Maps the SDK's precision constants to stable strings; any other value, unknown ones
         * included, becomes "unknown".
         */
        private fun precisionName(value: Int): String = when (value) {
            AdValue.PrecisionType.ESTIMATED -> "estimated"
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> "publisher_provided"
            AdValue.PrecisionType.PRECISE -> "precise"
            else -> "unknown"
        }
    }
}
