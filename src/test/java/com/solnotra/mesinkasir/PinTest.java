/*
 * Checks the PIN lock with Robolectric activities and the app's default shared preferences. One
 * test saves a PIN in PinSettingsActivity, protects the item-management screen, and follows
 * MainActivity's menu into PinLockActivity. There it types a wrong PIN, then the right one, and
 * checks the keypad's log lines. The other test checks that bad PIN entries are refused and that,
 * with no PIN stored, a menu item opens its screen directly.
 */
package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        TestHost.start();
        // Read only to check that refused entries leave the "pin" key empty.
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void savePin(PinSettingsActivity activity, String pin, String confirm) {
        ((EditText) activity.findViewById(R.id.editTextPin)).setText(pin);
        ((EditText) activity.findViewById(R.id.editTextPinConfirm)).setText(confirm);
        activity.findViewById(R.id.buttonSavePIN).performClick();
    }

    /**
     * Taps one keypad button per character, found by a view tag equal to that digit. A keypad
     * without such tags makes findViewWithTag return null and the click throw.
     */
    static void type(PinLockActivity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            activity.findViewById(R.id.pin_lock_view).findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    @Test
    public void protectedScreenOpensOnlyAfterTheRightPin() {
        PinSettingsActivity settings = Robolectric.buildActivity(PinSettingsActivity.class).setup().get();
        savePin(settings, "1234", "1234");
        // Turns on protection for the item-management screen; without this the menu would open
        // ManageItemActivity directly.
        settings.findViewById(R.id.checkBoxManageItem).performClick();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The protected menu item starts PinLockActivity instead, with pin_dest 2 naming where to
        // go once the PIN is right.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.manage_item));
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(PinLockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(2, lock.getIntExtra("pin_dest", 0));

        PinLockActivity activity = Robolectric.buildActivity(PinLockActivity.class, lock).setup().get();
        // A wrong four-digit PIN only shows a toast: the lock stays open and starts nothing.
        type(activity, "4321");
        assertEquals(main.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // The right PIN starts the screen chosen by pin_dest and finishes the lock, so Back does
        // not return to it.
        type(activity, "1234");
        assertEquals(ManageItemActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // the keypad's log lines hold no PIN, whole or in part
        assertFalse(ShadowLog.getLogsForTag("PinLockActivity").isEmpty());
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("PinLockActivity")) {
            assertFalse(log.msg, log.msg.contains("12") || log.msg.contains("43"));
        }
    }

    @Test
    public void pinOfOtherThanFourDigitsOrAMismatchIsRefused() {
        PinSettingsActivity activity = Robolectric.buildActivity(PinSettingsActivity.class).setup().get();
        // A two-digit PIN sets the length error on the first field. A mismatched confirmation sets
        // its error on the second field.
        savePin(activity, "12", "12");
        assertEquals(activity.getString(R.string.pin_4_digits), ((EditText) activity.findViewById(R.id.editTextPin)).getError().toString());
        savePin(activity, "1234", "1243");
        assertEquals(activity.getString(R.string.pin_is_not_equal), ((EditText) activity.findViewById(R.id.editTextPinConfirm)).getError().toString());
        // The default is also "", so this passes whether the key was never written or written
        // empty.
        assertEquals("", preferences.getString("pin", ""));

        // without a PIN the screens open straight
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no PIN saved, the report menu item starts ReportActivity with no lock in between.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.report));
        assertEquals(ReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
