/*
 * Holds one open room's details as a kotlinx-serializable value: mode, host name, player occupancy
 * and turn timeout.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

@Serializable
data class OpenRoom(
    val roomId: String,
    val mode: GameMode,
    val hostDisplayName: String,
    val playerCount: Int,
    val maxPlayers: Int,
    val turnTimeoutMs: Long,
    val createdAt: String,
)
