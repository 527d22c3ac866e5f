/*
 * Serializable player record holding hand size as a count, plus seat, team, connection and host
 * flags.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

/**
 * Only teamId has a default, so decoding accepts data without it.
 */
@Serializable
data class PublicPlayer(
    val playerId: String,
    val displayName: String,
    val seatIndex: Int,
    val teamId: String? = null,
    val handCount: Int,
    val connected: Boolean,
    val isHost: Boolean,
    val timeoutCount: Int,
    val dealerRoundsCompleted: Int,
)
