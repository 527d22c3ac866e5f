/*
 * Serializable set of room states: lobby, in progress and finished.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

@Serializable
enum class RoomStatus {
    LOBBY,
    IN_PROGRESS,
    FINISHED,
}
