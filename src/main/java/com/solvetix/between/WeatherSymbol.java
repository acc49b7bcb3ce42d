/*
 * Draws a small weather icon centered in the view from a single code. Codes 0 and 1 give a sun
 * sized to the shorter side, and every other code gives a gray cloud of density-scaled circles and
 * a bar. Codes from 51 up change the gray and add three slanted rain lines. setCode updates the
 * code and requests a redraw.
 */
package com.solvetix.between;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Small programmatically drawn weather symbol. */
final class WeatherSymbol extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int code;

    WeatherSymbol(Context context, int code) {
        super(context);
        this.code = code;
    }

    WeatherSymbol(Context context) {
        this(context, 0);
    }

    /**
     * The inflation constructors ignore the attributes and start with code 0, which draws the sun
     * until setCode is called.
     */
    WeatherSymbol(Context context, AttributeSet attributes) {
        this(context, 0);
    }

    WeatherSymbol(Context context, AttributeSet attributes, int defStyleAttr) {
        this(context, 0);
    }

    void setCode(int code) {
        this.code = code;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // For example, code 2 draws a plain cloud, and code 71 counts as rainy because every code
        // from 51 up does.
        boolean cloudy = code != 0 && code != 1;
        boolean rainy = code >= 51;
        if (!cloudy) {
            paint.setColor(Color.rgb(245, 190, 98));
            // The radius is 29% of the shorter side, so the sun scales with the view, unlike the
            // cloud, which scales with density.
            canvas.drawCircle(centerX, centerY, Math.min(getWidth(), getHeight()) * 0.29f, paint);
            return;
        }

        // Rainy clouds use a slightly bluer gray than dry ones.
        int gray = rainy ? Color.rgb(119, 152, 168) : Color.rgb(113, 136, 148);
        paint.setColor(gray);
        canvas.drawCircle(centerX - 8 * density, centerY + 2 * density, 9 * density, paint);
        canvas.drawCircle(centerX + 1 * density, centerY - 4 * density, 12 * density, paint);
        canvas.drawCircle(centerX + 11 * density, centerY + 3 * density, 8 * density, paint);
        canvas.drawRoundRect(centerX - 16 * density, centerY, centerX + 19 * density,
                centerY + 10 * density, 5 * density, 5 * density, paint);

        if (rainy) {
            paint.setColor(Color.rgb(114, 160, 181));
            paint.setStrokeWidth(2 * density);
            // Draws lines at -8, 0 and +8 dp from center, each dropping 5 dp and slanting 2 dp
            // left. The stroke width set just above applies to drawLine.
            for (int i = -1; i <= 1; i++) {
                canvas.drawLine(centerX + i * 8 * density, centerY + 13 * density,
                        centerX + i * 8 * density - 2 * density, centerY + 18 * density, paint);
            }
        }
    }
}
