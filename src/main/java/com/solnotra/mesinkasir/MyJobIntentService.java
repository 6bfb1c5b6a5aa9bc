/*
 * Runs a backup as queued work. enqueueBackup puts the intent in the queue, and onHandleWork gives up when
 * there is no user or the uid is null or empty. Otherwise it opens the readable database, takes the
 * cache directory, today's date and the shop preferences, and returns early if isAnonymous() is true. If
 * not, it waits for getIdToken(true) to succeed and passes all these values to BackupTask. The fields
 * exist so that the callback can read them; onHandleWork returns, and the work ends, only after the callback
 * has run and the backup it started has finished.
 */
package com.solnotra.mesinkasir;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.firebase.auth.FirebaseAuth;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public class MyJobIntentService extends JobIntentService {
    private SQLiteDatabase database;
    private File cacheDir;
    private String uid;
    private String todayDate, backupDate, shopName, shopAddress, jwt;
    private int backupState;
    private boolean enableReload;
    private AsyncTask<Void, Void, String> backupTask;

    /**
     * Every caller queues with the same job id, 1337.
     */
    static void enqueueBackup(Context context, Intent work) {
        JobIntentService.enqueueWork(context, MyJobIntentService.class, 1337, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(getClass().getSimpleName(), "Backup is started");

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() == null)
            return;

        FirebaseUser currentUser = mAuth.getCurrentUser();
        uid = currentUser.getEmail();
        if (uid == null)
            return;
        if (uid.length() == 0)
            return;

        database = CashierDbHelper.getInstance(this).getReadableDatabase();

        cacheDir = getCacheDir();
        backupState = 0;
        // The date is formatted as yyyy-MM-dd. backupDate starts equal to todayDate, and
        // backupState starts at 0 on every run.
        todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        backupDate = todayDate;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        shopAddress = preferences.getString("shop_address", "");
        shopName = preferences.getString("shop_name", "");
        // enable_reload defaults to true when the preference was never saved.
        enableReload = preferences.getBoolean("enable_reload", true);

        // This check comes before the token request, so BackupTask is never built when isAnonymous() is
        // true.
        if (currentUser.isAnonymous())
            return;

        final CountDownLatch tokenDone = new CountDownLatch(1);
        currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    jwt = task.getResult().getToken();

                    // The service passes itself as the last argument. A task that fails never
                    // reaches this line, so no backup runs.
                    backupTask = new BackupTask(
                            database,
                            cacheDir,
                            backupState,
                            todayDate,
                            backupDate,
                            shopName,
                            shopAddress,
                            jwt,
                            enableReload,
                            MyJobIntentService.this
                    ).execute();
                }
                tokenDone.countDown();
            }
        });
        try {
            tokenDone.await();
            if (backupTask != null)
                backupTask.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }
}
