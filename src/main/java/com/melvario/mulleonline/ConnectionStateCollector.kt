/*
 * Forwards each collected connection state to the model's handleConnectionState and adds no logic
 * of its own.
 */
package com.melvario.mulleonline

import com.melvario.mulleonline.network.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

private class ConnectionStateCollector(
    private val model: MainViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) = model.handleConnectionState(value)
}
