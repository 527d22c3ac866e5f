/*
 * Fits the () -> Unit type of LobbyScreen's onStart, and each invoke makes exactly one startGame
 * call.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

/**
 * Forwards to startGame on the captured view model and keeps no other state.
 */
private class LobbyStartGameRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startGame()
    }
}
