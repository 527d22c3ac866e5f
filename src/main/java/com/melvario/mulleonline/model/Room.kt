/*
 * Holds a serializable snapshot of a game room: its mode, ruleset, players, status, host and
 * creation and update times.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

/**
 * Only visibility and turnTimeoutMs have defaults; the timeout default is 2 * 60 * 1000 = 120000
 * ms, two minutes.
 */
@Serializable
data class Room(
    val roomId: String,
    val mode: GameMode,
    val isPrivate: Boolean,
    val visibility: RoomVisibility = RoomVisibility.PRIVATE,
    val turnTimeoutMs: Long = 2 * 60 * 1000L,
    val rulesetId: String,
    val rulesetVersion: Int,
    val players: List<RoomPlayer>,
    val status: RoomStatus,
    val hostPlayerId: String,
    val createdAt: String,
    val updatedAt: String,
)
