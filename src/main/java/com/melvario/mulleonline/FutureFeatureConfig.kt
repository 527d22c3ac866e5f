package com.melvario.mulleonline

/**
 * Identifiers for features that are not live yet: card backs, telefonkort bundles and ad units.
 */
object FutureFeatureConfig {
    const val DEFAULT_CARD_BACK_ID = "card-back-standard"
    const val TELEFONKORT_SMALL_BUNDLE = "20-kort"
    const val TELEFONKORT_LARGE_BUNDLE = "100-kort"

    /**
     * Grouping the three ad unit IDs in one AdMobConfiguration lets callers read every ad
     * placement from a single object.
     */
    val adMob = AdMobConfiguration(
        rewardedAdUnitId = "ca-app-pub-0000000000000000/0000000001",
        interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000002",
        bannerAdUnitId = "ca-app-pub-0000000000000000/0000000003"
    )
}
