/*
 * Immutable record of one round's scoring, holding capture counts, point fields and a total,
 * tagged with the ruleset id and version.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization keys each field by its property name, so renaming one breaks previously
 * stored data.
 */
@Serializable
data class RoundScore(
    val rulesetId: String,
    val rulesetVersion: Int,

    val capturedSpades: Int,
    val capturedAces: Int,
    val capturedSpades2: Int,
    val capturedDiamonds10: Int,

    val spadesPoints: Int,
    val acePoints: Int,
    val specialCardPoints: Int,

    val mulleCount: Int,
    val mullePoints: Int,

    val tabbeCount: Int,
    val tabbePoints: Int,

    val total: Int,
)
