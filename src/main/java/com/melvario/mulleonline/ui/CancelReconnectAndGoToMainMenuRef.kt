/*
 * Wraps MainViewModel.cancelReconnectAndGoToMainMenu as a no-argument function, forwarding each
 * invoke once with nothing added around it.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

private class CancelReconnectAndGoToMainMenuRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelReconnectAndGoToMainMenu()
    }
}
