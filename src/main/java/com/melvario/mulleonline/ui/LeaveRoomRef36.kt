package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

/**
 * Behaves the same as LeaveRoomRef17, since both forward to leaveRoom.
 */
private class LeaveRoomRef36(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.leaveRoom()
    }
}
