/*
 * Serializable record of one team's ID, member player IDs and score.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

@Serializable
data class Team(
    val teamId: String,
    val playerIds: List<String>,
    val score: Int,
)
