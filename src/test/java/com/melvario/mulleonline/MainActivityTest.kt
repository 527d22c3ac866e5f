/*
 * Drives MainActivity with Compose tests against a game server that starts late. The saved server
 * address points at a free loopback port, so the first sign-in fails; a GameServerStandIn is then
 * started on that same port. Helpers wait for text, click, and press back through the activity's
 * dispatcher. signIn returns the activity's own MainViewModel, so a test can call it directly.
 * Each test stops whatever server it started.
 */
package com.melvario.mulleonline

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.melvario.mulleonline.model.GameMode
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gameserver.GameServerStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Binding port 0 gets a free port, and closing the socket leaves that port unused until the
     * server takes it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private var server: GameServerStandIn? = null

    /** The saved server address points at a loopback port that nothing listens on yet. */
    @get:Rule(order = 0)
    val closedServer = object : ExternalResource() {
        override fun before() = SharedPreferencesServerUrlStore(ApplicationProvider.getApplicationContext()).save("ws://127.0.0.1:$port")
    }

    /**
     * Order 1 runs after the address rule, so the activity starts with the closed address already
     * stored.
     */
    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    private fun back() = composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun signIn(): MainViewModel {
        waitForText("Kunde inte ansluta.", substring = true)
        server = GameServerStandIn(port = port).also { it.start() }
        click("Logga in")
        // ViewModelProvider on the activity returns the MainViewModel stored for it, and creates
        // one only if none is stored.
        return ViewModelProvider(composeRule.activity)[MainViewModel::class.java]
    }

    @Test
    fun withoutServerLoginShowsErrorAndItsButtonSignsInOnceOneListens() {
        waitForText("Kunde inte ansluta. Kontrollera internet och serveradress.")
        signIn()
        waitForText("Inloggad som Spelare 1")
    }

    @Test
    fun rulesProfileAndBackFollowTheBackHandler() {
        val viewModel = signIn()
        waitForText("Inloggad som Spelare 1")
        click("Regler")
        waitForText("Kortleken")
        back()
        waitForText("Inloggad som Spelare 1")
        click("Min profil")
        waitForText("Spelar-ID: player-1")
        back()
        waitForText("Inloggad som Spelare 1")

        viewModel.createRoom(GameMode.TWO_PLAYERS)
        waitForText("1. Spelare 1 (du) · värd")
        // A second client, AppClient(null), joins the host's room by its code so that the game can
        // start.
        val guest = AppClient(null)
        guest.awaitScreen(AppScreen.MAIN_MENU)
        guest.viewModel.joinRoom(viewModel.uiState.value.room!!.roomId)
        waitForText("2. Spelare 2")
        click("Starta spelet")
        waitForText("Din hand")
        // Back from the game opens the scoreboard, and back again returns to the game.
        back()
        waitForText("Totalpoäng")
        composeRule.waitUntil { viewModel.uiState.value.screen == AppScreen.SCOREBOARD }
        back()
        waitForText("Din hand")
    }

    @Test
    fun anAnnouncementShowsOverTheScreenAndGoesAwayByItself() {
        waitForText("Kunde inte ansluta.", substring = true)
        val viewModel = ViewModelProvider(composeRule.activity)[MainViewModel::class.java]
        // With the clock held, the times are exact: the announcement is shown at 100 ms, still set
        // at 2 400 ms and cleared by 2 600 ms, so the auto-dismiss falls between 2.4 and 2.6
        // seconds.
        composeRule.mainClock.autoAdvance = false
        viewModel._uiState.value = viewModel.uiState.value.copy(announcement = "Mulle!")
        composeRule.mainClock.advanceTimeBy(100)
        composeRule.onNodeWithText("Mulle!").assertExists()
        composeRule.mainClock.advanceTimeBy(2_300)
        assertEquals("Mulle!", viewModel.uiState.value.announcement)
        composeRule.mainClock.advanceTimeBy(200)
        assertNull(viewModel.uiState.value.announcement)
    }
}
