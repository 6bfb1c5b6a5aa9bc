package com.solnotra.mesinkasir;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * What the Android host does before the app's code runs: the FirebaseInitProvider of the
 * manifest starts Firebase (Robolectric creates providers only when first used).
 */
public final class TestHost {
    private TestHost() {
    }

    public static void start() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.solnotra.mesinkasir.firebaseinitprovider");
    }
}
