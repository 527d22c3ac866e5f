/*
 * Adapts MainViewModel.createRoom to a three-argument function type, so room creation can be
 * passed around as a value.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel
import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.RoomVisibility

private class CreateRoomRef(
    private val viewModel: MainViewModel
) : (GameMode, RoomVisibility, Long) -> Unit {
    /**
     * Arguments pass through unchanged and in the same order; timeLimit is neither checked nor
     * converted here.
     */
    override fun invoke(mode: GameMode, visibility: RoomVisibility, timeLimit: Long) {
        viewModel.createRoom(mode, visibility, timeLimit)
    }
}
