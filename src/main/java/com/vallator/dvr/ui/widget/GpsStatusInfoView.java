/*
 * Draws one bar per integer handed to setList, which copies the list and calls invalidate so
 * onDraw runs again. onDraw splits the width into equal slots, clamps each value and leaves a
 * strip at the bottom for the printed numbers.
 */
package com.vallator.dvr.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's GPS satellites, one bar per satellite: its height is the signal value (0..99), green
 * while the satellite is in use (value above 0), with the value written under it.
 */
public class GpsStatusInfoView extends View {
    /**
     * Values are clamped to 0..99 before drawing, and 99 fills the full bar height.
     */
    private static final int MAX_VALUE = 99;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Integer> values = new ArrayList<>();

    public GpsStatusInfoView(Context context) {
        this(context, null);
    }

    public GpsStatusInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setList(List<Integer> values) {
        // A copy, so later edits to the caller's list change nothing until the next setList.
        this.values = new ArrayList<>(values);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also keeps the slot width below from dividing by zero.
        if (values.isEmpty()) {
            return;
        }
        // Width 300 with 10 values gives 30 px slots; each bar keeps 20% of the slot clear on each
        // side, spanning 6..24 within its slot.
        float slot = (float) getWidth() / values.size();
        // The number strip is 1.5 text heights tall; bars stand on its top edge.
        float textHeight = textPaint.getTextSize() * 1.5f;
        float barBottom = getHeight() - textHeight;
        for (int i = 0; i < values.size(); i++) {
            int value = Math.max(0, Math.min(MAX_VALUE, values.get(i)));
            float left = i * slot + slot * 0.2f;
            float right = (i + 1) * slot - slot * 0.2f;
            // Bar height scales with the value: barBottom 198 and value 50 give 198 - 198 * 50 /
            // 99 = 98 as the top.
            float top = barBottom - barBottom * value / MAX_VALUE;
            barPaint.setColor(value > 0 ? Color.rgb(0x43, 0xA0, 0x47) : Color.LTGRAY);
            canvas.drawRect(left, top, right, barBottom, barPaint);
            // The baseline sits a quarter of the strip above the bottom, centred under the bar.
            canvas.drawText(String.valueOf(value), (left + right) / 2, getHeight() - textHeight / 4, textPaint);
        }
    }
}
