/*
 * Stand-in for com.andrognito.pinlockview.PinLockListener (pinlockview is not served).
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** All digits of the set length are entered. */
    void onComplete(String pin);

    /** A digit was typed or deleted and the PIN is neither complete nor empty. */
    void onPinChange(int pinLength, String intermediatePin);

    /** The last digit was deleted. */
    void onEmpty();
}
