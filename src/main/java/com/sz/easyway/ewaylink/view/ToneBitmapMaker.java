/*
 * Builds a new transparent bitmap sized in dp for the current screen density and draws one white
 * horizontal tick per step on it.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws the scale beside a tone bar: max + 1 evenly spaced marks, the middle one longer.
 */
public class ToneBitmapMaker {
    private static final int WIDTH_DP = 16;
    private static final int HEIGHT_DP = 160;

    private final Activity activity;

    public ToneBitmapMaker(Activity activity) {
        this.activity = activity;
    }

    public Bitmap createGraduationBitmap(int max) {
        float density = activity.getResources().getDisplayMetrics().density;
        int width = Math.round(WIDTH_DP * density);
        int height = Math.round(HEIGHT_DP * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(Math.max(1f, density));
        for (int i = 0; i <= max; i++) {
            // Ticks run from the top row (i 0) to the last row (i max); max 4 on a 160 px bitmap
            // puts them at 0, 39.75, 79.5, 119.25 and 159, and max 0 draws one tick in the middle.
            float y = max == 0 ? height / 2f : i * (height - 1f) / max;
            // Integer division picks the long tick: max 10 makes tick 5 full width, and with odd
            // max 7 it is tick 3, just above the middle.
            float length = i == max / 2 ? width : width / 2f;
            canvas.drawLine(0, y, length, y, paint);
        }
        return bitmap;
    }
}
