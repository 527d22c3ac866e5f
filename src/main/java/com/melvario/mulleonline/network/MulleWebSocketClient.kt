/*
 * Keeps one OkHttp WebSocket to the game server at a time, authenticates it with a Firebase ID
 * token, and republishes decoded server envelopes as a flow. Each connect gets a fresh connection
 * id that its listener captures. Every callback checks that id against activeConnectionId, so
 * events from replaced or closed sockets are logged and ignored. Progress is exposed as a
 * StateFlow: CONNECTING, SOCKET_OPEN, AUTHENTICATING, AUTHENTICATED, DISCONNECTED. send only
 * writes once AUTHENTICATED is reached, and state changes happen under the instance lock.
 */
package com.melvario.mulleonline.network

import com.melvario.mulleonline.AndroidMulleLogger
import com.melvario.mulleonline.MulleLogger
import com.melvario.mulleonline.model.ServerEnvelope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class MulleWebSocketClient(
    private val webSocketFactory: WebSocket.Factory = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },
    private val logger: MulleLogger = AndroidMulleLogger
) : WebSocketGateway {
    private var socket: WebSocket? = null
    // Ids start at 1 while activeConnectionId starts at 0, so the initial DISCONNECTED state with
    // id 0 belongs to no listener.
    private var nextConnectionId = 1L
    private var activeConnectionId = 0L
    private var activeServerUrl: String? = null
    private var activeRoomId: String? = null
    private val _connectionState = MutableStateFlow(ConnectionState(ConnectionPhase.DISCONNECTED, 0L))
    override val connectionState: StateFlow<ConnectionState> = _connectionState
    // There is no replay, so envelopes emitted while nobody collects are lost; the 64-slot buffer
    // lets tryEmit succeed without suspending while subscribers lag.
    private val _messages = MutableSharedFlow<ServerEnvelope>(extraBufferCapacity = 64)
    override val messages: SharedFlow<ServerEnvelope> = _messages

    @Synchronized
    override fun connect(serverUrl: String, firebaseIdToken: String, roomId: String?): Long {
        val current = _connectionState.value
        // The same URL and room with a live, not-yet-disconnected socket returns the existing id
        // instead of reconnecting; the token is not compared, so a new token alone does not
        // reconnect.
        if (socket != null && current.phase != ConnectionPhase.DISCONNECTED && activeServerUrl == serverUrl && activeRoomId == roomId) {
            logger.info("duplicate connect prevented connectionId=${current.connectionId} phase=${current.phase}")
            return current.connectionId
        }
        val previousConnectionId = activeConnectionId
        val previousSocket = socket
        if (previousSocket != null) {
            logger.info("closing previous socket connectionId=$previousConnectionId")
            // cancel drops the old socket immediately; its later callbacks fail the id check once
            // activeConnectionId moves on below.
            previousSocket.cancel()
        }

        val connectionId = nextConnectionId++
        activeConnectionId = connectionId
        activeServerUrl = serverUrl
        activeRoomId = roomId
        socket = null
        _connectionState.value = ConnectionState(ConnectionPhase.CONNECTING, connectionId)
        logger.info("connect requested connectionId=$connectionId room=${roomId != null} url=$serverUrl")

        // OkHttp throws on a malformed URL; the state is first set to DISCONNECTED for this id so
        // observers are not left in CONNECTING, then the exception reaches the caller.
        val request = runCatching { Request.Builder().url(serverUrl).build() }
            .getOrElse {
                markDisconnected(connectionId, "invalid URL", it)
                throw it
            }
        val createdSocket = webSocketFactory.newWebSocket(request, listener(connectionId, roomId, firebaseIdToken))
        // The socket is stored only if this id is still active; otherwise the just-created socket
        // is cancelled.
        if (activeConnectionId == connectionId) socket = createdSocket else createdSocket.cancel()
        return connectionId
    }

    private fun listener(connectionId: Long, roomId: String?, firebaseIdToken: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!setPhaseIfCurrent(connectionId, ConnectionPhase.SOCKET_OPEN)) { staleCallback(connectionId, "open"); webSocket.cancel(); return }
            logger.info("socket opened connectionId=$connectionId")
            // With no room the message is AUTHENTICATE; with a room id it becomes RECONNECT and
            // carries roomId.
            val type = if (roomId == null) "AUTHENTICATE" else "RECONNECT"
            val authentication = buildJsonObject {
                put("type", type)
                put("firebaseIdToken", firebaseIdToken)
                if (roomId != null) put("roomId", roomId)
            }.toString()
            // WebSocket.send returns false once the socket is closing or its outgoing buffer is
            // full, so the connection is marked disconnected and cancelled.
            if (!webSocket.send(authentication)) { markDisconnected(connectionId, "authentication send failed", null); webSocket.cancel(); return }
            setPhaseIfCurrent(connectionId, ConnectionPhase.AUTHENTICATING)
            logger.info("${if (roomId == null) "authenticate" else "reconnect"} sent connectionId=$connectionId")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isCurrent(connectionId)) { staleCallback(connectionId, "message"); return }
            // Malformed JSON is logged and dropped, while unknown fields are tolerated by the
            // ignoreUnknownKeys configuration.
            runCatching { json.decodeFromString<ServerEnvelope>(text) }
                .onSuccess {
                    // Only an AUTHENTICATED envelope advances the phase, which is what unlocks
                    // send; that envelope is still emitted like any other.
                    if (it.type == "AUTHENTICATED") {
                        setPhaseIfCurrent(connectionId, ConnectionPhase.AUTHENTICATED)
                        logger.info("authenticated received connectionId=$connectionId")
                    }
                    // The tryEmit result is ignored, so an envelope is lost if the buffer is full.
                    _messages.tryEmit(it)
                }
                .onFailure { logger.error("message decode failed connectionId=$connectionId", it) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket = webSocket, text = bytes.utf8())

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (!isCurrent(connectionId)) { staleCallback(connectionId, "closing"); return }
            logger.info("socket closing connectionId=$connectionId code=$code reason=$reason")
            // Echoing the close completes the closing handshake; the state only changes later, in
            // onClosed.
            webSocket.close(code, reason)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (!isCurrent(connectionId)) { staleCallback(connectionId, "closed"); return }
            logger.info("socket closed connectionId=$connectionId code=$code reason=$reason")
            markDisconnected(connectionId, "closed", null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!isCurrent(connectionId)) { staleCallback(connectionId, "failure"); return }
            markDisconnected(connectionId, "failure", t)
        }
    }

    @Synchronized
    private fun setPhaseIfCurrent(connectionId: Long, phase: ConnectionPhase): Boolean {
        if (connectionId != activeConnectionId) return false
        _connectionState.value = ConnectionState(phase, connectionId)
        return true
    }

    @Synchronized
    private fun isCurrent(connectionId: Long) = connectionId == activeConnectionId

    private fun markDisconnected(connectionId: Long, reason: String, throwable: Throwable?) {
        synchronized(this) {
            // A disconnect for an old id changes nothing, so a failing replaced socket cannot mark
            // the current one DISCONNECTED.
            if (connectionId != activeConnectionId) { staleCallback(connectionId, "disconnect"); return }
            socket = null
            _connectionState.value = ConnectionState(ConnectionPhase.DISCONNECTED, connectionId)
        }
        if (throwable == null) logger.info("socket disconnected connectionId=$connectionId reason=$reason")
        else logger.error("socket failure connectionId=$connectionId reason=$reason", throwable)
    }

    private fun staleCallback(connectionId: Long, callback: String) {
        logger.info("ignoring stale callback connectionId=$connectionId activeConnectionId=$activeConnectionId callback=$callback")
    }

    @Synchronized
    override fun send(payload: String): Boolean {
        // Before authentication the payload is refused; false also results when no socket is held
        // or OkHttp will not queue the message.
        if (_connectionState.value.phase != ConnectionPhase.AUTHENTICATED) return false
        return socket?.send(payload) == true
    }

    @Synchronized
    override fun close() {
        val closingConnectionId = activeConnectionId
        // Moving to a fresh id orphans every existing listener. Example: with active 3 and next 4,
        // active becomes 4 and next 5, callbacks from connection 3 are ignored, and the state
        // published is DISCONNECTED with id 4.
        activeConnectionId = nextConnectionId++
        activeServerUrl = null
        activeRoomId = null
        val closingSocket = socket
        socket = null
        logger.info("client close requested connectionId=$closingConnectionId")
        closingSocket?.cancel()
        _connectionState.value = ConnectionState(ConnectionPhase.DISCONNECTED, activeConnectionId)
    }
}
