/*
 * Adapts MainViewModel.toggleTableCard to a String-taking function, passing the card id through
 * unchanged.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

private class ToggleTableCardRef(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(cardId: String) {
        viewModel.toggleTableCard(cardId)
    }
}
