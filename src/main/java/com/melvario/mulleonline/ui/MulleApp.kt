/*
 * Root composable that turns the view model's single UI state into one full screen at a time and
 * sends each screen's user actions back to view model methods. Every read comes from the one
 * collected state object, so any state change recomposes the chosen screen and the overlays
 * together. Two effects keyed on the error message and the announcement show errors as snackbars
 * and clear announcements after a delay. Both call back into the view model to null the field,
 * which also ends the effect. A back handler maps the system back gesture to in-app navigation per
 * screen, and an announcement banner is drawn over whichever screen is shown.
 */
package com.melvario.mulleonline.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvario.mulleonline.AppConnectionState
import com.melvario.mulleonline.AppScreen
import com.melvario.mulleonline.MainViewModel
import com.melvario.mulleonline.model.GameStatus
import kotlinx.coroutines.delay

/**
 * Time in milliseconds an announcement stays before it is cleared; 2500 gives the 2.5 s banner
 * noted below.
 */
private const val ANNOUNCEMENT_AUTO_DISMISS_MS = 2500L

@Composable
fun MulleApp(viewModel: MainViewModel) {
    // Collection is tied to the lifecycle, so updates stop while the UI is below the started state
    // and resume afterwards.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Kept across recompositions so a snackbar that is already showing is not lost when state
    // changes.
    val snackbarHostState = remember { SnackbarHostState() }

    // Auto-show errors as snackbars
    LaunchedEffect(state.errorMessage) {
        // Login and reconnect are skipped because they show the error themselves (as errorMessage
        // and lastError), so on those screens the message stays in state. If a new message arrives
        // while one is showing, this effect is cancelled and restarted with the new key before
        // dismissError runs.
        if (state.errorMessage != null && state.screen != AppScreen.LOGIN && state.screen != AppScreen.RECONNECT) {
            snackbarHostState.showSnackbar(state.errorMessage!!)
            // Cleared only after the snackbar is dismissed or times out; setting it to null
            // changes the key, and the restarted effect does nothing.
            viewModel.dismissError()
        }
    }

    // Auto-dismiss announcements
    LaunchedEffect(state.announcement) {
        // A new announcement within 2500 ms restarts the effect, so the timer starts over for the
        // new text.
        if (state.announcement != null) {
            delay(ANNOUNCEMENT_AUTO_DISMISS_MS)
            // Nulling the announcement hides the overlay below through its exit animation.
            viewModel.dismissAnnouncement()
        }
    }

    // System back handler: navigate back within app instead of closing
    val backEnabled = state.screen != AppScreen.SPLASH && state.screen != AppScreen.LOGIN
    // When disabled on splash and login, back falls through to the default behaviour instead of
    // being consumed here.
    BackHandler(enabled = backEnabled) {
        when (state.screen) {
            AppScreen.CREATE_ROOM,
            AppScreen.JOIN_ROOM,
            AppScreen.OPEN_ROOMS,
            AppScreen.RULES,
            AppScreen.PROFILE -> viewModel.navigate(AppScreen.MAIN_MENU)
            // Settings is left through leaveSettings rather than a fixed screen, because it can be
            // opened from login, reconnect or the main menu.
            AppScreen.SETTINGS -> viewModel.leaveSettings()
            AppScreen.LOBBY -> viewModel.leaveRoom()
            // Same rule as the scoreboard's onBack below, and the two must stay in step: status
            // FINISHED goes to GAME_OVER, while any other status or a null game goes to GAME.
            AppScreen.SCOREBOARD -> {
                val status = state.game?.status
                viewModel.navigate(if (status == GameStatus.FINISHED) AppScreen.GAME_OVER else AppScreen.GAME)
            }
            AppScreen.GAME_OVER -> viewModel.leaveRoom()
            // Back during play opens the scoreboard rather than leaving the room.
            AppScreen.GAME -> viewModel.navigate(AppScreen.SCOREBOARD)
            else -> {}
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Surface(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            color = MaterialTheme.colorScheme.background
        ) {
            // Exactly one screen is composed for the current AppScreen value.
            when (state.screen) {
                AppScreen.SPLASH -> SplashScreen()

                AppScreen.LOGIN -> LoginScreen(
                    errorMessage = state.errorMessage,
                    currentServerUrl = state.serverUrl,
                    onLogin = viewModel::authenticate,
                    onOpenSettings = { viewModel.navigate(AppScreen.SETTINGS) }
                )

                // The leave warning shows only when the connection state is RECONNECT_FAILED.
                AppScreen.RECONNECT -> ReconnectScreen(
                    secondsRemaining = state.reconnectCountdownSeconds,
                    attempt = state.reconnectAttempt,
                    showLeaveWarning = state.connectionState == AppConnectionState.RECONNECT_FAILED,
                    lastError = state.errorMessage,
                    onRetryNow = viewModel::retryReconnect,
                    onLeaveRoomAndExit = viewModel::cancelReconnectAndGoToMainMenu,
                    onOpenSettings = viewModel::openSettingsFromReconnect
                )

                // A missing profile shows an empty name rather than failing.
                AppScreen.MAIN_MENU -> MainMenuScreen(
                    displayName = state.profile?.displayName ?: "",
                    onCreateRoom = { viewModel.navigate(AppScreen.CREATE_ROOM) },
                    onJoinRoom = { viewModel.navigate(AppScreen.JOIN_ROOM) },
                    onJoinRandom = viewModel::navigateToOpenRooms,
                    onRules = { viewModel.navigate(AppScreen.RULES) },
                    onSettings = { viewModel.navigate(AppScreen.SETTINGS) },
                    onMyProfile = { viewModel.navigate(AppScreen.PROFILE) }
                )

                AppScreen.PROFILE -> ProfileScreen(
                    profile = state.profile,
                    onBack = { viewModel.navigate(AppScreen.MAIN_MENU) }
                )

                AppScreen.SETTINGS -> SettingsScreen(
                    currentServerUrl = state.serverUrl,
                    onSaveServerUrl = viewModel::saveServerUrl,
                    onBack = viewModel::leaveSettings
                )

                AppScreen.OPEN_ROOMS -> OpenRoomsScreen(
                    rooms = state.openRooms,
                    isLoading = state.openRoomsLoading,
                    onJoin = viewModel::joinRoom,
                    onRefresh = viewModel::refreshOpenRooms,
                    onBack = { viewModel.navigate(AppScreen.MAIN_MENU) }
                )

                AppScreen.JOIN_ROOM -> JoinRoomScreen(
                    onJoin = viewModel::joinRoom,
                    onBack = { viewModel.navigate(AppScreen.MAIN_MENU) }
                )

                AppScreen.CREATE_ROOM -> CreateRoomScreen(
                    onCreate = viewModel::createRoom,
                    onBack = { viewModel.navigate(AppScreen.MAIN_MENU) }
                )

                AppScreen.RULES -> RulesScreen(
                    onBack = { viewModel.navigate(AppScreen.MAIN_MENU) }
                )

                // myPlayerId is null when no profile is loaded.
                AppScreen.LOBBY -> LobbyScreen(
                    room = state.room,
                    myPlayerId = state.profile?.playerId,
                    onStart = viewModel::startGame,
                    onLeave = viewModel::leaveRoom
                )

                // The table screen receives the whole state rather than selected fields.
                AppScreen.GAME -> GameTableScreen(
                    state = state,
                    onSelectHand = viewModel::selectHandCard,
                    onToggleTable = viewModel::toggleTableCard,
                    onToggleBuild = viewModel::toggleBuild,
                    onCapture = viewModel::captureSelectedCards,
                    onBuild = viewModel::buildSelectedCards,
                    onPlace = viewModel::placeSelectedCard,
                    onCancel = viewModel::cancelSelection,
                    onScoreboard = { viewModel.navigate(AppScreen.SCOREBOARD) }
                )

                // Reaching the scoreboard from game over and pressing back returns to game over
                // once the game is FINISHED.
                AppScreen.SCOREBOARD -> ScoreboardScreen(
                    game = state.game,
                    lastRound = state.lastRoundResult,
                    onBack = {
                        val status = state.game?.status
                        viewModel.navigate(
                            if (status == GameStatus.FINISHED) AppScreen.GAME_OVER
                            else AppScreen.GAME
                        )
                    }
                )

                // Rematch reuses the same startGame call as the lobby's start button.
                AppScreen.GAME_OVER -> GameOverScreen(
                    state = state,
                    onScoreboard = { viewModel.navigate(AppScreen.SCOREBOARD) },
                    onRematch = viewModel::startGame,
                    onLeave = viewModel::leaveRoom
                )
            }

            // Top-of-screen announcement overlay (auto-dismisses after 2.5 s)
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter
            ) {
                // Declared after the screen inside the same Surface, so it is drawn on top of it.
                // Visibility follows the announcement being non-null.
                AnimatedVisibility(
                    visible = state.announcement != null,
                    enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                ) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 16.dp),
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.primary,
                        shadowElevation = 8.dp
                    ) {
                        // The fallback matters during the exit animation: the content is still
                        // composed after the announcement is set to null, so the text goes blank
                        // while it slides out.
                        Text(
                            text = state.announcement ?: "",
                            modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                }
            }
        }
    }
}
