/*
 * Stand-in for com.view.plugin.cet.ClearableEditText (no artifact exists): an EditText with a
 * clear control at its end (see ClearControl) that empties the field.
 */
package com.view.plugin.cet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ClearableEditText extends EditText {
    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ClearControl.attach(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return ClearControl.onTouch(this, event) || super.onTouchEvent(event);
    }
}
