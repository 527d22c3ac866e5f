package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

/**
 * Forwards to leaveRoom, just as LeaveRoomRef36 does, and keeps no state.
 */
private class LeaveRoomRef17(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.leaveRoom()
    }
}
