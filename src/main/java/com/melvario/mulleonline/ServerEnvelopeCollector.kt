/*
 * Passes each collected server envelope to the model's handleServerMessage and adds no logic of
 * its own.
 */
package com.melvario.mulleonline

import com.melvario.mulleonline.model.ServerEnvelope
import kotlinx.coroutines.flow.FlowCollector

private class ServerEnvelopeCollector(
    private val model: MainViewModel,
) : FlowCollector<ServerEnvelope> {
    override suspend fun emit(value: ServerEnvelope) {
        model.handleServerMessage(value)
    }
}
