package com.solnotra.mesinkasir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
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

import java.io.File;
import java.nio.file.Files;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PushBackupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        SeladaTest.androidVm();
        TestHost.start();
        TestHost.signIn("toko@example.com");
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void alarmRepeatsAtTheBackupHourSettingAndBootReschedulesIt() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        prefs.edit().putInt("hour_backup", 6).commit();
        PollReceiver.scheduleBackupAlarm(app);
        assertEquals(6 * 3600 * 1000L, alarms.getNextScheduledAlarm().getIntervalMs());

        PollReceiver.cancelBackupAlarm(app);
        assertEquals(null, alarms.getNextScheduledAlarm());
        new PollReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(6 * 3600 * 1000L, alarms.getNextScheduledAlarm().getIntervalMs());

        // the alarm itself (no action) marks the backup as running before the job is queued
        new PollReceiver().onReceive(app, new Intent(app, PollReceiver.class));
        assertEquals(1, prefs.getInt("is_backup", 0));
        assertEquals(app.getString(R.string.backup_status), prefs.getString("backup_message", ""));
    }

    private void runBackupJob() throws InterruptedException {
        CashierDbHelper.getInstance(app).getReadableDatabase();
        prefs.edit().putInt("is_backup", 1).putString("backup_message", app.getString(R.string.backup_status)).commit();
        MyJobIntentService service = Robolectric.buildService(MyJobIntentService.class).create().get();
        service.onHandleWork(new Intent(app, MyJobIntentService.class));
        // a success clears the message, then the flag
        SeladaTest.waitFor(() -> !app.getString(R.string.backup_status).equals(prefs.getString("backup_message", ""))
                && (!prefs.getString("backup_message", "").isEmpty() || prefs.getInt("is_backup", 1) == 0));
    }

    @Test
    public void backupJobUploadsTheDatabaseToTheServer() throws Exception {
        // the server's own starter, on a folder this test reads the stored upload from
        File data = folder.newFolder();
        LocalServer server = LocalServer.start(0, data);
        PrintUtils.serverUrl = "http://127.0.0.1:" + server.getPort() + "/app/";
        try {
            runBackupJob();
        } finally {
            server.stop();
        }
        assertEquals(0, prefs.getInt("is_backup", -1));
        assertEquals("", prefs.getString("backup_message", null));
        File[] stored = new File(data, "backup/toko_example.com").listFiles();
        assertNotNull(stored);
        assertEquals(1, stored.length);
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("mesinkasir.db").toPath()), Files.readAllBytes(stored[0].toPath()));
    }

    @Test
    public void failedUploadLeavesTheFailureStatus() throws Exception {
        LocalServer server = TestHost.startServer();
        server.stop();
        runBackupJob();
        assertEquals(1, prefs.getInt("is_backup", -1));
        assertNotEquals("", prefs.getString("backup_message", ""));
    }
}
