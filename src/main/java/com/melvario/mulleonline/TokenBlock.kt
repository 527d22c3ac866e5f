/*
 * Gets a token by signing in anonymously through the model's auth repository.
 */
package com.melvario.mulleonline

private class TokenBlock(
    private val model: MainViewModel,
) {
    suspend fun run(): String = model.authRepository.signInAnonymously()
}
