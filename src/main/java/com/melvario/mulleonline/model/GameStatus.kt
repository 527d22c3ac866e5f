/*
 * Serializable enum that marks a game as in progress or finished.
 */
package com.melvario.mulleonline.model

import kotlinx.serialization.Serializable

@Serializable
enum class GameStatus { IN_PROGRESS, FINISHED }
