/*
 * Holds one serializable game event: only the type string is required, and every other field
 * defaults to null, an empty card list or zero.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

/**
 * Because each field except type has a default, kotlinx.serialization lets incoming data omit it.
 */
@Serializable
data class GameEvent(
    val type: String,
    val eventId: String? = null,
    val clientMoveId: String? = null,
    val playerId: String? = null,
    val teamId: String? = null,
    val dealerPlayerId: String? = null,
    val message: String? = null,
    val playedCard: Card? = null,
    val matchingCards: List<Card> = emptyList(),
    val mulleCount: Int = 0,
    val mullePoints: Int = 0,
    val turnId: String? = null,
    val turnStateVersion: Int? = null,
    val stateVersion: Int? = null
)
