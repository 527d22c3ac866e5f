/*
 * Checks two rules that touch libraries: linking a Google token through FirebaseAuthRepository
 * needs a signed-in user and returns a new ID token, and ads stay off while the AdMob feature flag
 * is off.
 */
package com.melvario.mulleonline

import com.google.firebase.auth.FirebaseAuth
import com.melvario.mulleonline.auth.FirebaseAuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
    @Test
    fun linkingAGoogleTokenNeedsASignedInUserAndReturnsAFreshToken() = runBlocking {
        val auth = FirebaseAuth()
        val repository = FirebaseAuthRepository(auth)
        // assertThrows takes a plain lambda, so the suspend call runs in its own runBlocking; with
        // no user signed in yet, linking must fail.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.linkGoogleIdToken("google-id-token") } }
        val signInToken = repository.signInAnonymously()
        val linkedToken = repository.linkGoogleIdToken("google-id-token")
        // Each token from this FirebaseAuth carries the uid and a rising serial, so the two tokens
        // differ.
        assertTrue(linkedToken != signInToken && auth.currentUser!!.uid in linkedToken)
        assertEquals(listOf("google.com"), auth.currentUser!!.linkedCredentials.map { it.provider })
    }

    @Test
    fun adsAreNeverRequestedWhileTheAdmobFlagIsOff() {
        assertFalse(FeatureFlags.current.admob)
        assertFalse(FutureFeatureConfig.adMob.canRequestAds(consentAllowsAds = true, activeGameplayTurn = false))
    }
}
