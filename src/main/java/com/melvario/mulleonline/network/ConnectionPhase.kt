/*
 * Connection stages, listed from disconnected through socket open to authenticated.
 */
package com.melvario.mulleonline.network

enum class ConnectionPhase {
	DISCONNECTED,
	CONNECTING,
	SOCKET_OPEN,
	AUTHENTICATING,
	AUTHENTICATED,
}
