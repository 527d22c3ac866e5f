/*
 * Wraps MainViewModel.navigateToOpenRooms as a no-argument function; each invoke forwards exactly
 * one call.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

private class NavigateToOpenRoomsRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.navigateToOpenRooms()
    }
}
