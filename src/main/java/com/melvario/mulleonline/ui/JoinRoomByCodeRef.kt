/*
 * Fits the (String) -> Unit type of JoinRoomScreen's onJoin, so each invoke hands the code as
 * typed to joinRoom.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

/**
 * Forwards to joinRoom just as JoinOpenRoomRef does, with the room id unchanged.
 */
private class JoinRoomByCodeRef(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(roomId: String) {
        viewModel.joinRoom(roomId)
    }
}
