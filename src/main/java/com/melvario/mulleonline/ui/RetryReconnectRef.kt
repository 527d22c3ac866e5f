/*
 * Wraps MainViewModel.retryReconnect as a no-argument function; each invoke forwards one call.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

private class RetryReconnectRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retryReconnect()
    }
}
