/*
 * Wraps MainViewModel.buildSelectedCards as a no-argument function; each invoke forwards one call.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

private class BuildSelectedCardsRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.buildSelectedCards()
    }
}
