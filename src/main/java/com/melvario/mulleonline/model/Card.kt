/*
 * Immutable serializable record for one card, holding its suit, rank, deck position and separate
 * table and hand values.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

@Serializable
data class Card(
    val cardId: String,
    val suit: String,
    val rank: String,
    val deckIndex: Int,
    val tableValue: Int,
    val handValue: Int,
)
