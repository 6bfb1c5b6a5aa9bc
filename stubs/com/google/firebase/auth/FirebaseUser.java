/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth, not served here): a user
 * known by e-mail only, not anonymous, without a photo. Its ID token is the e-mail, which is how
 * the local server (stubs/server) names the account.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isAnonymous() {
        return false;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(email));
    }
}
