/*
 * Stand-in for com.andrognito.pinlockview.IndicatorDots (pinlockview is not served): one dot per
 * PIN digit, white, filled for each digit typed on the attached PinLockView.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dot;
    private int count = 4;
    private int filled;
    private int indicatorType;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        dot = 14 * context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dot / 8);
    }

    /** Kept only: the dots look the same for every type (0 fixed, 1 fill, 2 fill with animation). */
    public void setIndicatorType(int type) {
        indicatorType = type;
    }

    /** Called by PinLockView: the PIN length and how many digits are typed. */
    void show(int length, int typed) {
        count = length;
        filled = typed;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (dot * 2 * count), widthMeasureSpec), resolveSize((int) (dot * 1.5f), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = (getWidth() - dot * 2 * count) / 2 + dot;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(start + i * dot * 2, getHeight() / 2f, dot / 2, paint);
        }
    }
}
