/*
 * Describes one message from the server as a flat record decoded with kotlinx.serialization, with
 * a type string alongside optional fields for rooms, game state, moves, events, errors and
 * results.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

/**
 * Every field except type has a default, so a message may omit any of them; omitted keys decode to
 * null, or to an empty list for events.
 */
@Serializable
data class ServerEnvelope(
    val type: String,
    val playerId: String? = null,
    val firebaseUid: String? = null,
    val displayName: String? = null,
    val room: Room? = null,
    val rooms: List<OpenRoom>? = null,
    val state: PersonalizedGameState? = null,
    val clientMoveId: String? = null,
    val moveNumber: Int? = null,
    val stateVersion: Int? = null,
    val events: List<GameEvent> = emptyList(),
    val reason: String? = null,
    val message: String? = null,
    val code: String? = null,
    val result: RoundResult? = null,
    val winnerId: String? = null,
    val finalScore: Map<String, Int>? = null,
    val rounds: List<RoundResult>? = null,
    val reconnectDeadline: String? = null,
)
