/*
 * Provides the single flag set in use; every feature is off, so canRequestAds always returns
 * false.
 */
package com.melvario.mulleonline

object FeatureFlags {
    val current = AppFeatureFlags(
        googleLogin = false,
        chat = false,
        cosmetics = false,
        admob = false,
        telefonkort = false,
        rewardedAds = false,
        cardBacks = false,
    )
}
