/*
 * Runs the app's sign-in, room and game flow and publishes it as one MulleUiState flow that the UI
 * observes. Startup signs in anonymously, opens a WebSocket with the token and waits for the
 * backend's AUTHENTICATED or AUTH_FAILED message. Two collectors started in init feed server
 * messages into handleServerMessage and socket phases into handleConnectionState, and both update
 * the shared state. User moves are checked against the current selection and then sent through
 * send, which writes only while the socket is authenticated. When an authenticated socket drops
 * inside a room, a reconnect loop with backoff and a grace deadline runs beside a countdown job;
 * the intentionalDisconnect, hasAuthenticated and reconnectPaused flags and the connection id
 * decide which socket events are acted on.
 */
package com.melvario.mulleonline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvario.mulleonline.auth.FirebaseAuthGateway
import com.melvario.mulleonline.model.GameEvent
import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.GameStatus
import com.melvario.mulleonline.model.LocalProfile
import com.melvario.mulleonline.model.PersonalizedGameState
import com.melvario.mulleonline.model.RoomVisibility
import com.melvario.mulleonline.model.ServerEnvelope
import com.melvario.mulleonline.network.ClientMessages
import com.melvario.mulleonline.network.ConnectionPhase
import com.melvario.mulleonline.network.ConnectionState
import com.melvario.mulleonline.network.WebSocketGateway
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The timing parameters default to the companion constants, so every timeout, grace period and
 * overlay debounce used below can be set per instance.
 */
class MainViewModel(
    internal val authRepository: FirebaseAuthGateway,
    internal val webSocketClient: WebSocketGateway,
    private val serverUrlStore: ServerUrlStore,
    defaultServerUrl: String,
    internal val logger: MulleLogger,
    private val firebaseSignInTimeoutMs: Long = FIREBASE_SIGN_IN_TIMEOUT_MS,
    private val webSocketAuthTimeoutMs: Long = WEBSOCKET_AUTH_TIMEOUT_MS,
    private val reconnectGraceMs: Long = RECONNECT_GRACE_MS,
    internal val reconnectAttemptTimeoutMs: Long = RECONNECT_ATTEMPT_TIMEOUT_MS,
    private val reconnectOverlayDelayMs: Long = RECONNECT_OVERLAY_DELAY_MS
) : ViewModel() {
    /**
     * Result of the startup handshake, completed by the message and connection handlers and
     * awaited inside authenticate.
     */
    internal enum class BackendAuthenticationResult { AUTHENTICATED, REJECTED, CONNECTION_FAILED }
    /**
     * Result of one reconnect attempt. It is kept apart from the startup result because the
     * handlers choose which deferred to complete by whether a reconnect is in progress.
     */
    internal enum class ReconnectResult { AUTHENTICATED, REJECTED, CONNECTION_FAILED }

    internal companion object {
        const val FIREBASE_SIGN_IN_TIMEOUT_MS = 15_000L
        const val WEBSOCKET_AUTH_TIMEOUT_MS = 15_000L
        const val CONNECTION_ERROR_MESSAGE = "Kunde inte ansluta. Kontrollera internet och serveradress."
        const val RECONNECT_GRACE_MS = 60_000L
        const val RECONNECT_OVERLAY_DELAY_MS = 1_000L
        const val RECONNECT_ATTEMPT_TIMEOUT_MS = 8_000L
        /**
         * Backoff between reconnect attempts, indexed by attempt number with the last entry
         * repeated. After fast failures the waits run 500, 1000, 2000, 4000, 5000, 5000 ms and so
         * on, unless the first attempt is immediate.
         */
        val RECONNECT_DELAYS_MS = longArrayOf(500L, 1_000L, 2_000L, 4_000L, 5_000L)
        const val TIMEOUT_ANNOUNCEMENT = "Tiden tog slut. Ett kort lades automatiskt."
        const val MULLE_ANNOUNCEMENT = "Mulle!"
        const val TABBE_ANNOUNCEMENT = "Tabbe!"
        const val BOAT_ANNOUNCEMENT = "Båt — sista given"
        const val PLAYER_RECONNECTED_ANNOUNCEMENT = "Spelaren är tillbaka."
        /**
         * Announcements in this set are dropped when a newer state version arrives or a move is
         * accepted. The "player disconnected" text is not in the set, so those two paths leave it
         * on screen.
         */
        val TRANSIENT_GAME_ANNOUNCEMENTS = setOf(
            TIMEOUT_ANNOUNCEMENT,
            MULLE_ANNOUNCEMENT,
            TABBE_ANNOUNCEMENT,
            BOAT_ANNOUNCEMENT,
            PLAYER_RECONNECTED_ANNOUNCEMENT
        )
    }

    /**
     * The saved server URL is loaded once at construction, and defaultServerUrl is used only when
     * the store supplies no value.
     */
    internal val _uiState = MutableStateFlow(MulleUiState(serverUrl = serverUrlStore.load(defaultServerUrl)))
    val uiState: StateFlow<MulleUiState> = _uiState.asStateFlow()
    /**
     * Turn id of the last timeout that was announced. It is kept across rooms and is never reset
     * by resetMulleEventTracking, so the same timed-out turn is announced once.
     */
    private var lastAnnouncedTimeoutTurnId: String? = null
    /**
     * True only between an AUTHENTICATED message and the next restart, rejection or disconnect
     * outside a room. send and beginReconnect both require it.
     */
    private var hasAuthenticated = false
    private var startupJob: Job? = null
    /**
     * These two fields are set only while authenticate waits for the backend, so a DISCONNECTED in
     * that window completes the startup wait instead of starting a reconnect.
     */
    private var awaitingBackendAuthentication = false
    private var backendAuthenticationResult: CompletableDeferred<BackendAuthenticationResult>? = null
    private var reconnectJob: Job? = null
    private var reconnectCountdownJob: Job? = null
    /**
     * Screen to restore after a reconnect succeeds. It is captured when the loop begins, because
     * the UI may have moved to the reconnect overlay by then.
     */
    private var reconnectReturnScreen: AppScreen? = null
    /**
     * When true, handleConnectionState ignores the next DISCONNECTED. Every deliberate close sets
     * it first, and each new connect attempt clears it.
     */
    internal var intentionalDisconnect = false
    internal var reconnectAuthenticationResult: CompletableDeferred<ReconnectResult>? = null
    /**
     * Set while the user is in settings opened from the reconnect screen. beginReconnect does
     * nothing until leaveSettings, retryReconnect or saveServerUrl clears it.
     */
    private var reconnectPaused = false
    /**
     * Highest connection id seen so far. States from sockets with lower ids are dropped in
     * handleConnectionState.
     */
    internal var activeConnectionId = 0L
    private var trackedEventRoomId: String? = null
    /**
     * These three fields track which game events have already been announced for
     * trackedEventRoomId. Each event id is queued at most once while that room stays tracked.
     */
    private val seenGameEventIds = linkedSetOf<String>()
    private val pendingGameAnnouncements = ArrayDeque<String>()

    init {
        // The collectors start before authenticate, so messages and phases from the first
        // connection are not missed.
        viewModelScope.launch { webSocketClient.messages.collect(::handleServerMessage) }
        viewModelScope.launch { webSocketClient.connectionState.collect(::handleConnectionState) }
        authenticate()
    }

    /**
     * Restarts sign-in from scratch: it cancels any startup or reconnect in progress, closes the
     * current socket and launches a new startup coroutine.
     */
    fun authenticate() {
        startupJob?.cancel()
        cancelReconnect("authentication restart")
        awaitingBackendAuthentication = false
        // Cancelling the old deferred makes any code still awaiting it fail with cancellation
        // instead of waiting for a reply that will not come.
        backendAuthenticationResult?.cancel()
        // Closing the old socket is marked intentional so its DISCONNECTED state is ignored.
        intentionalDisconnect = true
        webSocketClient.close()
        // Cleared so that a DISCONNECTED arriving before the new handshake is ignored, rather than
        // starting a reconnect or showing an error.
        hasAuthenticated = false
        reconnectPaused = false
        startupJob = viewModelScope.launch {
            logger.info("screen transition ${_uiState.value.screen} -> ${AppScreen.SPLASH} reason=authentication started")
            _uiState.value = _uiState.value.copy(
                screen = AppScreen.SPLASH,
                profile = null,
                room = null,
                game = null,
                errorMessage = null,
                busy = true,
                connectionState = AppConnectionState.CONNECTING
            )
            val token = try {
                // The anonymous sign-in is bounded by firebaseSignInTimeoutMs, 15 s by default.
                withTimeout(firebaseSignInTimeoutMs) { authRepository.signInAnonymously() }
            } catch (_: TimeoutCancellationException) {
                logger.error("Auth timeout")
                // The handshake flags are not set yet at this point, so the early return has
                // nothing to undo besides the UI state.
                showStartupError(CONNECTION_ERROR_MESSAGE); return@launch
            } catch (cancelled: CancellationException) {
                // Cancelled by a newer startup or onCleared: no failure, and the UI state is not this one's.
                throw cancelled
            } catch (throwable: Throwable) {
                logger.error("Firebase sign-in failed", throwable)
                showStartupError("Kunde inte logga in anonymt. ${throwable.message ?: "Kontrollera Firebase-konfigurationen."}"); return@launch
            }
            // Wait for the backend's AUTHENTICATED or AUTH_FAILED reply on the new connection.
            val authenticated = CompletableDeferred<BackendAuthenticationResult>()
            // The deferred and the waiting flag are set before connect, so an AUTHENTICATED or a
            // disconnect that arrives at once finds them.
            backendAuthenticationResult = authenticated
            awaitingBackendAuthentication = true
            try {
                // One timeout covers both connecting and the backend's reply. After AUTHENTICATED
                // or REJECTED, handleServerMessage has already set the screen, so only
                // CONNECTION_FAILED needs handling here.
                when (withTimeout(webSocketAuthTimeoutMs) { intentionalDisconnect = false; webSocketClient.connect(_uiState.value.serverUrl, token); authenticated.await() }) {
                    BackendAuthenticationResult.AUTHENTICATED,
                    BackendAuthenticationResult.REJECTED -> Unit
                    BackendAuthenticationResult.CONNECTION_FAILED -> failBackendAuthentication(CONNECTION_ERROR_MESSAGE)
                }
            } catch (_: TimeoutCancellationException) { logger.error("Connection timeout"); failBackendAuthentication(CONNECTION_ERROR_MESSAGE) }
            catch (cancelled: CancellationException) { throw cancelled }
            catch (throwable: Throwable) { logger.error("WebSocket connection failed", throwable); failBackendAuthentication(CONNECTION_ERROR_MESSAGE) }
            finally {
                // Runs on success, failure and cancellation, so later DISCONNECTED events stop
                // being routed to this startup.
                awaitingBackendAuthentication = false
                backendAuthenticationResult = null
            }
        }
    }

    /**
     * Clears any error so that a message from one screen does not carry over to the next.
     */
    fun navigate(screen: AppScreen) {
        logger.info("screen transition ${_uiState.value.screen} -> $screen reason=navigate")
        _uiState.value = _uiState.value.copy(screen = screen, errorMessage = null)
    }
    /**
     * By default a room is private and a turn times out after 120000 ms.
     */
    fun createRoom(mode: GameMode, visibility: RoomVisibility = RoomVisibility.PRIVATE, turnTimeoutMs: Long = 120_000L) {
        send(ClientMessages.createRoom(mode, visibility, turnTimeoutMs))
    }
    fun joinRoom(roomCode: String) {
        // A blank code is rejected locally and never sent. Other codes are trimmed before sending.
        if (roomCode.isBlank()) {
            showError("Skriv in en rumskod.")
            return
        }
        send(ClientMessages.joinRoom(roomCode.trim()))
    }
    fun listOpenRooms() {
        // The loading flag is cleared when OPEN_ROOMS arrives, or when an ERROR arrives while the
        // open-rooms screen is showing.
        _uiState.value = _uiState.value.copy(openRoomsLoading = true)
        send(ClientMessages.listOpenRooms())
    }
    fun refreshOpenRooms() = listOpenRooms()
    fun navigateToOpenRooms() {
        navigate(AppScreen.OPEN_ROOMS)
        listOpenRooms()
    }
    fun leaveRoom() {
        // This must be read before cancelReconnect, because that call nulls reconnectJob.
        val reconnecting = reconnectJob?.isActive == true || _uiState.value.connectionState == AppConnectionState.RECONNECTING
        cancelReconnect("room left")
        reconnectPaused = false
        val roomId = _uiState.value.room?.roomId
        // The leave message goes out only over a live authenticated socket that is not
        // mid-reconnect. Otherwise the room is dropped on the client side only.
        if (!reconnecting && roomId != null && webSocketClient.connectionState.value.phase == ConnectionPhase.AUTHENTICATED) {
            send(ClientMessages.leaveRoom(roomId))
        }
        if (reconnecting) {
            intentionalDisconnect = true
            webSocketClient.close()
            // Clearing this stops any further reconnect for the old room. A new sign-in starts
            // below, so later rooms can be created or joined.
            hasAuthenticated = false
        }
        resetMulleEventTracking()
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.MAIN_MENU,
            room = null,
            game = null,
            errorMessage = null,
            connectionState = if (hasAuthenticated) AppConnectionState.AUTHENTICATED else AppConnectionState.DISCONNECTED
        )
        logger.info("room state cleared")
        // The sign-in restarts only after the room is cleared, so the AUTHENTICATED handler sends
        // the user to the main menu.
        if (reconnecting) authenticate()
    }
    fun startGame() {
        _uiState.value.room?.roomId?.let { send(ClientMessages.startGame(it)) }
    }
    fun selectHandCard(cardId: String) {
        _uiState.value = _uiState.value.copy(selectedHandCardId = cardId, errorMessage = null)
    }
    fun toggleTableCard(cardId: String) {
        val selected = _uiState.value.selectedTableCardIds.toMutableSet()
        // add returns false when the id is already selected, so a second tap removes it.
        if (!selected.add(cardId)) selected.remove(cardId)
        _uiState.value = _uiState.value.copy(selectedTableCardIds = selected)
    }
    fun toggleBuild(buildId: String) {
        val selected = _uiState.value.selectedBuildIds.toMutableSet()
        if (!selected.add(buildId)) selected.remove(buildId)
        _uiState.value = _uiState.value.copy(selectedBuildIds = selected)
    }
    fun cancelSelection() {
        _uiState.value = _uiState.value.copy(
            selectedHandCardId = null,
            selectedTableCardIds = emptySet(),
            selectedBuildIds = emptySet(),
            errorMessage = null
        )
    }
    fun placeSelectedCard() {
        // requireMoveState has already checked the turn and that a hand card id is selected, which
        // the non-null assertion below relies on.
        val state = requireMoveState() ?: return
        // Mulle rules: when a legal capture is available, the player must capture
        // instead of laying a card on the table.
        if (hasLegalCapture(state.ownHand, state.tableCards, state.builds)) {
            showError("Du måste ta stick om du kan.")
            return
        }
        // Each move carries a new random UUID and the state version it was based on, so the server
        // can match the move to that state.
        send(
            ClientMessages.place(
                state.roomId,
                _uiState.value.selectedHandCardId!!,
                UUID.randomUUID().toString(),
                state.stateVersion
            )
        )
    }
    /**
     * Works out the build's target value from the selection in one of four cases, checks the
     * result against 1..16 and sends it together with the raw selected ids.
     */
    fun buildSelectedCards() {
        val state = requireMoveState() ?: return
        val played = state.ownHand.firstOrNull { it.cardId == _uiState.value.selectedHandCardId } ?: run {
            showError("Välj ett kort på handen.")
            return
        }
        val selectedTableCards = state.tableCards.filter { _uiState.value.selectedTableCardIds.contains(it.cardId) }
        val selectedBuilds = state.builds.filter { _uiState.value.selectedBuildIds.contains(it.buildId) }
        // Cards that isSpecialHandCard accepts are refused as the played card of a build.
        if (isSpecialHandCard(played)) {
            showError("Lillan, Storan och ess får inte användas som byggkort.")
            return
        }

        // Example for the first case: played value 3 onto one table card of value 5 gives a target
        // of 8.
        val targetValue = when {
            selectedBuilds.isEmpty() && selectedTableCards.size == 1 ->
                tableValueFor(played) + tableValueFor(selectedTableCards.single())
            selectedBuilds.isEmpty() && selectedTableCards.size > 1 -> {
                // With several table cards, the target comes from the values of the player's other
                // hand cards within 1..16, and the first one canPartitionBuildTarget accepts wins,
                // in hand order.
                val candidates = state.ownHand
                    .filter { it.cardId != played.cardId }
                    .map { handValueFor(it) }
                    .distinct()
                    .filter { it in 1..16 }
                candidates.firstOrNull { value ->
                    canPartitionBuildTarget(played, selectedTableCards, value)
                } ?: run {
                    showError("Korten kan inte bilda ett giltigt bygge.")
                    return
                }
            }
            // Adding to existing builds requires every selected build to share one target, and
            // that the played card plus the selected table cards make exactly that target. The
            // target then stays the same.
            selectedBuilds.isNotEmpty() &&
                selectedBuilds.all { it.targetValue == selectedBuilds.first().targetValue } &&
                tableValueFor(played) + captureGroupValueFor(selectedTableCards) ==
                selectedBuilds.first().targetValue ->
                selectedBuilds.first().targetValue
            // A single unpackaged build with no table cards can be raised or lowered by the played
            // card's table value. Example: target 7 and played 3 gives 10 first and then 4, each
            // offered only if another hand card has that hand value.
            selectedBuilds.size == 1 && selectedTableCards.isEmpty() && !selectedBuilds.single().isPackaged -> {
                val currentTarget = selectedBuilds.single().targetValue
                val addition = tableValueFor(played)
                val options = buildList {
                    val plus = currentTarget + addition
                    if (plus in 1..16 && state.ownHand.any { it.cardId != played.cardId && handValueFor(it) == plus }) {
                        add(plus)
                    }
                    val minus = currentTarget - addition
                    if (minus in 1..16 && state.ownHand.any { it.cardId != played.cardId && handValueFor(it) == minus }) {
                        add(minus)
                    }
                }
                options.firstOrNull() ?: run {
                    showError("Du måste ha ett kort på handen som matchar byggets nya värde.")
                    return
                }
            }
            else -> {
                showError("Välj ett bordskort för ett nytt bygge eller ett bygge att paketera.")
                return
            }
        }
        // This catches out-of-range results from the first and third cases, which are not
        // range-checked on their own.
        if (targetValue !in 1..16) {
            showError("Byggets värde måste vara mellan 1 och 16.")
            return
        }
        send(
            ClientMessages.build(
                state.roomId,
                played.cardId,
                _uiState.value.selectedTableCardIds,
                _uiState.value.selectedBuildIds,
                targetValue,
                UUID.randomUUID().toString(),
                state.stateVersion
            )
        )
    }
    /**
     * Checks a capture locally and then sends it with the table cards grouped by
     * partitionCaptureGroups.
     */
    fun captureSelectedCards() {
        val state = requireMoveState() ?: return
        val played = state.ownHand.firstOrNull { it.cardId == _uiState.value.selectedHandCardId } ?: run {
            showError("Välj ett kort på handen.")
            return
        }
        val selected = state.tableCards.filter { _uiState.value.selectedTableCardIds.contains(it.cardId) }
        // These cards may capture only builds, so any selected table card rejects the move.
        if (isSpecialHandCard(played) && selected.isNotEmpty()) {
            showError("Lillan, Storan och ess måste ta ett bygge.")
            return
        }
        // If any selected card forms a loose Mulle with the played card, exactly that one table
        // card may be taken, with no builds.
        if (selected.any { isLooseMulleCard(played, it) } && (selected.size != 1 || _uiState.value.selectedBuildIds.isNotEmpty())) {
            showError("Vid Mulle får du bara ta de två lika korten.")
            return
        }
        val target = handValueFor(played)
        val groups = partitionCaptureGroups(selected, played)
        // A null result means the selection cannot be grouped. An empty grouping is accepted only
        // when builds are selected.
        if (groups == null || (groups.isEmpty() && _uiState.value.selectedBuildIds.isEmpty())) {
            showError("Ogiltigt drag.")
            logger.info("capture selection rejected locally target=$target selected=${selected.map { it.cardId }}")
            return
        }
        send(
            ClientMessages.capture(
                state.roomId,
                played.cardId,
                groups.map { group -> group.map { it.cardId } },
                _uiState.value.selectedBuildIds,
                UUID.randomUUID().toString(),
                state.stateVersion
            )
        )
    }
    fun saveServerUrl(serverUrl: String) {
        val normalized = serverUrl.trim()
        // Only WebSocket schemes are accepted, and invalid input is neither saved nor used.
        if (!normalized.startsWith("ws://") && !normalized.startsWith("wss://")) {
            showError("Serveradressen måste börja med ws:// eller wss://."); return
        }
        serverUrlStore.save(normalized)
        _uiState.value = _uiState.value.copy(errorMessage = null, serverUrl = normalized)
        // Inside a room with a profile, the new address is tried through an immediate reconnect
        // that keeps the room. Otherwise sign-in restarts from the splash screen.
        if (_uiState.value.room != null && _uiState.value.profile != null) {
            reconnectPaused = false
            beginReconnect(immediate = true)
        } else {
            authenticate()
        }
    }

    /**
     * Uses the same split as saveServerUrl: with a room it reconnects at once, and without one it
     * signs in again.
     */
    fun retryReconnect() {
        if (_uiState.value.room != null && _uiState.value.profile != null) {
            reconnectPaused = false
            beginReconnect(immediate = true)
        } else {
            authenticate()
        }
    }

    /**
     * Gives up on the room entirely. The socket is closed on purpose and the room, game and event
     * tracking are cleared before a normal sign-in, which then lands on the main menu.
     */
    fun cancelReconnectAndGoToMainMenu() {
        cancelReconnect("user cancelled")
        reconnectPaused = false
        intentionalDisconnect = true
        webSocketClient.close()
        resetMulleEventTracking()
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.MAIN_MENU,
            room = null,
            game = null,
            errorMessage = null,
            connectionState = AppConnectionState.DISCONNECTED,
            reconnectAttempt = 0
        )
        logger.info("reconnect cancelled; returning through normal authentication")
        authenticate()
    }
    /**
     * Stops reconnecting but keeps room and game in the state, so leaveSettings can resume the
     * same room. The pause flag stops a DISCONNECTED or a foreground event from restarting the
     * loop meanwhile.
     */
    fun openSettingsFromReconnect() {
        cancelReconnect("settings opened")
        reconnectPaused = true
        intentionalDisconnect = true
        webSocketClient.close()
        logger.info("screen transition ${_uiState.value.screen} -> ${AppScreen.SETTINGS} reason=reconnect settings")
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.SETTINGS,
            errorMessage = null,
            busy = false,
            connectionState = AppConnectionState.DISCONNECTED
        )
    }

    fun leaveSettings() {
        // Resumes only if the pause came from the reconnect screen and a room is still present.
        // Otherwise this is ordinary navigation, to login when no profile exists.
        if (reconnectPaused && _uiState.value.room != null) {
            reconnectPaused = false
            beginReconnect(immediate = true)
        } else {
            navigate(if (_uiState.value.profile == null) AppScreen.LOGIN else AppScreen.MAIN_MENU)
        }
    }

    /**
     * On return to the foreground, a live socket with a room asks for fresh state. A dropped
     * socket with an authenticated room restarts the reconnect unless paused, and any other phase
     * is left alone.
     */
    fun onAppForegrounded() {
        logger.info("app foregrounded phase=${webSocketClient.connectionState.value.phase} room=${_uiState.value.room != null}")
        if (webSocketClient.connectionState.value.phase == ConnectionPhase.AUTHENTICATED && _uiState.value.room != null) {
            send(ClientMessages.requestState(_uiState.value.room!!.roomId))
        } else if (webSocketClient.connectionState.value.phase == ConnectionPhase.DISCONNECTED &&
            _uiState.value.room != null && hasAuthenticated && !reconnectPaused
        ) {
            beginReconnect()
        }
    }

    // Shows the next queued game announcement, if any.
    fun dismissAnnouncement() {
        // When the queue is empty this sets the announcement to null, which hides it.
        _uiState.value = _uiState.value.copy(announcement = pendingGameAnnouncements.removeFirstOrNull())
    }

    fun dismissError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
    private fun requireMoveState(): PersonalizedGameState? {
        // With no game the method returns null without an error, so move buttons do nothing
        // outside a game.
        val state = _uiState.value.game ?: return null
        if (state.currentTurnPlayerId != _uiState.value.profile?.playerId) {
            showError("Det är inte din tur.")
            return null
        }
        if (_uiState.value.selectedHandCardId == null) {
            showError("Välj ett kort på handen.")
            return null
        }
        return state
    }

    /**
     * Dispatches on the message type string. Types not listed here are ignored.
     */
    internal fun handleServerMessage(message: ServerEnvelope) {
        when (message.type) {
            "AUTHENTICATED" -> {
                logger.info("AUTHENTICATED received connectionId=$activeConnectionId")
                // Completing the startup deferred here lets authenticate's await return
                // AUTHENTICATED. When no startup is waiting, the field is null and nothing
                // happens.
                backendAuthenticationResult?.complete(BackendAuthenticationResult.AUTHENTICATED)
                hasAuthenticated = true
                // All three profile fields are required, and a missing one makes requireNotNull
                // throw.
                val profile = LocalProfile(requireNotNull(message.playerId), requireNotNull(message.firebaseUid), requireNotNull(message.displayName))
                val reconnecting = reconnectJob?.isActive == true || _uiState.value.connectionState == AppConnectionState.RECONNECTING
                // A reconnect returns to the screen saved when it began, and a first sign-in with
                // no room goes to the main menu. Otherwise the current screen is kept.
                val destination = if (reconnecting) reconnectReturnScreen ?: destinationForCurrentRoom()
                else if (_uiState.value.room == null) AppScreen.MAIN_MENU else _uiState.value.screen
                _uiState.value = _uiState.value.copy(
                    screen = destination,
                    profile = profile,
                    errorMessage = null,
                    busy = false,
                    connectionState = if (_uiState.value.game != null) AppConnectionState.IN_GAME else if (_uiState.value.room != null) AppConnectionState.IN_ROOM else AppConnectionState.AUTHENTICATED
                )
                // The reconnect deferred is completed before completeReconnectSuccess cancels the
                // loop, which also resets the reconnect fields.
                if (reconnecting) {
                    reconnectAuthenticationResult?.complete(ReconnectResult.AUTHENTICATED)
                    completeReconnectSuccess()
                }
            }
            "OPEN_ROOMS" -> _uiState.value = _uiState.value.copy(openRooms = message.rooms ?: emptyList(), openRoomsLoading = false)
            "ROOM_CREATED", "ROOM_UPDATED" -> {
                logger.info("${message.type} received")
                // Any room payload moves the UI to the lobby. A message without a room changes
                // nothing.
                message.room?.let { _uiState.value = _uiState.value.copy(screen = AppScreen.LOBBY, room = it, errorMessage = null, connectionState = AppConnectionState.IN_ROOM) }
            }
            "GAME_STARTED", "STATE_UPDATE" -> { logger.info("${message.type} received"); message.state?.let { acceptGameState(it, message.events) } }
            "MOVE_ACCEPTED" -> {
                // An accepted move clears the local selection and any transient announcement,
                // including queued ones.
                cancelSelection()
                clearMoveFeedback()
            }
            "MOVE_REJECTED" -> {
                showError(message.reason.toFriendlyServerError(message.message))
                // After a rejection the client asks for the authoritative state, so a stale
                // stateVersion or hand is replaced.
                _uiState.value.room?.roomId?.let { send(ClientMessages.requestState(it)) }
            }
            "ROUND_ENDED" -> _uiState.value = _uiState.value.copy(screen = AppScreen.SCOREBOARD, lastRoundResult = message.result)
            "GAME_ENDED" -> {
                logger.info("GAME_ENDED received")
                val state = _uiState.value.game
                // Final score and rounds fall back to the values already held when the message
                // omits them. Without a current game, game stays null.
                _uiState.value = _uiState.value.copy(
                    screen = AppScreen.GAME_OVER,
                    game = state?.copy(
                        status = GameStatus.FINISHED,
                        winnerId = message.winnerId,
                        matchScores = message.finalScore ?: state.matchScores,
                        roundHistory = message.rounds ?: state.roundHistory
                    ),
                    connectionState = AppConnectionState.IN_GAME
                )
            }
            "PLAYER_DISCONNECTED" -> _uiState.value = _uiState.value.copy(announcement = "Spelaren tappade anslutningen.")
            "PLAYER_RECONNECTED" -> _uiState.value = _uiState.value.copy(announcement = PLAYER_RECONNECTED_ANNOUNCEMENT)
            "ERROR" -> {
                logger.error("ERROR received code=${message.code} screen=${_uiState.value.screen}")
                // Clears the open-rooms spinner only when the error arrives on that screen.
                if (_uiState.value.screen == AppScreen.OPEN_ROOMS) _uiState.value = _uiState.value.copy(openRoomsLoading = false)
                showError(message.code.toFriendlyServerError(message.message))
            }
            "AUTH_FAILED" -> {
                logger.error("AUTH_FAILED received connectionId=$activeConnectionId")
                // During a reconnect a rejection ends the loop and keeps the room, so the user can
                // retry or leave. At startup it closes the socket and returns to login with the
                // room cleared.
                if (reconnectJob?.isActive == true || _uiState.value.connectionState == AppConnectionState.RECONNECTING) {
                    reconnectAuthenticationResult?.complete(ReconnectResult.REJECTED)
                    failReconnect(message.message ?: "Rummet finns inte längre eller kunde inte återställas.")
                } else {
                    backendAuthenticationResult?.complete(BackendAuthenticationResult.REJECTED)
                    hasAuthenticated = false
                    intentionalDisconnect = true
                    webSocketClient.close()
                    _uiState.value = _uiState.value.copy(screen = AppScreen.LOGIN, room = null, game = null, errorMessage = message.message ?: "Kunde inte verifiera inloggning.", busy = false, connectionState = AppConnectionState.ERROR)
                }
            }
        }
    }
    /**
     * Installs a server game state and decides which announcement to show. Example: while "Mulle!"
     * is showing, a state moving the same room from version 11 to 12 removes it, then queues any
     * new MULLE, TABBE or BOAT events of version 12 once each.
     */
    private fun acceptGameState(game: PersonalizedGameState, liveEvents: List<GameEvent> = emptyList()) {
        // Mulle/Tabbe/Båt/Timeout are transient single-delivery notifications. A full-room
        // snapshot must not show one again merely because the timeout event is still present.
        val replacingTrackedSnapshot = uiState.value.game != null && trackedEventRoomId == game.roomId
        // No game on screen or a different room counts as a first snapshot. Tracking restarts, and
        // every round event id already present is marked as seen.
        if (!replacingTrackedSnapshot) {
            seenGameEventIds.clear()
            pendingGameAnnouncements.clear()
            trackedEventRoomId = game.roomId
            game.roundEvents.mapNotNull { it.eventId }.forEach(seenGameEventIds::add)
        }
        // A newer authoritative state replaces an already-consumed transient
        // notification, while cards and score remain exactly as supplied by the server.
        val stateAdvanced = uiState.value.game?.let { previous ->
            previous.roomId == game.roomId && game.stateVersion > previous.stateVersion
        } == true
        var visibleAnnouncement = _uiState.value.announcement
        if (stateAdvanced && visibleAnnouncement in TRANSIENT_GAME_ANNOUNCEMENTS) {
            visibleAnnouncement = null
            pendingGameAnnouncements.clear()
        }
        val eventsToInspect = when {
            !replacingTrackedSnapshot -> emptyList()
            // A first snapshot of a room only marks its history as seen. Later states use
            // their live events, or else the round events of the current state version.
            liveEvents.isNotEmpty() -> liveEvents
            else -> game.roundEvents.filter { it.stateVersion == game.stateVersion }
        }
        eventsToInspect.forEach { event ->
            val id = event.eventId ?: return@forEach
            val text = when (event.type) {
                "MULLE" -> MULLE_ANNOUNCEMENT; "TABBE" -> TABBE_ANNOUNCEMENT; "BOAT" -> BOAT_ANNOUNCEMENT; else -> null
            } ?: return@forEach
            // An event is queued only if it belongs to this exact state version and its id has not
            // been queued before.
            if (event.stateVersion == game.stateVersion && seenGameEventIds.add(id)) {
                pendingGameAnnouncements.addLast(text)
            }
        }

        // A timeout is both persistent replayable state and a transient game event.
        // Show only the newest unresolved timeout deterministically, using its stable
        // server-assigned turnId as the duplicate-suppression key.
        val newestTimeout = game.roundEvents.lastOrNull { it.type == "TIMEOUT" }
        // The timeout is announced only if it belongs to this state version, its turn is no longer
        // the current one and it was not announced already. This check runs even on a first
        // snapshot.
        val timeoutTurnIdToAnnounce = newestTimeout?.turnId
            ?.takeIf { newestTimeout.stateVersion == game.stateVersion && it != game.turnId && it != lastAnnouncedTimeoutTurnId }
        if (timeoutTurnIdToAnnounce != null) {
            lastAnnouncedTimeoutTurnId = timeoutTurnIdToAnnounce
            pendingGameAnnouncements.addLast(TIMEOUT_ANNOUNCEMENT)
        }
        // A visible announcement stays, and the queue feeds the next one only when nothing is
        // showing.
        if (visibleAnnouncement == null) visibleAnnouncement = pendingGameAnnouncements.removeFirstOrNull()

        _uiState.value = _uiState.value.copy(
            screen = if (game.status == GameStatus.FINISHED) AppScreen.GAME_OVER else AppScreen.GAME,
            game = game,
            announcement = visibleAnnouncement,
            busy = false,
            connectionState = AppConnectionState.IN_GAME
        )
    }

    private fun clearMoveFeedback() {
        // The queue is always cleared, but only transient texts are removed from the screen.
        pendingGameAnnouncements.clear()
        if (_uiState.value.announcement in TRANSIENT_GAME_ANNOUNCEMENTS) {
            _uiState.value = _uiState.value.copy(announcement = null)
        }
    }

    private fun resetMulleEventTracking() {
        // lastAnnouncedTimeoutTurnId is left as it is, so timeout suppression survives leaving and
        // rejoining.
        trackedEventRoomId = null; seenGameEventIds.clear(); pendingGameAnnouncements.clear()
    }

    internal fun handleConnectionState(connectionState: ConnectionState) {
        // Ids are compared so that late events from a replaced socket cannot affect the current
        // one. An equal id is accepted.
        if (connectionState.connectionId < activeConnectionId) {
            logger.info(
                "ignoring stale connection state connectionId=${connectionState.connectionId} " +
                    "activeConnectionId=$activeConnectionId phase=${connectionState.phase}"
            )
            return
        }
        activeConnectionId = connectionState.connectionId
        logger.info("connection state phase=${connectionState.phase} connectionId=${connectionState.connectionId}")
        when (connectionState.phase) {
            // While the reconnect loop is active the UI shows RECONNECTING instead of each socket
            // phase.
            ConnectionPhase.CONNECTING -> _uiState.value = _uiState.value.copy(busy = true, connectionState = if (reconnectJob?.isActive == true) AppConnectionState.RECONNECTING else AppConnectionState.CONNECTING)
            ConnectionPhase.SOCKET_OPEN -> _uiState.value = _uiState.value.copy(busy = true, connectionState = if (reconnectJob?.isActive == true) AppConnectionState.RECONNECTING else AppConnectionState.SOCKET_OPEN)
            ConnectionPhase.AUTHENTICATING -> _uiState.value = _uiState.value.copy(busy = true, connectionState = if (reconnectJob?.isActive == true) AppConnectionState.RECONNECTING else AppConnectionState.AUTHENTICATING)
            // The AUTHENTICATED message, not this phase, moves the UI forward.
            ConnectionPhase.AUTHENTICATED -> Unit
            ConnectionPhase.DISCONNECTED -> {
                // Deliberate closes are ignored here.
                if (intentionalDisconnect) {
                    logger.info("intentional disconnect ignored connectionId=${connectionState.connectionId}")
                    return
                }
                // A failed connection ends the current reconnect attempt early, and if the loop is
                // active, the loop handles the retry.
                reconnectAuthenticationResult?.complete(ReconnectResult.CONNECTION_FAILED)
                if (reconnectJob?.isActive == true) return
                // In order: a waiting startup fails, a socket that never authenticated is ignored,
                // a drop outside a room shows the login error, and a drop inside a room starts a
                // reconnect.
                if (awaitingBackendAuthentication) backendAuthenticationResult?.complete(BackendAuthenticationResult.CONNECTION_FAILED)
                else if (!hasAuthenticated) return
                else if (_uiState.value.room == null) {
                    hasAuthenticated = false
                    logger.info("disconnect outside room; showing normal connection error")
                    _uiState.value = _uiState.value.copy(screen = AppScreen.LOGIN, errorMessage = CONNECTION_ERROR_MESSAGE, busy = false, connectionState = AppConnectionState.ERROR)
                } else {
                    beginReconnect()
                }
            }
        }
    }

    /**
     * Starts reconnecting only when not paused, not already running, and signed in with a room. It
     * then runs two jobs: the attempt loop and a countdown that drives the overlay.
     */
    private fun beginReconnect(immediate: Boolean = false) {
        if (reconnectPaused) {
            logger.info("reconnect suppressed while paused")
            return
        }
        if (reconnectJob?.isActive == true) {
            logger.info("duplicate reconnect loop prevented")
            return
        }
        val roomId = _uiState.value.room?.roomId
        if (!hasAuthenticated || roomId == null) {
            logger.info("reconnect skipped because authenticated room state is absent")
            return
        }
        reconnectReturnScreen = destinationForCurrentRoom()
        _uiState.value = _uiState.value.copy(
            errorMessage = null,
            busy = true,
            connectionState = AppConnectionState.RECONNECTING,
            reconnectCountdownSeconds = (reconnectGraceMs / 1_000L).toInt(),
            reconnectAttempt = 0
        )
        logger.info("reconnect scheduled room=$roomId returnScreen=$reconnectReturnScreen")
        // Do not hide the underlying game immediately: an instant reconnect cancels this
        // job before the overlay debounce has elapsed.
        reconnectCountdownJob?.cancel()
        reconnectCountdownJob = viewModelScope.launch {
            // The overlay appears only if the reconnect is still running after the debounce, so an
            // instant reconnect never leaves the game screen.
            delay(reconnectOverlayDelayMs)
            if (reconnectJob?.isActive == true && !reconnectPaused && _uiState.value.connectionState == AppConnectionState.RECONNECTING) {
                logger.info("screen transition ${_uiState.value.screen} -> ${AppScreen.RECONNECT} reason=reconnect debounce elapsed")
                _uiState.value = _uiState.value.copy(screen = AppScreen.RECONNECT)
            }
            // Count the remaining grace period down once per second.
            val deadline = reconnectGraceMs - reconnectOverlayDelayMs
            var elapsed = 0L
            while (currentCoroutineContext().isActive && elapsed < deadline) {
                _uiState.value = _uiState.value.copy(reconnectCountdownSeconds = ((deadline - elapsed + 999L) / 1_000L).toInt().coerceAtLeast(0))
                delay(1_000L)
                elapsed += 1_000L
            }
        }
        reconnectJob = viewModelScope.launch {
            try {
                // The whole loop is bounded by the grace period, and its expiry is caught at the
                // bottom as a failed reconnect.
                withTimeout(reconnectGraceMs) {
                    var nextDelay = if (immediate) 0L else RECONNECT_DELAYS_MS.first()
                    var delayIndex = 0
                    while (currentCoroutineContext().isActive) {
                        if (nextDelay > 0L) delay(nextDelay)
                        // The attempt counter is part of the UI state and is reset to 0 when a
                        // reconnect begins or succeeds.
                        _uiState.value = _uiState.value.copy(reconnectAttempt = _uiState.value.reconnectAttempt + 1)
                        var attemptTimedOut = false
                        try {
                            // Each attempt signs in again and waits for the backend's reply,
                            // bounded by the per-attempt timeout.
                            withTimeout(reconnectAttemptTimeoutMs) {
                            logger.info("reconnect starting attempt=${_uiState.value.reconnectAttempt} room=$roomId")
                            val token = authRepository.signInAnonymously()
                            logger.info("Firebase reconnect token refreshed")
                            val result = CompletableDeferred<ReconnectResult>()
                            reconnectAuthenticationResult = result
                            intentionalDisconnect = false
                            // Passing the room id asks the backend to restore that room on the new
                            // connection.
                            webSocketClient.connect(_uiState.value.serverUrl, token, roomId)
                            when (result.await()) {
                                // This only leaves the attempt block. The loop ends because
                                // completeReconnectSuccess, called from the message handler,
                                // cancels this job.
                                ReconnectResult.AUTHENTICATED -> return@withTimeout
                                ReconnectResult.REJECTED -> {
                                    logger.error("reconnect room rejected")
                                    failReconnect("Rummet finns inte längre eller kunde inte återställas.")
                                    return@withTimeout
                                }
                                ReconnectResult.CONNECTION_FAILED -> logger.error("reconnect connection failed")
                            }
                            }
                        } catch (_: TimeoutCancellationException) {
                            // The inner and outer timeouts throw the same exception type. An
                            // inactive coroutine means the grace period ran out or the job was
                            // cancelled, so the loop stops instead of retrying.
                            if (!currentCoroutineContext().isActive || reconnectPaused) break
                            attemptTimedOut = true
                            logger.error("reconnect attempt timed out")
                        } catch (throwable: Throwable) {
                            logger.error("reconnect failed", throwable)
                            // Any nested timeout signalled by an upstream dependency is still a
                            // failed attempt; continue because the outer grace timeout is active.
                            if (throwable is TimeoutCancellationException || throwable.cause is TimeoutCancellationException) attemptTimedOut = true
                        } finally {
                            reconnectAuthenticationResult = null
                        }
                        delayIndex += 1
                        // A timed-out attempt is retried with no delay. Any other failure waits
                        // for the next backoff step.
                        nextDelay = if (attemptTimedOut) 0L else RECONNECT_DELAYS_MS.getOrElse(delayIndex) { RECONNECT_DELAYS_MS.last() }
                    }
                }
            } catch (_: TimeoutCancellationException) {
                // When the grace period ends while the user is in settings, no failure screen is
                // shown.
                if (!reconnectPaused) failReconnect("Återanslutningen misslyckades. Kontrollera internet och serveradress.")
            }
        }
    }

    private fun completeReconnectSuccess() {
        // Falls back to the room-derived screen if no return screen was saved.
        val target = reconnectReturnScreen ?: destinationForCurrentRoom()
        logger.info("reconnect succeeded returnScreen=$target")
        reconnectJob?.cancel(); reconnectCountdownJob?.cancel(); reconnectJob = null; reconnectCountdownJob = null
        reconnectAuthenticationResult = null; reconnectReturnScreen = null
        _uiState.value = _uiState.value.copy(
            screen = target,
            errorMessage = null,
            busy = false,
            connectionState = if (_uiState.value.game != null) AppConnectionState.IN_GAME else AppConnectionState.IN_ROOM,
            reconnectAttempt = 0
        )
    }

    /**
     * Ends reconnecting and closes the socket but keeps room and game, so retryReconnect can try
     * again from the reconnect screen with the error shown.
     */
    internal fun failReconnect(message: String) {
        logger.error("reconnect failed timeout-or-rejected")
        reconnectJob?.cancel(); reconnectCountdownJob?.cancel(); reconnectJob = null; reconnectCountdownJob = null
        reconnectAuthenticationResult?.cancel(); reconnectAuthenticationResult = null
        intentionalDisconnect = true
        webSocketClient.close()
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.RECONNECT,
            errorMessage = message,
            busy = false,
            connectionState = AppConnectionState.RECONNECT_FAILED,
            reconnectCountdownSeconds = 0
        )
    }

    /**
     * Stops both reconnect jobs and clears the waiting deferred without touching the socket or the
     * UI, so callers decide what comes next.
     */
    private fun cancelReconnect(reason: String) {
        if (reconnectJob != null || reconnectCountdownJob != null) logger.info("reconnect cancelled reason=$reason")
        reconnectJob?.cancel(); reconnectCountdownJob?.cancel(); reconnectJob = null; reconnectCountdownJob = null
        reconnectAuthenticationResult?.cancel(); reconnectAuthenticationResult = null; reconnectReturnScreen = null
    }

    /**
     * A finished game maps to game over, a running game to the game screen, and otherwise to the
     * lobby.
     */
    private fun destinationForCurrentRoom() = when {
        uiState.value.game?.status == GameStatus.FINISHED -> AppScreen.GAME_OVER
        uiState.value.game != null -> AppScreen.GAME
        else -> AppScreen.LOBBY
    }

    private fun send(payload: String) {
        // A payload is dropped, never queued. When signed in inside a room, the failed send also
        // starts a reconnect.
        if (!hasAuthenticated || webSocketClient.connectionState.value.phase != ConnectionPhase.AUTHENTICATED) {
            if (_uiState.value.room != null && hasAuthenticated) beginReconnect()
            showError("Kunde inte verifiera inloggning."); return
        }
        // A false return from send is handled like a broken connection, with an error shown and a
        // reconnect in a room.
        if (!webSocketClient.send(payload)) {
            showError("Anslutningen bröts. Försöker återansluta.")
            if (_uiState.value.room != null) beginReconnect()
        }
    }
    private fun showError(message: String) {
        _uiState.value = _uiState.value.copy(errorMessage = message)
    }
    /**
     * Maps a server error code to user text. INTERNAL_ERROR depends on the current screen, and
     * unknown or null codes use the server's own message, then a generic text.
     */
    private fun String?.toFriendlyServerError(fallback: String?): String = when (this) {
        "INVALID_MODE" -> "Välj 2 eller 4 spelare."
        "INVALID_ROOM_REQUEST" -> "Rumsinställningarna är ogiltiga."
        "INTERNAL_ERROR" -> when (_uiState.value.screen) {
            AppScreen.CREATE_ROOM -> "Kunde inte skapa rummet. Försök igen."
            AppScreen.OPEN_ROOMS -> "Kunde inte hämta öppna rum. Försök igen."
            else -> "Ett internt fel uppstod. Försök igen."
        }
        "ROOM_NOT_JOINABLE" -> "Rummet är inte längre tillgängligt."
        "INVALID_PLAYER_COUNT" -> "Välj 2 eller 4 spelare."
        "MUST_CAPTURE" -> "Du måste ta stick om du kan."
        "ROOM_FULL" -> "Rummet är fullt."
        "MUST_TAKE_BUILD" -> "Du måste ta in bygget."
        "INVALID_PLACE" -> "Kortet kan inte läggas."
        "INVALID_BUILD" -> "Ogiltigt bygge."
        "INVALID_CAPTURE" -> "Ogiltigt drag."
        "INVALID_RULESET" -> "Reglerna kunde inte laddas."
        else -> fallback ?: "Ett fel uppstod."
    }
    /**
     * Shows a startup failure on the login screen and stops the busy indicator.
     */
    private fun showStartupError(message: String) {
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.LOGIN,
            errorMessage = message,
            busy = false,
            connectionState = AppConnectionState.ERROR
        )
    }
    /**
     * Clears the handshake state before closing, and marks the close as deliberate so the
     * resulting DISCONNECTED does not start anything.
     */
    private fun failBackendAuthentication(message: String) {
        awaitingBackendAuthentication = false
        backendAuthenticationResult?.cancel()
        backendAuthenticationResult = null
        intentionalDisconnect = true
        webSocketClient.close()
        showStartupError(message)
    }
    /**
     * Stops startup and reconnect work and closes the socket as a deliberate disconnect before the
     * view model goes away.
     */
    override fun onCleared() {
        startupJob?.cancel()
        cancelReconnect("view model cleared")
        backendAuthenticationResult?.cancel()
        intentionalDisconnect = true
        webSocketClient.close()
        super.onCleared()
    }
}
