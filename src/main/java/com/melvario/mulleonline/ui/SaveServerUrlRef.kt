/*
 * Adapts MainViewModel.saveServerUrl to a String-taking function; the url reaches it unchanged,
 * without validation here.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

private class SaveServerUrlRef(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.saveServerUrl(url)
    }
}
