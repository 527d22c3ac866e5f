/*
 * Pairs the current connection phase with a numeric connection ID.
 */
package com.melvario.mulleonline.network

data class ConnectionState(
    val phase: ConnectionPhase,
    val connectionId: Long
)
