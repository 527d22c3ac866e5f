/*
 * Runs the app's room jobs against GameServerStandIn: a sign-in the server refuses, a sign-in
 * restarted while the first is still running, creating, joining and listing rooms, and starting
 * and leaving a game. The FirebaseAuthGateway objects here replace sign-in to control the token or
 * its timing. Where an expected error text differs from the server's own message, it is the app's
 * text for that error code.
 */
package com.melvario.mulleonline

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.melvario.mulleonline.auth.FirebaseAuthGateway
import com.melvario.mulleonline.auth.FirebaseAuthRepository
import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.RoomVisibility
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoomJobsTest : StandInTest() {
    @Test
    fun refusedTokenEndsOnLoginWithServerMessage() {
        val refused = object : FirebaseAuthGateway {
            // The token lacks the stub-id-token: prefix, so the server answers AUTH_FAILED and the
            // app ends on the login screen.
            override suspend fun signInAnonymously() = "expired-token"
            override suspend fun refreshIdToken() = "expired-token"
        }
        val app = AppClient(url, refused)
        app.awaitScreen(AppScreen.LOGIN)
        assertEquals("Inloggningen kunde inte verifieras.", app.state.errorMessage)
        assertEquals(AppConnectionState.ERROR, app.state.connectionState)
    }

    @Test
    fun aSignInStartedAgainEndsSignedInThoughTheFirstReturnsLate() {
        val firstSignIn = CompletableDeferred<Unit>()
        val auth = FirebaseAuthRepository(FirebaseAuth())
        var calls = 0
        // The first sign-in goes on after its startup is cancelled, and returns only when let.
        val lateFirst = object : FirebaseAuthGateway {
            override suspend fun signInAnonymously(): String {
                // Only the first call waits, and NonCancellable keeps it waiting even after its
                // caller is cancelled, so its result truly arrives late.
                if (calls++ == 0) withContext(NonCancellable) { firstSignIn.await() }
                // Both calls then sign in through the one FirebaseAuth, which keeps its first
                // user.
                return auth.signInAnonymously()
            }
            override suspend fun refreshIdToken() = auth.refreshIdToken()
        }
        val app = AppClient(url, lateFirst)
        // A second authenticate runs while the first sign-in still hangs.
        app.viewModel.authenticate()
        app.awaitScreen(AppScreen.MAIN_MENU)
        firstSignIn.complete(Unit)
        // Idling the main looper runs whatever the late first result posts before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppScreen.MAIN_MENU to null, app.state.screen to app.state.errorMessage)
    }

    @Test
    fun createRoomGoesToLobbyAsHost() {
        val app = signedIn()
        app.viewModel.navigate(AppScreen.CREATE_ROOM)
        app.viewModel.createRoom(GameMode.FOUR_PLAYERS, RoomVisibility.PUBLIC, 60_000)
        app.awaitScreen(AppScreen.LOBBY)
        val room = app.state.room!!
        // Room codes are five characters, which the server draws from capital letters and digits.
        assertTrue(room.roomId.matches(Regex("[A-Z0-9]{5}")))
        assertEquals(listOf(app.state.profile!!.playerId), room.players.map { it.playerId })
        assertEquals(app.state.profile!!.playerId, room.hostPlayerId)
        assertEquals(GameMode.FOUR_PLAYERS to 60_000L, room.mode to room.turnTimeoutMs)
        assertEquals(AppConnectionState.IN_ROOM, app.state.connectionState)
    }

    @Test
    fun createRoomErrorShowsItsSwedishText() {
        val app = signedIn()
        app.viewModel.navigate(AppScreen.CREATE_ROOM)
        // 1 000 ms lies below the server's turn-time range of 15 000..600 000 ms, so it answers
        // INVALID_ROOM_REQUEST and the screen stays on CREATE_ROOM.
        app.viewModel.createRoom(GameMode.TWO_PLAYERS, RoomVisibility.PRIVATE, 1_000)
        waitFor("error") { app.state.errorMessage != null }
        assertEquals("Rumsinställningarna är ogiltiga.", app.state.errorMessage)
        assertEquals(AppScreen.CREATE_ROOM, app.state.screen)
    }

    @Test
    fun joinByCodeSendsItUpperCaseAndBothSeeTheRoom() {
        val host = signedIn()
        host.viewModel.createRoom(GameMode.TWO_PLAYERS)
        host.awaitScreen(AppScreen.LOBBY)
        val guest = signedIn()
        // The padded, lower-case code must be sent trimmed and upper-cased, because the server
        // looks rooms up by the exact code.
        guest.viewModel.joinRoom(" ${host.state.room!!.roomId.lowercase()} ")
        guest.awaitScreen(AppScreen.LOBBY)
        waitFor("host sees the guest") { host.state.room?.players?.size == 2 }
        assertEquals(listOf(0, 1), guest.state.room!!.players.map { it.seatIndex }.sorted())
    }

    @Test
    fun joinRefusalsShowTheirTexts() {
        val (host, _) = lobby()
        val third = signedIn()
        third.viewModel.navigate(AppScreen.JOIN_ROOM)
        third.viewModel.joinRoom("  ")
        // A blank code is refused at once, before any reply could arrive.
        assertEquals("Skriv in en rumskod.", third.state.errorMessage)
        third.viewModel.joinRoom("QQQQQ")
        // No room has this code here, so the server answers ROOM_NOT_JOINABLE.
        waitFor("not joinable") { third.state.errorMessage == "Rummet är inte längre tillgängligt." }
        third.viewModel.joinRoom(host.state.room!!.roomId)
        // The lobby pair already fills the host's two-player room.
        waitFor("full") { third.state.errorMessage == "Rummet är fullt." }
        assertEquals(AppScreen.JOIN_ROOM, third.state.screen)
    }

    @Test
    fun openRoomsListsPublicLobbiesAndJoinsOne() {
        val host = signedIn()
        host.viewModel.createRoom(GameMode.TWO_PLAYERS, RoomVisibility.PUBLIC, 30_000)
        host.awaitScreen(AppScreen.LOBBY)
        val privateHost = signedIn()
        privateHost.viewModel.createRoom(GameMode.TWO_PLAYERS)
        privateHost.awaitScreen(AppScreen.LOBBY)
        val guest = signedIn()
        guest.viewModel.navigateToOpenRooms()
        assertEquals(AppScreen.OPEN_ROOMS, guest.state.screen)
        waitFor("open rooms") { !guest.state.openRoomsLoading }
        // The private room is left out, because only public lobby rooms with a free seat are
        // listed.
        val room = guest.state.openRooms.single()
        assertEquals(listOf(host.state.room!!.roomId, host.state.profile!!.displayName), listOf(room.roomId, room.hostDisplayName))
        assertEquals(listOf(1, 2), listOf(room.playerCount, room.maxPlayers))
        guest.viewModel.joinRoom(room.roomId)
        guest.awaitScreen(AppScreen.LOBBY)
        guest.viewModel.leaveRoom()
        guest.viewModel.navigateToOpenRooms()
        // After the guest leaves, the public room has a free seat again and is listed once more.
        guest.viewModel.refreshOpenRooms()
        waitFor("refreshed") { !guest.state.openRoomsLoading && guest.state.openRooms.size == 1 }
    }

    @Test
    fun lobbyStartsTheGameForEveryoneAndLeavingIsSeenByTheOther() {
        val (host, guest) = lobby()
        guest.viewModel.startGame()
        // Only the host may start; this refusal text is the server's own message.
        waitFor("refused start") { guest.state.errorMessage == "Bara värden kan starta spelet." }
        host.viewModel.startGame()
        host.awaitScreen(AppScreen.GAME)
        guest.awaitScreen(AppScreen.GAME)
        host.viewModel.leaveRoom()
        assertEquals(AppScreen.MAIN_MENU, host.state.screen)
        guest.awaitScreen(AppScreen.LOBBY)
        // Leaving ends the game for the other player, whom the server returns to the lobby and
        // makes host as the first remaining member.
        waitFor("guest alone and host") { guest.state.room?.players?.map { it.playerId } == listOf(guest.state.profile!!.playerId) }
        assertEquals(guest.state.profile!!.playerId, guest.state.room!!.hostPlayerId)
    }
}
