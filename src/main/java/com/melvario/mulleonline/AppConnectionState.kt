/*
 * Enumerates connection states, from disconnected through authenticated, room and game, plus
 * reconnect and error states.
 */
package com.melvario.mulleonline

enum class AppConnectionState {
    DISCONNECTED,
    CONNECTING,
    SOCKET_OPEN,
    AUTHENTICATING,
    AUTHENTICATED,
    IN_ROOM,
    IN_GAME,
    RECONNECTING,
    RECONNECT_FAILED,
    ERROR,
}
