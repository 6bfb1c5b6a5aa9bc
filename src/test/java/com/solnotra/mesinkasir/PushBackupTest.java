/*
 * Tests the database backup and push-message handling with Robolectric, all under the signed-in
 * shop account. PollReceiver and MainActivity schedule a repeating backup alarm whose interval
 * comes from "hour_backup", and boot restores it. When the alarm fires, it sets the "is_backup"
 * and "backup_message" flags that MyJobIntentService clears after a successful upload to a
 * LocalServer, or leaves set when the upload fails. MyFirebaseMessagingService stores each data
 * message in ItemProvider. It broadcasts the message locally and posts a notification only when no
 * receiver is registered.
 */
package com.solnotra.mesinkasir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PushBackupTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so stored uploads from one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestHost.androidVm();
        TestHost.start();
        TestHost.signIn("toko@example.com");
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void alarmRepeatsAtTheBackupHourSettingAndBootReschedulesIt() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Six hours, so the expected repeat interval is 6 * 3600 * 1000 = 21,600,000 ms.
        prefs.edit().putInt("hour_backup", 6).commit();
        // the register's start schedules it
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(6 * 3600 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        // a later start (or re-creation) leaves the pending alarm's first run where it was
        long firstRun = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // Moves the clock one hour forward before the second start. An alarm set again from the
        // new time would then have a later trigger than firstRun.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(firstRun, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Cancelling leaves no alarm, so the one found after the boot broadcast can only come from
        // PollReceiver's boot handling.
        PollReceiver.cancelBackupAlarm(app);
        assertEquals(null, alarms.getNextScheduledAlarm());
        new PollReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(6 * 3600 * 1000L, alarms.getNextScheduledAlarm().getIntervalMs());

        // the alarm itself (no action) marks the backup as running before the job is queued
        new PollReceiver().onReceive(app, new Intent(app, PollReceiver.class));
        assertEquals(1, prefs.getInt("is_backup", 0));
        assertEquals(app.getString(R.string.backup_status), prefs.getString("backup_message", ""));
    }

    /**
     * Runs the job the way the fired alarm would leave it: the database file exists and the
     * running flags are set. onHandleWork runs on its own thread while the main looper keeps being
     * idled. The loop stops when the thread ends or after 200 rounds of idling and 20 ms joins.
     */
    private void runBackupJob() throws InterruptedException {
        // the app's database file in this test's data folder (CashierDbHelper's instance outlives a test)
        app.openOrCreateDatabase("mesinkasir.db", Context.MODE_PRIVATE, null).close();
        // Preset so the later assertions show whether the job itself reset the flags.
        prefs.edit().putInt("is_backup", 1).putString("backup_message", app.getString(R.string.backup_status)).commit();
        MyJobIntentService service = Robolectric.buildService(MyJobIntentService.class).create().get();
        // JobIntentService runs the work on a background thread and counts it finished when
        // onHandleWork returns; the main thread keeps running meanwhile
        Thread work = new Thread(() -> service.onHandleWork(new Intent(app, MyJobIntentService.class)));
        work.start();
        for (int i = 0; i < 200 && work.isAlive(); i++) {
            ShadowLooper.idleMainLooper();
            work.join(20);
        }
    }

    @Test
    public void backupJobUploadsTheDatabaseToTheServer() throws Exception {
        // the server's own starter, on a folder this test reads the stored upload from
        File data = folder.newFolder();
        // Port 0 asks for any free port; the URL below uses getPort() to find the one actually
        // bound.
        LocalServer server = LocalServer.start(0, data);
        // A static field, so the job started in runBackupJob sends its upload to this test's
        // server.
        PrintUtils.serverUrl = "http://127.0.0.1:" + server.getPort() + "/app/";
        try {
            runBackupJob();
        } finally {
            server.stop();
        }
        // The defaults -1 and null differ from the values asserted, so the job must have written 0
        // and "" itself.
        assertEquals(0, prefs.getInt("is_backup", -1));
        assertEquals("", prefs.getString("backup_message", null));
        // The upload is stored in a folder named after the account, with "@" replaced by "_".
        // Exactly one file is expected, and it must equal the database file byte for byte.
        File[] stored = new File(data, "backup/toko_example.com").listFiles();
        assertNotNull(stored);
        assertEquals(1, stored.length);
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("mesinkasir.db").toPath()), Files.readAllBytes(stored[0].toPath()));
    }

    @Test
    public void failedUploadLeavesTheFailureStatus() throws Exception {
        // Started and stopped at once, so the job finds nothing listening and its upload fails.
        LocalServer server = TestHost.startServer();
        server.stop();
        runBackupJob();
        // A failed upload keeps the running flag at 1 and leaves a non-empty status message, not
        // the cleared "".
        assertEquals(1, prefs.getInt("is_backup", -1));
        assertNotEquals("", prefs.getString("backup_message", ""));
    }

    /**
     * Builds a deposit reply as a data payload. idRecv and idSent share one value, which becomes
     * the stored row's _id, and productType 12 is the type the query below filters on.
     */
    private static RemoteMessage reply(String idSent) {
        Map<String, String> data = new HashMap<>();
        data.put("email", "toko@example.com");
        data.put("idRecv", idSent);
        data.put("idSent", idSent);
        data.put("dateSent", "2024-01-05 09:00:00");
        data.put("productType", "12");
        data.put("message", "DEPOSIT.20123");
        data.put("reply", "Deposit Rp.20.123 diterima. Saldo=70.123");
        data.put("additional", "");
        data.put("buyPrice", "0");
        return new RemoteMessage("server", data);
    }

    @Test
    public void dataMessageIsStoredBroadcastAndNotifiedWhenNobodyListens() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A one-element array so the anonymous receiver can hand the intent back to the test.
        final Intent[] received = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.solnotra.mesinkasir.MyFirebaseMessagingService.BROADCAST"));
        service.onMessageReceived(reply("501"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Idling delivers the local broadcast. Its extras carry the reply, productType and
        // buy_price as strings.
        assertEquals("Deposit Rp.20.123 diterima. Saldo=70.123", received[0].getStringExtra("reply"));
        assertEquals("12", received[0].getStringExtra("productType"));
        assertEquals("0", received[0].getStringExtra("buy_price"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While a receiver is registered, the message is broadcast and no notification is posted.
        assertEquals(0, shadowOf(notifications).size());

        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // With no receiver left, the second message posts notification 9386 instead. Both messages
        // must also be stored, which the query for _id 501 and 502 with product_type 12 checks.
        service.onMessageReceived(reply("502"));
        assertEquals("Saldo Bertambah", shadowOf(shadowOf(notifications).getNotification(9386)).getContentTitle().toString());
        try (Cursor c = app.getContentResolver().query(ItemProvider.Contract.pulsaSentUri, new String[]{"*"},
                "_id in (501, 502) and product_type=12", null, null)) {
            assertEquals(2, c.getCount());
        }
    }
}
