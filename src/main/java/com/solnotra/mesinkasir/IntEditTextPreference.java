package com.solnotra.mesinkasir;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text setting stored as an int, for the keys the app reads with getInt (hour_backup,
 * limit_row, trx_per_refresh). Only a positive number of up to 8 digits is taken.
 */
public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        return newValue.toString().matches("[1-9][0-9]{0,7}") && super.callChangeListener(newValue);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(getPersistedInt(0));
    }
}
