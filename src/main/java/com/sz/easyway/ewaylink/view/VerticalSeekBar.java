/*
 * Turns a stock SeekBar upright by handing the superclass swapped widths and heights, rotating the
 * canvas before it draws, and mapping the touch's vertical position to progress here. Touches
 * never reach the superclass drag handling; onTouchEvent sets the progress, lays the thumb out
 * again through onSizeChanged and then tells the one vertical listener.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged upright, 0 at the bottom. The listener hears the user's drags only,
 * not setProgress from code.
 */
public class VerticalSeekBar extends SeekBar {
    private OnVerticalSeekBarChangeListener verticalListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSeekBarChangeVertical(OnVerticalSeekBarChangeListener listener) {
        this.verticalListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass lays out a horizontal bar, so it gets the swapped sizes and treats this
        // view's height as the bar's length.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as a horizontal bar with the specs swapped; the next line swaps the result back
        // so the view stands tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating by -90 degrees turns the horizontal drawing so its start lies at the bottom,
        // and translating by minus the height moves it back inside the view.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Y grows downward, so progress is max minus the touched fraction of the height;
                // for example max 30, height 300 and y 100 give 30 - 10 = 20. Touches above or
                // below the bar give values outside 0..max, which the next line clamps.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                progress = Math.max(0, Math.min(getMax(), progress));
                setProgress(progress);
                // Lays the thumb out again for the rotated bar.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (verticalListener != null) {
                    verticalListener.onProgressChanged(this, progress);
                    // onStopTracking comes only on ACTION_UP, after that event's
                    // onProgressChanged.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        verticalListener.onStopTracking(this);
                    }
                }
                break;
            default:
                break;
        }
        // Returning true for every action while enabled keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    public interface OnVerticalSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress);

        void onStopTracking(VerticalSeekBar seekBar);
    }
}
