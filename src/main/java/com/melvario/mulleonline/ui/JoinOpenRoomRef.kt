/*
 * A (String) -> Unit that keeps a view model and hands the room id of each invoke straight to its
 * joinRoom.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

/**
 * The room id is passed through unchanged. Nothing is checked here, not even empty ids.
 */
private class JoinOpenRoomRef(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(roomId: String) {
        viewModel.joinRoom(roomId)
    }
}
