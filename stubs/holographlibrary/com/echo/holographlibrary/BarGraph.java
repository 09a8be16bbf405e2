// Stand-in for HoloGraphLibrary (com.echo.holographlibrary), written for this project.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A bar chart: one bar per Bar, as high as its value relative to the largest, with its name
 * under it and, when shown, its value text above it. Reports which bar was clicked.
 */
public class BarGraph extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint();
    private ArrayList<Bar> bars = new ArrayList<Bar>();
    private final ArrayList<RectF> barRects = new ArrayList<RectF>();
    private boolean showBarText = true;
    private OnBarClickedListener listener;
    private int touchedIndex = -1;

    /** Told the index of the bar the user clicked. */
    public interface OnBarClickedListener {
        void onClick(int index);
    }

    public BarGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setColor(0xFF555555);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
        axisPaint.setColor(0xFFBBBBBB);
    }

    public void setBars(ArrayList<Bar> bars) {
        this.bars = bars == null ? new ArrayList<Bar>() : bars;
        invalidate();
    }

    public void setShowBarText(boolean show) {
        this.showBarText = show;
        invalidate();
    }

    public void setOnBarClickedListener(OnBarClickedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        barRects.clear();
        int count = bars.size();
        if (count == 0) {
            return;
        }
        float textHeight = textPaint.getTextSize();
        float gap = textHeight / 2;
        float left = getPaddingLeft();
        float top = getPaddingTop() + (showBarText ? textHeight + gap : 0);
        float bottom = getHeight() - getPaddingBottom() - textHeight - gap;
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float spacing = slot * 0.15f;

        float max = 0;
        for (Bar bar : bars) {
            max = Math.max(max, bar.getValue());
        }
        if (max <= 0) {
            max = 1;
        }

        canvas.drawLine(left, bottom, getWidth() - getPaddingRight(), bottom, axisPaint);
        for (int i = 0; i < count; i++) {
            Bar bar = bars.get(i);
            float barLeft = left + i * slot + spacing;
            float barRight = left + (i + 1) * slot - spacing;
            float barTop = bottom - (bottom - top) * Math.max(0, bar.getValue()) / max;
            RectF rect = new RectF(barLeft, barTop, barRight, bottom);
            barRects.add(rect);

            barPaint.setColor(bar.getColor());
            barPaint.setAlpha(i == touchedIndex ? 160 : 255);
            canvas.drawRect(rect, barPaint);

            float centre = rect.centerX();
            canvas.drawText(bar.getName() == null ? "" : bar.getName(), centre,
                    getHeight() - getPaddingBottom() - textPaint.descent(), textPaint);
            if (showBarText && bar.getValue() > 0) {
                // HoloGraphLibrary draws this value on a popup bubble above the bar, but this stub
                // draws only the plain text.
                canvas.drawText(bar.getValueString(), centre, barTop - gap, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchedIndex = index;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (index != -1 && index == touchedIndex) {
                    performClick();
                    if (listener != null) {
                        listener.onClick(index);
                    }
                }
                touchedIndex = -1;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /** The bar whose column holds x, or -1. */
    private int indexAt(float x) {
        for (int i = 0; i < barRects.size(); i++) {
            RectF rect = barRects.get(i);
            if (x >= rect.left && x <= rect.right) {
                return i;
            }
        }
        return -1;
    }
}
