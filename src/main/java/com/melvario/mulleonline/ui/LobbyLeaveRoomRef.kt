/*
 * Fits the () -> Unit type of LobbyScreen's onLeave, and each invoke makes exactly one leaveRoom
 * call.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

/**
 * Forwards to leaveRoom, just as GameOverLeaveRoomRef does, and keeps no state.
 */
private class LobbyLeaveRoomRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.leaveRoom()
    }
}
