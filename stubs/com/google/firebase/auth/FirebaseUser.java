// Stand-in for Firebase Auth's FirebaseUser (not served here): the signed-in user, with a uid derived from
// the credential it signed in with.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String displayName;

    FirebaseUser(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
    }

    /** The same provider and token always give the same uid (28 characters, like Firebase's). */
    static FirebaseUser fromCredential(String providerId, String token) {
        String key = providerId + ":" + token;
        String uid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "")
                .substring(0, 28);
        String label = providerId.contains(".") ? providerId.substring(0, providerId.indexOf('.')) : providerId;
        // A made-up name; the SDK gives the provider's profile name, which can be null.
        String name = Character.toUpperCase(label.charAt(0)) + label.substring(1) + " user " + uid.substring(0, 6);
        return new FirebaseUser(uid, name);
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "FirebaseUser(" + uid + ", " + displayName + ")";
    }
}
