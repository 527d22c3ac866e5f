/*
 * Models one app client in a JVM test. AppClient builds MainViewModel from the same pieces the app
 * uses, and waitFor drives the Robolectric main looper in step with the wall clock until a
 * condition holds. StandInTest starts a fresh seeded server before each test and offers helpers
 * that go from sign-in to two clients in the same lobby. Every wait goes through waitFor, so state
 * changes only when the looper is advanced.
 */
package com.melvario.mulleonline

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.melvario.mulleonline.auth.FirebaseAuthGateway
import com.melvario.mulleonline.auth.FirebaseAuthRepository
import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.RoomVisibility
import com.melvario.mulleonline.network.MulleWebSocketClient
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.gameserver.GameServerStandIn

/**
 * One device running the app: the classes MainActivity's factory builds, with a sign-in of its own.
 * A null serverUrl keeps what SharedPreferencesServerUrlStore already holds.
 */
class AppClient(serverUrl: String?, authGateway: FirebaseAuthGateway? = null) {
    val auth = FirebaseAuth()
    /**
     * The server address is saved before MainViewModel is constructed, and the view model then
     * gets its own store reading the same preferences.
     */
    val viewModel = ApplicationProvider.getApplicationContext<Context>().let { context ->
        serverUrl?.let { SharedPreferencesServerUrlStore(context).save(it) }
        MainViewModel(
            authRepository = authGateway ?: FirebaseAuthRepository(auth),
            webSocketClient = MulleWebSocketClient(logger = AndroidMulleLogger),
            serverUrlStore = SharedPreferencesServerUrlStore(context),
            defaultServerUrl = "wss://api.cardgame.example",
            logger = AndroidMulleLogger,
        )
    }
    /**
     * The getter reads the current value on every access, so two reads in one expression may see
     * different states.
     */
    val state get() = viewModel.uiState.value

    /**
     * The timeout message includes the current screen and error, so a failed wait shows where the
     * client actually stopped.
     */
    fun awaitScreen(screen: AppScreen) = waitFor("$screen (at ${state.screen}, error ${state.errorMessage})") { state.screen == screen }
}

/** Runs the main looper, its clock kept with real time, until the condition holds. */
fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // When the deadline passes, check throws IllegalStateException and the test fails with the
        // name of what it waited for.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
    }
}

/** Tests against a fresh game-server stand-in on loopback. */
abstract class StandInTest(private val deckSize: Int = 104, private val turnTimeoutRangeMs: LongRange = 15_000L..600_000L) {
    lateinit var server: GameServerStandIn
    lateinit var url: String

    @Before
    fun startServer() {
        // seed = 1 makes the server deal the same way in every run.
        server = GameServerStandIn(seed = 1, deckSize = deckSize, turnTimeoutRangeMs = turnTimeoutRangeMs)
        url = server.start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Every call makes a new client, signed in on its own, and returns only once that client
     * reaches the main menu.
     */
    fun signedIn() = AppClient(url).also { it.awaitScreen(AppScreen.MAIN_MENU) }

    /** A host and a guest in one room's lobby. */
    fun lobby(visibility: RoomVisibility = RoomVisibility.PRIVATE, turnTimeoutMs: Long = 120_000): Pair<AppClient, AppClient> {
        val host = signedIn()
        val guest = signedIn()
        host.viewModel.createRoom(GameMode.TWO_PLAYERS, visibility, turnTimeoutMs)
        host.awaitScreen(AppScreen.LOBBY)
        // This relies on the host already being in LOBBY with its room set, so the guest joins by
        // that room's id.
        guest.viewModel.joinRoom(host.state.room!!.roomId)
        // Both clients are checked, because each one gets its updates on its own, and one client
        // being ready does not mean the other is.
        waitFor("both in the lobby") { host.state.room?.players?.size == 2 && guest.state.screen == AppScreen.LOBBY }
        return host to guest
    }
}
