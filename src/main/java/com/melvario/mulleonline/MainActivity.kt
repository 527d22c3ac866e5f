/*
 * Supplies the app's single screen and its view model: a custom factory wires MainViewModel to a
 * Firebase auth repository, a WebSocket client, a SharedPreferences URL store, a default server
 * URL and the Android logger. onCreate renders MulleApp inside MulleTheme, and onStart tells the
 * view model the app is visible.
 */
package com.melvario.mulleonline

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvario.mulleonline.auth.FirebaseAuthRepository
import com.melvario.mulleonline.network.MulleWebSocketClient
import com.melvario.mulleonline.ui.MulleApp
import com.melvario.mulleonline.ui.theme.MulleTheme

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Ignores modelClass and always builds MainViewModel, so the unchecked cast holds
                // only for that class.
                return MainViewModel(
                    authRepository = FirebaseAuthRepository(),
                    webSocketClient = MulleWebSocketClient(logger = AndroidMulleLogger),
                    serverUrlStore = SharedPreferencesServerUrlStore(applicationContext),
                    defaultServerUrl = "wss://api.cardgame.example",
                    logger = AndroidMulleLogger
                ) as T
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MulleTheme {
                MulleApp(viewModel = viewModel)
            }
        }
    }

    /**
     * Runs on every return to the foreground, not just first launch, so onAppForegrounded may be
     * called many times per view model.
     */
    override fun onStart() {
        super.onStart()
        viewModel.onAppForegrounded()
    }
}
