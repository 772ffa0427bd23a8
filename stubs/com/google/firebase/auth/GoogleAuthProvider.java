// Stand-in for Firebase Auth's GoogleAuthProvider (not served here): turns a Google id token into a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // Two null tokens are accepted here; the SDK throws when neither is given.
        return new AuthCredential(PROVIDER_ID, idToken != null ? idToken : accessToken);
    }
}
