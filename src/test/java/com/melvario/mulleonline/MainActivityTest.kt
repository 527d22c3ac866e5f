package com.melvario.mulleonline

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Points the saved server address at a loopback port that nothing listens on. */
    @get:Rule(order = 0)
    val closedServer = object : ExternalResource() {
        override fun before() {
            val port = ServerSocket(0).use { it.localPort }
            SharedPreferencesServerUrlStore(ApplicationProvider.getApplicationContext()).save("ws://127.0.0.1:$port")
        }
    }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startWithoutServerEndsOnLoginWithConnectionError() {
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodesWithText("Kunde inte ansluta.", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        composeRule.waitUntil(2_000) { composeRule.onAllNodesWithText("Logga in").fetchSemanticsNodes().isNotEmpty() }
    }
}
