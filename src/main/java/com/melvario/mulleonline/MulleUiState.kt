package com.melvario.mulleonline

import com.melvario.mulleonline.model.LocalProfile
import com.melvario.mulleonline.model.OpenRoom
import com.melvario.mulleonline.model.PersonalizedGameState
import com.melvario.mulleonline.model.Room
import com.melvario.mulleonline.model.RoundResult

/**
 * Defaults are the launch state: splash screen, no profile, room or game, and busy true
 * while connectionState is still DISCONNECTED.
 */
data class MulleUiState(
    val screen: AppScreen = AppScreen.SPLASH,
    val profile: LocalProfile? = null,
    val room: Room? = null,
    val game: PersonalizedGameState? = null,
    val selectedHandCardId: String? = null,
    val selectedTableCardIds: Set<String> = emptySet(),
    val selectedBuildIds: Set<String> = emptySet(),
    val lastRoundResult: RoundResult? = null,
    val announcement: String? = null,
    val errorMessage: String? = null,
    val serverUrl: String = "wss://api.cardserver.example",
    val busy: Boolean = true,
    val connectionState: AppConnectionState = AppConnectionState.DISCONNECTED,
    val reconnectCountdownSeconds: Int = 60,
    val reconnectAttempt: Int = 0,
    val openRooms: List<OpenRoom> = emptyList(),
    val openRoomsLoading: Boolean = false,
)
