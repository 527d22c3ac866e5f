/*
 * Holds one player's view of a game as a serializable snapshot: the room, dealer and score data,
 * this player's own hand and public data about the other players, with the winner and turn fields
 * null unless set.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, the four properties with null defaults may be absent from input and
 * then decode as null; all other properties are required.
 */
@Serializable
data class PersonalizedGameState(
    // Shared state
    val roomId: String, val rulesetId: String, val rulesetVersion: Int,
    val mode: GameMode, val players: List<PublicPlayer>, val teams: List<Team>,
    val dealerRoundNumber: Int, val currentDealerPlayerId: String,
    val dealersCompleted: List<String>, val dealNumber: Int,
    // Personalized
    val ownHand: List<Card>,
    val currentTurnPlayerId: String, val tableCards: List<Card>,
    val builds: List<Build>, val drawPileCount: Int, val moveNumber: Int,
    val stateVersion: Int, val roundEvents: List<GameEvent>,
    val currentRoundScores: Map<String, RoundScore>,
    val matchScores: Map<String, Int>, val roundHistory: List<RoundResult>,
    val status: GameStatus, val winnerId: String? = null,
    // Turn resource
    val turnId: String? = null, val turnStateVersion: Int? = null, val turnDeadline: String? = null
)
