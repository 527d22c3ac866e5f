/*
 * Each invoke makes one startGame call, and GameJobsTest shows that this call, made from game
 * over, starts a new game.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

/**
 * Behaves the same as LobbyStartGameRef, since both forward to startGame.
 */
private class RematchStartGameRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startGame()
    }
}
