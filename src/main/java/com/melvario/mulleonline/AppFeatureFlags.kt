/*
 * Holds one on/off switch per optional feature; FeatureFlags.current supplies the values in use.
 */
package com.melvario.mulleonline

data class AppFeatureFlags(
    val googleLogin: Boolean,
    val chat: Boolean,
    val cosmetics: Boolean,
    val admob: Boolean,
    val telefonkort: Boolean,
    val rewardedAds: Boolean,
    val cardBacks: Boolean,
)
