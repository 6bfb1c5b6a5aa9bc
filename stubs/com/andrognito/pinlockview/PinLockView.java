/*
 * Stand-in for com.andrognito.pinlockview.PinLockView (pinlockview is not served): a keypad of
 * digit keys 1-9, 0 and a delete key (tags "0".."9" and "delete"). Typed digits fill the attached
 * IndicatorDots; the listener hears onPinChange, onComplete when the set length is reached (the
 * next digit then starts a new PIN) and onEmpty when the last digit is deleted.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout of rows of three Buttons, unlike the library's PinLockView, which is a
 * RecyclerView.
 */
public class PinLockView extends LinearLayout {
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "delete"};

    private String pin = "";
    private int pinLength = 4;
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    /**
     * The attribute set goes only to LinearLayout. None of the library's own XML attributes, such
     * as the PIN length or the key text color, are read, so only the setters change them.
     */
    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Button key = new Button(context);
            final String k = KEYS[i];
            key.setTag(k);
            key.setText(k.equals("delete") ? "\u232B" : k);
            key.setContentDescription(k);
            key.setGravity(Gravity.CENTER);
            key.setBackground(null);
            key.setTextSize(24);
            if (k.isEmpty()) key.setEnabled(false);
            else key.setOnClickListener(v -> press(k));
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void press(String key) {
        if (key.equals("delete")) {
            if (pin.isEmpty()) return;
            pin = pin.substring(0, pin.length() - 1);
        } else {
            if (pin.length() >= pinLength) pin = "";
            pin += key;
        }
        if (indicatorDots != null) indicatorDots.show(pinLength, pin.length());
        if (listener == null) return;
        if (pin.isEmpty()) listener.onEmpty();
        else if (pin.length() == pinLength) listener.onComplete(pin);
        else listener.onPinChange(pin.length(), pin);
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        dots.show(pinLength, pin.length());
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        listener = pinLockListener;
    }

    public void setPinLength(int length) {
        pinLength = length;
        pin = "";
        if (indicatorDots != null) indicatorDots.show(pinLength, 0);
    }

    public void setTextColor(int color) {
        for (int r = 0; r < getChildCount(); r++) {
            LinearLayout row = (LinearLayout) getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) ((Button) row.getChildAt(c)).setTextColor(color);
        }
    }
}
