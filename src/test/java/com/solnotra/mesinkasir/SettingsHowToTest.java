/*
 * Tests for the how-to web page and the settings screen, each opened from MainActivity's options
 * menu by fromMenu. fromMenu checks the started intent's target class before building that
 * activity. The how-to test follows the language chosen in a dialog through the WebView's URL and
 * the URL handed to the browser. The settings tests type into EditTextPreference dialogs and check
 * the effects on the printed receipt and on the backup alarm. setUp resets host state through
 * TestHost and keeps the default SharedPreferences for assertions.
 */
package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsHowToTest {
    /**
     * The page loaded for language row 0; EN below is row 1, and the two differ only in the lang
     * parameter.
     */
    private static final String ID = "https://howto.example/?p=907&lang=id";
    private static final String EN = "https://howto.example/?p=907&lang=en";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestHost.androidVm();
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Opens the screen from the register's menu. */
    private static <T extends Activity> T fromMenu(int item, Class<T> type) {
        // A fresh MainActivity serves only to turn the menu item into the intent it starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails here, with a clear message, when the menu item leads to a different screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the how-to page's menu item and returns the URL given to the browser. */
    private String openInBrowser(HowToActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.open_in_browser);
        // Read from the application's shadow, which records activities started from any context in
        // the app.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    private void chooseLanguage(HowToActivity activity, int row) {
        shadowOf(activity).clickMenuItem(R.id.language);
        // Rows are clicked by index in the dialog's order; the test expects row 0 to be ID and row
        // 1 to be EN.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
    }

    @Test
    public void howToShowsTheChosenLanguageAndTheBrowserOpensTheSamePage() {
        HowToActivity activity = fromMenu(R.id.how_to, HowToActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        // With no language stored yet, the page first opens in English.
        assertEquals(EN, shadowOf(webView).getLastLoadedUrl());
        // A first-open dialog is showing; confirming it and idling the looper must clear
        // first_open, whose default here is true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("first_open", true));
        // nothing stored yet: the browser gets the page shown
        assertEquals(EN, openInBrowser(activity));

        chooseLanguage(activity, 0);
        assertEquals(ID, shadowOf(webView).getLastLoadedUrl());
        assertEquals(ID, openInBrowser(activity));
        chooseLanguage(activity, 1);
        assertEquals(EN, shadowOf(webView).getLastLoadedUrl());
        assertEquals(EN, openInBrowser(activity));
    }

    private static PreferenceFragment fragment(SettingsActivity activity) {
        // The preference fragment sits in the container with id R.id.settings.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
    }

    /** Taps the setting's row, types the text in its dialog and presses OK. */
    private static void type(SettingsActivity activity, String key, String text) {
        EditTextPreference preference = (EditTextPreference) fragment(activity).findPreference(key);
        // Opens the preference's dialog by simulating a tap on its row; this relies on the
        // preference's order matching its row position on the screen.
        fragment(activity).getPreferenceScreen().onItemClick(null, null, preference.getOrder(), 0);
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the dialog's close run before the caller checks results.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shopNameSetOnTheSettingsScreenIsOnTheReceipt() {
        SettingsActivity settings = fromMenu(R.id.settings, SettingsActivity.class);
        type(settings, "shop_name", "Toko Maju Jaya");
        MainActivity register = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty cart, zero amounts and null extras: only the receipt's header, where the shop name
        // appears, matters here.
        String receipt = register.buildReceipt(new ArrayList<CartItem>(), 0, 0, 0, null, 1, null);
        assertTrue(receipt, receipt.contains("Toko Maju Jaya"));
    }

    @Test
    public void backupHourIsStoredAsIntAndSetsTheAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SettingsActivity settings = fromMenu(R.id.settings, SettingsActivity.class);
        // Before any change the backup alarm repeats every 24 h, 24 × 3600 × 1000 = 86,400,000 ms.
        assertEquals(24 * 3600 * 1000L, alarms.getNextScheduledAlarm().getIntervalMs());
        type(settings, "hour_backup", "6");
        // getInt throws ClassCastException if the value was stored as a String, so this also
        // proves the text "6" was stored as an int.
        assertEquals(6, prefs.getInt("hour_backup", 0));
        // The new hour re-arms the alarm with a 6 h interval, 21,600,000 ms.
        assertEquals(6 * 3600 * 1000L, alarms.getNextScheduledAlarm().getIntervalMs());
        // shown again from the stored int
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A new settings screen shows the stored int as the text "6", so the int is turned back
        // into text for the dialog.
        assertEquals("6", ((EditTextPreference) fragment(settings).findPreference("hour_backup")).getText());
    }
}
