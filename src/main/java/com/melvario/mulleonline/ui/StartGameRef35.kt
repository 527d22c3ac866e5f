package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

/**
 * Behaves the same as StartGameRef16, since both forward to startGame.
 */
private class StartGameRef35(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startGame()
    }
}
