/*
 * Holds three ad unit IDs; ads may be requested only when the admob flag and consent allow it, no
 * turn is active, and some ID is non-blank.
 */
package com.melvario.mulleonline

data class AdMobConfiguration(
    val rewardedAdUnitId: String,
    val interstitialAdUnitId: String,
    val bannerAdUnitId: String,
) {
    fun canRequestAds(consentAllowsAds: Boolean, activeGameplayTurn: Boolean): Boolean =
        FeatureFlags.current.admob && consentAllowsAds && !activeGameplayTurn &&
            listOf(rewardedAdUnitId, interstitialAdUnitId, bannerAdUnitId).any { it.isNotBlank() }
}
