/*
 * Serializable choice of whether a room is private or public.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

@Serializable
enum class RoomVisibility {
    PRIVATE,
    PUBLIC,
}
