/*
 * Wraps MainViewModel.authenticate as a no-argument function; each invoke makes exactly one call.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

private class AuthenticateRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.authenticate()
    }
}
