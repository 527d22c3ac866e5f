// Sign-in stand-in: com.google.firebase:firebase-auth is not served here. A plain local replacement
// of what FirebaseAuthRepository calls. Anonymous sign-in creates one user with a new uid and keeps
// it; every ID token it hands out is "stub-id-token:<uid>:<serial>", which the game-server
// stand-in (stubs/gameserver) reads to know the user.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

private val defaultAuth by lazy { FirebaseAuth() }

val Firebase.auth: FirebaseAuth get() = defaultAuth

/** One instance is one device's sign-in state; Firebase.auth is the app's. */
class FirebaseAuth {
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun signInAnonymously(): Task<AuthResult> {
        val user = currentUser ?: FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }
}

class AuthResult(val user: FirebaseUser?)

class GetTokenResult(val token: String?)

class FirebaseUser(val uid: String) {
    private val serial = AtomicInteger()
    val linkedCredentials = mutableListOf<AuthCredential>()

    /**
     * forceRefresh is ignored: each call returns a new token with the next serial, unlike
     * Firebase, which returns the cached token unless a refresh is forced or the token is near
     * expiry.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult("$TOKEN_PREFIX$uid:${serial.incrementAndGet()}"))

    @Synchronized
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (linkedCredentials.any { it.provider == credential.provider }) {
            return Tasks.forException(IllegalStateException("${credential.provider} är redan kopplat."))
        }
        linkedCredentials += credential
        return Tasks.forResult(AuthResult(this))
    }

    companion object {
        const val TOKEN_PREFIX = "stub-id-token:"
    }
}

open class AuthCredential(val provider: String)

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        require(!idToken.isNullOrBlank() || !accessToken.isNullOrBlank()) { "Google-token saknas." }
        return AuthCredential("google.com")
    }
}
