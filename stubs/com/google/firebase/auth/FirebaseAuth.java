/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served here).
 * The signed-in user is the one the AuthUI stand-in's sign-in screen (or a test) signed in,
 * kept in SharedPreferences so it lasts across restarts; with nobody signed in
 * getCurrentUser() is null. Needs a started FirebaseApp, as the real one does.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    static final String PREFS = "firebase_auth_stand_in";
    static final String KEY_EMAIL = "email";

    private final SharedPreferences prefs;

    private FirebaseAuth(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static FirebaseAuth getInstance() {
        return new FirebaseAuth(FirebaseApp.getInstance().getApplicationContext());
    }

    public FirebaseUser getCurrentUser() {
        String email = prefs.getString(KEY_EMAIL, null);
        return email == null ? null : new FirebaseUser(email);
    }

    /** Stand-in only (no such member in the library): signs this e-mail in, as the sign-in screen does. */
    public void signIn(String email) {
        prefs.edit().putString(KEY_EMAIL, email).commit();
    }
}
