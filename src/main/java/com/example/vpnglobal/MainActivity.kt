/*
 * Starts attribution data collection and creates one rewarded ad controller before showing the
 * Compose UI in a dark theme. The controller pushes availability into the Compose state adReady,
 * so VpnApp recomposes when an ad loads or is consumed. Reward and revenue events pass through two
 * nullable handler slots that VpnApp fills through its registration callbacks. Until a handler is
 * registered, its events are dropped.
 */
package com.example.vpnglobal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.appsflyer.AppsFlyerLib
import com.example.vpnglobal.ads.RewardedAdController
import com.example.vpnglobal.data.AdRevenueEvent

class MainActivity : ComponentActivity() {
    private lateinit var rewardedAd: RewardedAdController
    /**
     * Backed by Compose state, so each change from onAvailabilityChanged recomposes VpnApp with
     * the new value.
     */
    private var adReady by mutableStateOf(false)
    /**
     * Holds whichever handler VpnApp registered last; while null, an earned reward invokes
     * nothing.
     */
    private var earnedReward: (() -> Unit)? = null
    private var revenueHandler: ((AdRevenueEvent) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppsFlyerLib.getInstance().collectDataFromLauncherActivity(this)
        (application as VpnApplication).appsFlyer.startAfterConsent()
        // Must come before setContent, because rewardedAd::show binds the lateinit field at
        // composition and would throw if it were still uninitialized.
        initializeRewardedAds()

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Accent,
                    onPrimary = Color.White,
                    secondary = Mint,
                    background = Night,
                    onBackground = TextPrimary,
                    surface = Indigo,
                    onSurface = TextPrimary
                )
            ) {
                // The UI registers its handlers here; the ad controller forwards events to them.
                VpnApp(
                    adReady = adReady,
                    onShowAd = rewardedAd::show,
                    onRewardEarned = { earnedReward = it },
                    onRevenueEarned = { revenueHandler = it }
                )
            }
        }
    }

    private fun initializeRewardedAds() {
        // The guard stops a repeated call from creating and loading a second controller.
        if (::rewardedAd.isInitialized) return

        rewardedAd = RewardedAdController(
            activity = this,
            onAvailabilityChanged = { adReady = it },
            onRewardEarned = { earnedReward?.invoke() },
            onRevenuePaid = { revenueHandler?.invoke(it) }
        )
        // adReady stays false until the first ad arrives in onAdLoaded.
        rewardedAd.load()
    }
}
