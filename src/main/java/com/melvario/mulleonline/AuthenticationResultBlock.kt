/*
 * Opens a server connection with the given token and suspends until the shared deferred is
 * completed with the authentication result.
 */
package com.melvario.mulleonline

import kotlinx.coroutines.CompletableDeferred

private class AuthenticationResultBlock(
    private val model: MainViewModel,
    private val token: String,
    private val result: CompletableDeferred<MainViewModel.BackendAuthenticationResult>,
) {
    suspend fun run(): MainViewModel.BackendAuthenticationResult {
        model.intentionalDisconnect = false
        model.activeConnectionId = model.webSocketClient.connect(
            serverUrl = model._uiState.value.serverUrl,
            firebaseIdToken = token,
        )
        // There is no timeout here, so if nothing completes the deferred, run stays suspended
        // until it is cancelled.
        return result.await()
    }
}
