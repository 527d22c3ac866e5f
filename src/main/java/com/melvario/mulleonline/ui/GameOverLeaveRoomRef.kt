/*
 * Wraps MainViewModel as a () -> Unit, so that each invoke makes exactly one leaveRoom call and
 * returns nothing.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

/**
 * Behaves the same as LobbyLeaveRoomRef, since both forward to leaveRoom.
 */
private class GameOverLeaveRoomRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.leaveRoom()
    }
}
