/*
 * Serializable group of cards listed in a build's packages, with an id and value.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

@Serializable
data class BuildPackage(
    val packageId: String,
    val cards: List<Card>,
    val value: Int
)
