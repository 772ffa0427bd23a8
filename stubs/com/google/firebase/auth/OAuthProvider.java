// Stand-in for Firebase Auth's OAuthProvider (not served here): names the provider of a provider sign-in.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public class OAuthProvider {
    private final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;
        private List<String> scopes = new ArrayList<>();

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public List<String> getScopes() {
            return scopes;
        }

        public void setScopes(List<String> scopes) {
            this.scopes = new ArrayList<>(scopes);
        }

        /**
         * Scopes are dropped here, while the Firebase SDK's provider carries them into the
         * sign-in.
         */
        public OAuthProvider build() {
            return new OAuthProvider(providerId);
        }
    }
}
