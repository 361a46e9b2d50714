/*
 * Custom view: while switched on, a runnable fills the bar levels with random values every 120 ms
 * and redraws; onDraw scales each bar by volume over max volume. Changing volume or max only
 * redraws the current levels.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Spectrum bars that move while switched on, their height scaled to volume / max volume.
 */
public class MusicDanceView extends View {
    private static final int BAR_COUNT = 16;
    private static final long FRAME_MS = 120;

    private final Paint paint = new Paint();
    private final Random random = new Random();
    private final float[] levels = new float[BAR_COUNT];
    private boolean spectrumOn = false;
    private int volume = 0;
    private int maxVolume = 0;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BAR_COUNT; i++) {
                // Each level lies between 0.2 and 1.0, so a bar never drops below a fifth of the
                // scaled height.
                levels[i] = 0.2f + 0.8f * random.nextFloat();
            }
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public MusicDanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x4F, 0xC3, 0xF7));
    }

    public void setSpectrumSwitch(boolean on) {
        // Skipping repeats keeps a second "on" from starting a second frame loop at double rate.
        if (spectrumOn == on) {
            return;
        }
        spectrumOn = on;
        // Removed first in both cases, so at most one frame runnable is ever queued.
        removeCallbacks(frame);
        if (on) {
            post(frame);
        } else {
            invalidate();
        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
        invalidate();
    }

    public void setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while off or while max is 0 or less, which also guards the division
        // below.
        if (!spectrumOn || maxVolume <= 0) {
            return;
        }
        // Volume 20 of max 40 gives 0.5, so a bar at level 0.8 fills 40% of the view's height;
        // volume above max clamps to 1.
        float scale = Math.min(1f, Math.max(0f, (float) volume / maxVolume));
        float barWidth = getWidth() / (float) BAR_COUNT;
        for (int i = 0; i < BAR_COUNT; i++) {
            float height = getHeight() * levels[i] * scale;
            // Bars are inset 2 px on each side, leaving a 4 px gap between neighbours.
            canvas.drawRect(i * barWidth + 2, getHeight() - height, (i + 1) * barWidth - 2, getHeight(), paint);
        }
    }
}
