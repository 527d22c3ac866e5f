/*
 * Declares suspend calls that each return a Firebase ID token string.
 */
package com.melvario.mulleonline.auth

interface FirebaseAuthGateway {
    suspend fun signInAnonymously(): String

    suspend fun refreshIdToken(): String
}
