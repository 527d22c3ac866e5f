/*
 * Contract for the game connection: connect returns an id, send reports acceptance, close ends it,
 * and state and envelopes stream as flows.
 */
package com.melvario.mulleonline.network

import com.melvario.mulleonline.model.ServerEnvelope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface WebSocketGateway { val connectionState: StateFlow<ConnectionState>; val messages: SharedFlow<ServerEnvelope>; fun connect(serverUrl: String, firebaseIdToken: String, roomId: String? = null): Long; fun send(payload: String): Boolean; fun close() }
