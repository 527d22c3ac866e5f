/*
 * Serializable build record holding its target value, owning player and optional team, cards,
 * packages, packaged flag and creation turn.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

@Serializable
data class Build(
    val buildId: String,
    val targetValue: Int,
    val ownerPlayerId: String,
    val ownerTeamId: String? = null,
    val cards: List<Card>,
    val packages: List<BuildPackage>,
    val isPackaged: Boolean,
    val createdAtTurn: Int
)
