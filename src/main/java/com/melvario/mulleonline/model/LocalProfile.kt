/*
 * Plain record linking a player id, a Firebase uid and a display name; unlike the other models, it
 * is not marked @Serializable.
 */
package com.melvario.mulleonline.model

data class LocalProfile(
    val playerId: String,
    val firebaseUid: String,
    val displayName: String,
)
