package com.melvario.mulleonline

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gameserver.GameServerStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsTest : StandInTest() {
    /**
     * Reads the stored address, or "none" when nothing is stored.
     */
    private fun saved() = SharedPreferencesServerUrlStore(ApplicationProvider.getApplicationContext()).load("none")

    @Test
    fun otherSchemesAreRefusedAndNothingIsStored() {
        val app = signedIn()
        app.viewModel.navigate(AppScreen.SETTINGS)
        app.viewModel.saveServerUrl("https://127.0.0.1:9")
        assertEquals("Serveradressen måste börja med ws:// eller wss://.", app.state.errorMessage)
        assertEquals(url to url, saved() to app.state.serverUrl)
        app.viewModel.leaveSettings()
        assertEquals(AppScreen.MAIN_MENU, app.state.screen)
    }

    @Test
    fun aSavedAddressIsUsedForANewSignInAndAfterARestart() {
        val app = signedIn()
        val other = GameServerStandIn()
        try {
            // A second server runs on a free port, and the first is stopped so that only the new
            // address can sign in.
            val otherUrl = other.start()
            server.stop()
            app.viewModel.navigate(AppScreen.SETTINGS)
            // The padded address is stored trimmed, and saving leads back to a signed-in main
            // menu.
            app.viewModel.saveServerUrl(" $otherUrl ")
            assertEquals(otherUrl, saved())
            app.awaitScreen(AppScreen.MAIN_MENU)
            val restarted = AppClient(null)
            assertEquals(otherUrl, restarted.state.serverUrl)
            restarted.awaitScreen(AppScreen.MAIN_MENU)
        } finally {
            other.stop()
        }
    }
}
