/*
 * Retries a room connection until the scope is cancelled or an attempt is authenticated or
 * rejected. Each pass waits a back-off delay, publishes the attempt count to UI state and
 * refreshes the ID token. It then connects with the room id and waits, with a time limit, for a
 * result sent through the deferred stored on the model.
 */
package com.melvario.mulleonline

import com.melvario.mulleonline.network.ConnectionPhase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

private class BeginReconnectBlock(
    private val model: MainViewModel,
    private val immediate: Boolean,
    private val roomId: String,
) {
    suspend fun run(scope: CoroutineScope) {
        // Starts at 1 on the first pass and has no cap, unlike the delay index.
        var attempt = 0
        // A negative index skips the delay before the first attempt.
        var delayIndex = if (immediate) -1 else 0
        while (scope.isActive) {
            val delayMs = if (delayIndex < 0) {
                0L
            } else {
                // Indexes past the table's end reuse its last delay; with five entries, index 6
                // uses entry 4.
                MainViewModel.RECONNECT_DELAYS_MS[delayIndex.coerceAtMost(MainViewModel.RECONNECT_DELAYS_MS.lastIndex)]
            }
            delay(delayMs)
            delayIndex++
            attempt += 1
            model._uiState.value = model._uiState.value.copy(reconnectAttempt = attempt)
            model.logger.info("reconnect attempt=$attempt room=$roomId")

            val tokenResult = runCatching { model.authRepository.refreshIdToken() }
            tokenResult.exceptionOrNull()?.let { error ->
                model.logger.error("reconnect token refresh failed attempt=$attempt", error)
            }
            // A failed refresh skips the connect, and the delay index has already advanced, so the
            // next pass still waits.
            val idToken = tokenResult.getOrNull() ?: continue
            val signal = CompletableDeferred<MainViewModel.ReconnectResult>()
            // Replaces any earlier signal, so only the current attempt's result is awaited.
            model.reconnectAuthenticationResult = signal
            model.intentionalDisconnect = false
            model.activeConnectionId = model.webSocketClient.connect(
                serverUrl = model._uiState.value.serverUrl,
                firebaseIdToken = idToken,
                roomId = roomId,
            )
            // A timeout yields null, which is treated as CONNECTION_FAILED, so a server that never
            // replies leads to another attempt.
            when (withTimeoutOrNull(model.reconnectAttemptTimeoutMs) { signal.await() } ?: MainViewModel.ReconnectResult.CONNECTION_FAILED) {
                MainViewModel.ReconnectResult.AUTHENTICATED -> return
                MainViewModel.ReconnectResult.REJECTED -> {
                    model.failReconnect("Rummet finns inte längre eller kunde inte återställas.")
                    return
                }
                MainViewModel.ReconnectResult.CONNECTION_FAILED -> {
                    model.logger.info("reconnect attempt=$attempt did not authenticate")
                    // Cancelling and clearing the signal keeps a late reply from completing a
                    // deferred that no one is waiting on.
                    model.reconnectAuthenticationResult?.cancel()
                    model.reconnectAuthenticationResult = null
                    if (model.webSocketClient.connectionState.value.phase != ConnectionPhase.DISCONNECTED) {
                        // Set before closing, so the disconnect this causes counts as deliberate,
                        // not as a dropped connection.
                        model.intentionalDisconnect = true
                        model.webSocketClient.close()
                    }
                }
            }
        }
    }
}
