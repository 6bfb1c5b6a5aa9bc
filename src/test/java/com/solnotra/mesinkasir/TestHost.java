package com.solnotra.mesinkasir;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Files;

import server.LocalServer;

/**
 * What the Android host does before the app's code runs: the FirebaseInitProvider of the
 * manifest starts Firebase (Robolectric creates providers only when first used).
 */
public final class TestHost {
    private TestHost() {
    }

    public static void start() {
        // each test is a new process on the host: no database helper or local broadcast
        // receivers left from an earlier test
        try {
            java.lang.reflect.Field helper = CashierDbHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            helper.set(null, null);
            java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Crashlytics hands an uncaught exception on to the default handler, which the Android
        // host always has; with none (a plain JVM) it calls System.exit and ends the test run.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println("Uncaught exception in thread " + thread.getName());
                e.printStackTrace();
            });
        }
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.solnotra.mesinkasir.firebaseinitprovider");
    }

    /**
     * Retrofit and OkHttp take the Android platform (callbacks on the main looper) only on a VM
     * named Dalvik, as the device's is; the host's JVM is named otherwise.
     */
    public static void androidVm() {
        System.setProperty("java.vm.name", "Dalvik");
    }

    /** The Picasso AAR's provider, which gives Picasso.get() its context, as the host starts it. */
    public static void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.solnotra.mesinkasir.com.squareup.picasso");
    }

    /**
     * Starts the local web server (stubs/server) on a free loopback port with a new temporary data
     * folder, and points the app at it through PrintUtils.serverUrl. Stop it with stop().
     */
    public static LocalServer startServer() throws IOException {
        LocalServer server = LocalServer.start(0, Files.createTempDirectory("local-server").toFile());
        PrintUtils.serverUrl = "http://127.0.0.1:" + server.getPort() + "/app/";
        return server;
    }

    /**
     * Signs the user in, as the sign-in screen of the AuthUI stand-in would; the local server
     * knows the user by this e-mail (the ID token). Call after start().
     */
    public static void signIn(String email) {
        FirebaseAuth.getInstance().signIn(email);
    }
}
