/*
 * Adapts MainViewModel.toggleBuild to a String-taking function, passing the build id through
 * unchanged.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.MainViewModel

private class ToggleBuildRef(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(buildId: String) {
        viewModel.toggleBuild(buildId)
    }
}
