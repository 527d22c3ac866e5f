package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

/**
 * Resultatet av en completed round.
 */
@Serializable
data class RoundResult(
    // Rundans nummer i matchen (1,2,3...).
    val roundNumber: Int,
    // Vilken ruleset rundan spelades med.
    val rulesetId: String,
    // Versionen av ruleset för rundan.
    val rulesetVersion: Int,
    // Dealerns playerId.
    val dealerPlayerId: String,
    // Dealerns team-id, om det finns.
    val dealerTeamId: String? = null,
    // Antal deals i rundan.
    val dealCount: Int,
    // Spelarens rundintäkt per playerId.
    // key = playerId, value = RoundScore.
    val scores: Map<String, RoundScore>,
    // key = playerId, value = currentScore (ackumulerad matchscore).
    val matchScores: Map<String, Int>
)
