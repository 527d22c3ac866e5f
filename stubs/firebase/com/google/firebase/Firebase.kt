// Sign-in stand-in: com.google.firebase:firebase-auth is not served here. This is a plain local
// replacement of the few members FirebaseAuthRepository calls; it talks to no server.
package com.google.firebase

/** Entry point for the `Firebase.auth` extension in com.google.firebase.auth. */
object Firebase
