/*
 * Schedules, cancels and handles a repeating alarm that starts a backup job. scheduleBackupAlarm
 * and cancelBackupAlarm build the same broadcast PendingIntent aimed at this receiver, which is
 * what lets the cancel match the alarm that was set. When that alarm fires, onReceive marks a
 * backup in shared preferences and queues work on MyJobIntentService. Any broadcast that carries
 * an action sets the alarm again instead.
 */
package com.solnotra.mesinkasir;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class PollReceiver extends BroadcastReceiver {

    static void scheduleBackupAlarm(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, PollReceiver.class), 0);

        Calendar cal = Calendar.getInstance();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Interval in hours from "hour_backup", 24 when unset. For example, 24 gives 1000 * 3600 *
        // 24 = 86,400,000 ms.
        int hour = preferences.getInt("hour_backup", 24);
        // backup interval in milliseconds
        int millis = 1000 * 3600 * hour;
        Log.d("PollReceiver", "hour backup: " + String.valueOf(millis));
        cal.set(Calendar.HOUR_OF_DAY, millis);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.DATE, 1);
        if (mgr != null){
            // Uses the elapsed-realtime clock, which counts from boot and ignores wall-clock
            // changes. The first run is one interval from now and then repeats every interval,
            // waking the device. Setting an alarm with an equal PendingIntent replaces any earlier
            // one.
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, millis, pi);
        }
    }

    static void cancelBackupAlarm(Context context) {
        Log.d("PollReceiver", "stop Alarm");
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PollReceiver.class);
        // Same request code 0 and same component intent as in scheduleBackupAlarm, so this
        // PendingIntent matches the scheduled one and cancel removes that alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context,
                0, intent,
                0);
        if (mgr != null){
            Log.d("PollReceiver", "mgr is not null");
            mgr.cancel(pi);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // the alarm's own broadcast has no action; any other broadcast reschedules the alarm
        if (intent.getAction() == null){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Sets "is_backup" to 1 and stores the status text before the job is queued.
            preferences.edit().putInt("is_backup", 1).apply();
            preferences.edit().putString("backup_message", context.getString(R.string.backup_status)).apply();
            Log.d(getClass().getSimpleName(), "onReceive intent null");
            Intent serviceIntent = new Intent(context, MyJobIntentService.class);
            // The backup work runs in MyJobIntentService rather than here.
            MyJobIntentService.enqueueBackup(context, serviceIntent);
        } else {
            Log.d(getClass().getSimpleName(), "onReceive intent NOT null");
            scheduleBackupAlarm(context);
        }

    }

}
