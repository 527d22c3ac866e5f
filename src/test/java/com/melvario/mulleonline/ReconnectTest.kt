/*
 * Covers how a client behaves when its socket to GameServerStandIn drops: rejoining a game,
 * finding a room the server no longer has, leaving while reconnecting, and pausing reconnection
 * from settings. dropConnection closes one player's socket from the server side. Stopping the
 * server closes all sockets, and both start the app's reconnect path.
 */
package com.melvario.mulleonline

import com.melvario.mulleonline.model.GameMode
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gameserver.GameServerStandIn

@RunWith(RobolectricTestRunner::class)
class ReconnectTest : StandInTest() {
    @Test
    fun droppedInAGameComesBackToTheSameGameAndTheOtherIsTold() {
        val (host, guest) = lobby()
        host.viewModel.startGame()
        guest.awaitScreen(AppScreen.GAME)
        val game = guest.state.game!!
        val seen = mutableListOf<String>()
        server.dropConnection(guest.state.profile!!.playerId)
        waitFor("back in the game") {
            // Announcements are recorded inside the wait as they change, because the first one may
            // be replaced before the wait ends.
            host.state.announcement?.takeIf { it != seen.lastOrNull() }?.let(seen::add)
            guest.state.connectionState == AppConnectionState.IN_GAME && host.state.announcement == "Spelaren är tillbaka."
        }
        assertEquals(listOf("Spelaren tappade anslutningen.", "Spelaren är tillbaka."), seen)
        assertEquals(AppScreen.GAME, guest.state.screen)
        // The guest comes back to the same room with the same hand, and its attempt count is
        // reset.
        assertEquals(game.roomId to game.ownHand, guest.state.game!!.roomId to guest.state.game!!.ownHand)
        assertEquals(0, guest.state.reconnectAttempt)
    }

    @Test
    fun roomGoneEndsOnReconnectScreenWhereRetryTriesAgainAndCancelSignsInToTheMenu() {
        val app = signedIn()
        app.viewModel.createRoom(GameMode.TWO_PLAYERS)
        app.awaitScreen(AppScreen.LOBBY)
        server.stop()
        // Stopping the server closes every socket; the app then counts down to its next attempt,
        // and that countdown must lie within 1..59 seconds.
        waitFor("reconnect overlay") { app.state.screen == AppScreen.RECONNECT && app.state.reconnectAttempt >= 1 }
        assertEquals(AppConnectionState.RECONNECTING, app.state.connectionState)
        assertTrue(app.state.reconnectCountdownSeconds in 1..59)
        // A new server on the same address knows no rooms.
        server = GameServerStandIn(port = URI(url).port).also { it.start() }
        waitFor("rejected") { app.state.connectionState == AppConnectionState.RECONNECT_FAILED }
        // The text is the server's AUTH_FAILED message for a RECONNECT that names an unknown room.
        assertEquals("Rummet finns inte längre.", app.state.errorMessage)
        assertEquals(AppScreen.RECONNECT, app.state.screen)
        app.viewModel.retryReconnect()
        // retryReconnect clears the error and restarts the count at once, before any reply.
        assertEquals(null to 1, app.state.errorMessage to app.state.reconnectAttempt)
        waitFor("rejected again") { app.state.connectionState == AppConnectionState.RECONNECT_FAILED }
        // Cancelling forgets the room and signs in plainly, back at the menu.
        app.viewModel.cancelReconnectAndGoToMainMenu()
        app.awaitScreen(AppScreen.MAIN_MENU)
        assertNull(app.state.room)
        assertEquals(AppConnectionState.AUTHENTICATED, app.state.connectionState)
    }

    @Test
    fun leavingTheRoomWhileReconnectingSignsInAgainSoARoomCanBeCreated() {
        val guest = lobby().second
        server.dropConnection(guest.state.profile!!.playerId)
        waitFor("reconnecting") { guest.state.connectionState == AppConnectionState.RECONNECTING }
        // Leaving mid-reconnect ends with a fresh AUTHENTICATED session, which createRoom then
        // uses.
        guest.viewModel.leaveRoom()
        waitFor("signed in again") { guest.state.screen == AppScreen.MAIN_MENU && guest.state.connectionState == AppConnectionState.AUTHENTICATED }
        guest.viewModel.createRoom(GameMode.TWO_PLAYERS)
        guest.awaitScreen(AppScreen.LOBBY)
    }

    @Test
    fun settingsFromReconnectPausesItAndLeavingResumesThenForegroundAsksForState() {
        val (host, guest) = lobby()
        server.dropConnection(guest.state.profile!!.playerId)
        waitFor("reconnecting") { guest.state.connectionState == AppConnectionState.RECONNECTING }
        guest.viewModel.openSettingsFromReconnect()
        assertEquals(AppScreen.SETTINGS, guest.state.screen)
        // For 1.5 s in settings no reconnect happens: the guest stays DISCONNECTED and the host
        // keeps the disconnect notice.
        val until = System.currentTimeMillis() + 1_500
        waitFor("paused") { System.currentTimeMillis() > until }
        assertEquals(AppConnectionState.DISCONNECTED, guest.state.connectionState)
        assertEquals("Spelaren tappade anslutningen.", host.state.announcement)
        guest.viewModel.leaveSettings()
        waitFor("resumed") { guest.state.connectionState == AppConnectionState.IN_ROOM && guest.state.screen == AppScreen.LOBBY }
        val room = guest.state.room!!
        // Emptying the player list locally shows that foregrounding asks the server for state,
        // since only its ROOM_UPDATED reply restores both players.
        guest.viewModel._uiState.value = guest.state.copy(room = room.copy(players = emptyList()))
        guest.viewModel.onAppForegrounded()
        waitFor("state asked for") { guest.state.room!!.players.size == 2 }
    }
}
