/*
 * Exercises MainViewModel's local move checks and announcement queue without a server. A recording
 * WebSocketGateway reports authentication as soon as connect is called, and it keeps every sent
 * payload as JSON. Each check writes a game state and a selection straight into the view model's
 * state, calls a move, then reads either the one payload sent or the error text. Refusals must
 * send nothing. receive pushes server envelopes and waits until the view model shows their state
 * version.
 */
package com.melvario.mulleonline

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.melvario.mulleonline.auth.FirebaseAuthRepository
import com.melvario.mulleonline.model.Build
import com.melvario.mulleonline.model.Card
import com.melvario.mulleonline.model.GameEvent
import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.GameStatus
import com.melvario.mulleonline.model.PersonalizedGameState
import com.melvario.mulleonline.model.ServerEnvelope
import com.melvario.mulleonline.network.ConnectionPhase
import com.melvario.mulleonline.network.ConnectionState
import com.melvario.mulleonline.network.WebSocketGateway
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainViewModel's own move and announcement rules, over a gateway that records what is sent. */
@RunWith(RobolectricTestRunner::class)
class MoveRulesTest {
    /**
     * Every payload the view model sends, parsed; select clears it so each check sees only its own
     * move.
     */
    private val sent = mutableListOf<JsonObject>()
    private val gateway = object : WebSocketGateway {
        override val connectionState = MutableStateFlow(ConnectionState(ConnectionPhase.DISCONNECTED, 0))
        // The extra buffer of 16 lets tryEmit succeed without suspending while the collector lags;
        // with no replay, anything emitted while nothing collects is lost.
        override val messages = MutableSharedFlow<ServerEnvelope>(extraBufferCapacity = 16)
        override fun connect(serverUrl: String, firebaseIdToken: String, roomId: String?): Long {
            connectionState.value = ConnectionState(ConnectionPhase.AUTHENTICATED, 1)
            // The playerId "me" matches the "me" that game() puts into every state.
            messages.tryEmit(ServerEnvelope("AUTHENTICATED", playerId = "me", firebaseUid = "uid", displayName = "Jag"))
            return 1
        }
        override fun send(payload: String) = sent.add(Json.parseToJsonElement(payload).jsonObject)
        override fun close() = Unit
    }
    private val viewModel = MainViewModel(FirebaseAuthRepository(FirebaseAuth()), gateway,
        SharedPreferencesServerUrlStore(ApplicationProvider.getApplicationContext()), "ws://127.0.0.1:9", AndroidMulleLogger)

    @Before
    fun signIn() = waitFor("signed in") { viewModel.uiState.value.screen == AppScreen.MAIN_MENU }

    /**
     * A two-player game in progress; only the hand, table, builds, state version and events vary
     * between tests.
     */
    private fun game(hand: List<Card>, table: List<Card>, builds: List<Build> = emptyList(), version: Int = 3, events: List<GameEvent> = emptyList()) =
        PersonalizedGameState("R", "STANDARD_MULLE_V1", 1, GameMode.TWO_PLAYERS, emptyList(), emptyList(), 1, "other", emptyList(), 1,
            hand, "me", table, builds, 0, 0, version, events, emptyMap(), emptyMap(), emptyList(), GameStatus.IN_PROGRESS)

    /**
     * Replaces the game, picks played as the hand card plus the chosen table cards and build ids,
     * and clears the last error, so each check starts alone.
     */
    private fun select(hand: List<Card>, played: Card, table: List<Card> = emptyList(), chosen: List<Card> = emptyList(), builds: List<Build> = emptyList(), chosenBuilds: Set<String> = emptySet()) {
        viewModel._uiState.value = viewModel.uiState.value.copy(game = game(hand, table, builds), selectedHandCardId = played.cardId,
            selectedTableCardIds = chosen.map { it.cardId }.toSet(), selectedBuildIds = chosenBuilds, errorMessage = null)
        sent.clear()
    }

    private fun builtTarget(): Any {
        viewModel.buildSelectedCards()
        // One payload sent gives its declared target value; none gives the error text, and the !!
        // fails the test when neither exists.
        return sent.singleOrNull()?.get("declaredTargetValue")?.jsonPrimitive?.int ?: viewModel.uiState.value.errorMessage!!
    }

    @Test
    fun buildTargetsFollowTheSelection() {
        val three = card("3"); val five = card("5"); val seven = card("7"); val nine = card("9"); val four = card("4"); val two = card("2", "clubs")
        select(listOf(three), three, listOf(five), listOf(five))
        // Three played onto a table five declares 3 + 5 = 8.
        assertEquals(8, builtTarget())
        // Several table cards: the first other hand value they split into, here 7 = 7 and 4 + 3.
        select(listOf(four, nine, seven), four, listOf(seven, three), listOf(seven, three))
        assertEquals(7, builtTarget())
        // Without a seven on hand, 4 + 7 + 3 = 14 splits into no held value (14 is no multiple of
        // 9), so the build is refused.
        select(listOf(four, nine), four, listOf(seven, three), listOf(seven, three))
        assertEquals("Korten kan inte bilda ett giltigt bygge.", builtTarget())
        val sevenBuild = build("b7", 7, three, four)
        // Packaging: played and table cards make the build's value.
        select(listOf(five, nine), five, listOf(two), listOf(two), listOf(sevenBuild), setOf("b7"))
        assertEquals(7, builtTarget())
        // Changing a build: plus first when held, else minus.
        select(listOf(two, nine, five), two, builds = listOf(sevenBuild), chosenBuilds = setOf("b7"))
        // Two played onto the 7 build gives 7 + 2 = 9, which is held, so plus wins even though
        // five would fit minus.
        assertEquals(9, builtTarget())
        select(listOf(two, five), two, builds = listOf(sevenBuild), chosenBuilds = setOf("b7"))
        assertEquals(5, builtTarget())
        // Holding neither 7 + 2 = 9 nor 7 − 2 = 5, the change has no value to aim at and is
        // refused.
        select(listOf(two, card("king")), two, builds = listOf(sevenBuild), chosenBuilds = setOf("b7"))
        assertEquals("Du måste ha ett kort på handen som matchar byggets nya värde.", builtTarget())
    }

    @Test
    fun buildRefusals() {
        val ace = card("ace"); val king = card("king"); val queen = card("queen"); val five = card("5")
        // An ace is refused as a build card.
        select(listOf(ace), ace, listOf(five), listOf(five))
        assertEquals("Lillan, Storan och ess får inte användas som byggkort.", builtTarget())
        // The king and queen together fall outside 1..16.
        select(listOf(king), king, listOf(queen), listOf(queen))
        assertEquals("Byggets värde måste vara mellan 1 och 16.", builtTarget())
        // The queen lies on the table but is not chosen, and no build is picked.
        select(listOf(five), five, listOf(queen))
        assertEquals("Välj ett bordskort för ett nytt bygge eller ett bygge att paketera.", builtTarget())
        // None of the refusals sends a payload.
        assertEquals(emptyList<JsonObject>(), sent)
    }

    @Test
    fun captureSendsGroupsAndRefusesSpecialCardsLooseMulleAndImpossibleSplits() {
        val nine = card("9", "clubs"); val otherNine = card("9", "clubs", deck = 2); val five = card("5"); val four = card("4"); val ace = card("ace")
        val table = listOf(otherNine, five, four, card("6"))
        // 5 + 4 makes nine, but the six is left over, so no split into nines exists.
        select(listOf(nine), nine, table, listOf(five, four, card("6")))
        viewModel.captureSelectedCards()
        assertEquals("Ogiltigt drag.", viewModel.uiState.value.errorMessage)
        // otherNine has the same rank and suit as the played nine, which the error text calls
        // Mulle; taking five and four along with it is refused.
        select(listOf(nine), nine, table, listOf(otherNine, five, four))
        viewModel.captureSelectedCards()
        assertEquals("Vid Mulle får du bara ta de två lika korten.", viewModel.uiState.value.errorMessage)
        // An ace may only take a build, not a loose card.
        select(listOf(ace), ace, table, listOf(five))
        viewModel.captureSelectedCards()
        assertEquals("Lillan, Storan och ess måste ta ett bygge.", viewModel.uiState.value.errorMessage)
        select(listOf(nine), nine, table)
        viewModel.captureSelectedCards()
        assertEquals("Ogiltigt drag.", viewModel.uiState.value.errorMessage)
        assertEquals(emptyList<JsonObject>(), sent)

        // A hearts nine does not pair as Mulle with the clubs nine, so the choice splits into [9]
        // and [5, 4], which are sent as groups of card ids.
        select(listOf(nine), nine, table + card("9"), listOf(five, four, card("9")))
        viewModel.captureSelectedCards()
        assertEquals("[[\"1-hearts-9\"],[\"1-hearts-5\",\"1-hearts-4\"]]", sent.single()["selectedTableCardGroups"].toString())
        // The ace takes the 14 build of nine and five, which is sent as a build id with no card
        // groups.
        select(listOf(ace), ace, table, builds = listOf(build("b14", 14, nine, five)), chosenBuilds = setOf("b14"))
        viewModel.captureSelectedCards()
        assertEquals("[]" to "[\"b14\"]", sent.single()["selectedTableCardGroups"].toString() to sent.single()["selectedBuildIds"].toString())
    }

    /**
     * events go on the envelope and roundEvents go into the state. The wait ends at once when
     * version equals the version already shown, so a repeated version cannot be waited for.
     */
    private fun receive(type: String, version: Int, events: List<GameEvent> = emptyList(), roundEvents: List<GameEvent> = emptyList()) {
        gateway.messages.tryEmit(ServerEnvelope(type, state = game(emptyList(), emptyList(), version = version, events = roundEvents), events = events))
        waitFor("state $version") { viewModel.uiState.value.game?.stateVersion == version }
    }

    @Test
    fun announcementsQueueOneAtATimeOnceEachAndAMoveClearsThem() {
        val mulle = GameEvent("MULLE", eventId = "e1", stateVersion = 2)
        // Events inside a starting state are not announced; only envelope events are.
        receive("GAME_STARTED", 1, roundEvents = listOf(GameEvent("TABBE", eventId = "e0", stateVersion = 1)))
        assertNull(viewModel.uiState.value.announcement)
        // Three events in one update queue in order: Mulle, then Tabbe, then the boat.
        receive("STATE_UPDATE", 2, listOf(mulle, GameEvent("TABBE", eventId = "e2", stateVersion = 2), GameEvent("BOAT", eventId = "e3", stateVersion = 2)))
        assertEquals("Mulle!", viewModel.uiState.value.announcement)
        viewModel.dismissAnnouncement()
        assertEquals("Tabbe!", viewModel.uiState.value.announcement)
        viewModel.dismissAnnouncement()
        // Resending e1 must not announce it again, so after the boat nothing is left.
        receive("STATE_UPDATE", 2, listOf(mulle))
        assertEquals("Båt — sista given", viewModel.uiState.value.announcement)
        viewModel.dismissAnnouncement()
        assertNull(viewModel.uiState.value.announcement)
        receive("STATE_UPDATE", 3, listOf(GameEvent("MULLE", eventId = "e4", stateVersion = 3), GameEvent("TABBE", eventId = "e5", stateVersion = 3)))
        // An accepted move clears the shown announcement and the queued Tabbe, so dismissing after
        // it shows nothing.
        gateway.messages.tryEmit(ServerEnvelope("MOVE_ACCEPTED", clientMoveId = "m"))
        waitFor("cleared") { viewModel.uiState.value.announcement == null }
        viewModel.dismissAnnouncement()
        assertNull(viewModel.uiState.value.announcement)
    }
}
