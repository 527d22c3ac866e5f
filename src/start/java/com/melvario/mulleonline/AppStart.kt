/*
 * Runs the real MainActivity against a local game server and reports where the app ends up after
 * startup. The server's address is stored before the activity launches. The run then waits for the
 * splash to disappear and reads the view model state directly to print the screen and any error.
 */
package com.melvario.mulleonline

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.gameserver.GameServerStandIn

/**
 * The README's start, not a test: starts the game-server stand-in on a free loopback port, saves
 * its address through the app's own SharedPreferencesServerUrlStore, launches MainActivity under
 * Robolectric as its host does, waits until the splash screen is gone, prints the app's log lines
 * and the screen reached, and saves the window to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * A new server is made for each instance, and it only starts inside the order-0 rule.
     */
    private val server = GameServerStandIn()

    /**
     * Order 0 makes the address get saved before the order-1 rule launches MainActivity. With the
     * order swapped, the activity would start with whatever address was already stored.
     */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() = SharedPreferencesServerUrlStore(ApplicationProvider.getApplicationContext()).save(server.start())
        override fun after() = server.stop()
    }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // This waits up to 20 s until no node shows the splash text, and it must match the text in
        // SplashScreen exactly.
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithText("Ansluter…").fetchSemanticsNodes().isEmpty() }
        composeRule.waitForIdle()
        ShadowLog.getLogsForTag("MulleOnline").forEach { println("MulleOnline: ${it.msg}") }
        // MainViewModel is looked up in the activity's own ViewModelStore, so the state printed is
        // the one behind the screen.
        val state = ViewModelProvider(composeRule.activity)[MainViewModel::class.java].uiState.value
        println("Screen: ${state.screen}, signed in as: ${state.profile?.displayName}, error: ${state.errorMessage}")
        val picture = File("target/app-start.png")
        // For PNG, the quality of 100 has no effect, because the format is lossless.
        picture.outputStream().use { composeRule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window saved to ${picture.absolutePath}")
    }
}
