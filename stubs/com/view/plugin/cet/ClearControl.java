/*
 * Part of the stand-in for the com.view.plugin.cet widgets (no artifact exists): the clear
 * control, an "x" at the end of a text field shown while it holds text; a tap on it empties it.
 */
package com.view.plugin.cet;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.TextView;

final class ClearControl implements TextWatcher {
    private final TextView field;
    private final Drawable icon;

    private ClearControl(TextView field) {
        this.field = field;
        icon = field.getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
    }

    static void attach(TextView field) {
        ClearControl control = new ClearControl(field);
        field.addTextChangedListener(control);
        control.afterTextChanged(field.getEditableText());
    }

    /** True when the event is a tap on the clear control; the field is emptied then. */
    static boolean onTouch(TextView field, MotionEvent event) {
        Drawable end = field.getCompoundDrawablesRelative()[2];
        if (end == null || event.getAction() != MotionEvent.ACTION_UP) return false;
        boolean rtl = field.getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
        int width = end.getBounds().width() + field.getPaddingEnd();
        boolean onIcon = rtl ? event.getX() <= width : event.getX() >= field.getWidth() - width;
        if (onIcon) field.setText("");
        return onIcon;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Drawable[] d = field.getCompoundDrawablesRelative();
        Drawable end = s != null && s.length() > 0 ? icon : null;
        if (d[2] != end) field.setCompoundDrawablesRelativeWithIntrinsicBounds(d[0], d[1], end, d[3]);
    }
}
