package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

/**
 * Forwards to joinRoom just as JoinRoomRef11 does, with the room id unchanged.
 */
private class JoinRoomRef14(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(roomId: String) {
        viewModel.joinRoom(roomId)
    }
}
