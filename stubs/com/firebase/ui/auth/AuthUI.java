/*
 * Stand-in for com.firebase.ui.auth.AuthUI (FirebaseUI needs firebase-auth, not served here):
 * the sign-in intent builder chain. The Intent opens SignInActivity, a plain screen where the
 * user types an e-mail; the providers are kept only as a list, every one signs in by e-mail.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return new AuthUI();
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }
    }

    public class SignInIntentBuilder {
        private int theme;
        private final List<IdpConfig> providers = new ArrayList<>();

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(FirebaseApp.getInstance().getApplicationContext(), SignInActivity.class);
            intent.putExtra(SignInActivity.EXTRA_THEME, theme);
            return intent;
        }
    }
}
