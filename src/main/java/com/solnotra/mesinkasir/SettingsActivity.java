/*
 * Shows the app's preference screen and keeps the backup alarm in step with it. A platform
 * PreferenceFragment loads res/xml/preferences.xml into the activity's container. While the
 * activity is in the foreground it listens to the default SharedPreferences. A change to the
 * "hour_backup" key sets the backup alarm again through PollReceiver.
 */
package com.solnotra.mesinkasir;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The app's settings (res/xml/preferences.xml), kept in the default SharedPreferences where the
 * rest of the app reads them. A new backup hour sets the backup alarm again at that interval.
 */
public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.settings);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After a recreation the fragment manager restores the fragment itself. Adding it only on
        // a fresh start keeps a second copy out of the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered here and removed in onPause, so only changes made while this
        // screen is in the foreground set the alarm again.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Other keys are ignored here. The rest of the app reads them from the same preferences
        // when it needs them.
        if ("hour_backup".equals(key)) {
            PollReceiver.scheduleBackupAlarm(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
