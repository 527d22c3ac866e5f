/*
 * Serializable record of one player in a room; teamId defaults to null when absent.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

@Serializable
data class RoomPlayer(
    val playerId: String,
    val firebaseUid: String,
    val displayName: String,
    val seatIndex: Int,
    val teamId: String? = null,
    val connected: Boolean,
    val isHost: Boolean,
)
