/*
 * Backs the gateway with FirebaseAuth, turning each operation into a forced-refresh ID token
 * string. signInAnonymously reuses any signed-in user or creates an anonymous one. refreshIdToken
 * and linkGoogleIdToken both need that current user, so sign-in must happen first. Linking
 * attaches a Google credential to that same user, then returns a new token.
 */
package com.melvario.mulleonline.auth

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.tasks.await

class FirebaseAuthRepository(
    private val auth: FirebaseAuth = Firebase.auth,
) : FirebaseAuthGateway {
    private companion object { const val LOG_TAG = "MulleOnline" }

    override suspend fun signInAnonymously(): String {
        Log.i(LOG_TAG, "Starting anonymous Firebase sign-in")
        // Failures are logged, then rethrown by getOrThrow, so callers still receive the
        // exception.
        return runCatching {
            // Reusing currentUser keeps the same uid across repeated calls.
            val user = auth.currentUser ?: auth.signInAnonymously().await().user
            require(user != null) { "Firebase returnerade ingen användare." }
            Log.i(LOG_TAG, "Firebase sign-in succeeded uid=${user.uid}")
            // Passing true forces a server refresh; a null token becomes IllegalStateException.
            user.getIdToken(true).await().token
                ?: error("Firebase returnerade ingen ID-token.")
        }.onFailure { error ->
            Log.e(
                LOG_TAG,
                "Firebase sign-in failed: ${error::class.java.simpleName}: ${error.message}",
            )
        }.getOrThrow()
    }

    override suspend fun refreshIdToken(): String {
        // Throws IllegalStateException when no user is signed in.
        val user = auth.currentUser ?: error("Ingen inloggad Firebase-användare.")
        return user.getIdToken(true).await().token
            ?: error("Firebase returnerade ingen ID-token.")
    }

    suspend fun linkGoogleIdToken(googleIdToken: String): String {
        val credential = GoogleAuthProvider.getCredential(googleIdToken, null)
        // With no signed-in user this throws IllegalArgumentException.
        val user = requireNotNull(auth.currentUser)
        user.linkWithCredential(credential).await()
        // Refreshing after the link means the returned token is issued once the credential is
        // attached.
        return refreshIdToken()
    }
}
