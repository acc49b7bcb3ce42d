/*
 * Draws a rounded weather card whose look depends on a single weather code. setWeatherCode and
 * onSizeChanged both rebuild the cached gradient, and onDraw paints it under decorative circles, a
 * sun (not drawn for wet codes), a cloud and, for wet codes, three rain drops. Sizes scale with
 * the view or, through dp, with screen density.
 */
package com.solvetix.between;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/** A compact weather card drawn with Android Canvas. */
final class SkyCanvas extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cardBounds = new RectF();
    private final RectF cloudBounds = new RectF();
    /**
     * Starts at 1, which is not in the wet ranges, so the sun and the dry palette show until a
     * code is set.
     */
    private int code = 1;
    private LinearGradient skyGradient;

    SkyCanvas(Context context) {
        super(context);
    }

    SkyCanvas(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * The gradient must be rebuilt before invalidate, because onDraw only reads the cached shader.
     */
    void setWeatherCode(int code) {
        this.code = code;
        updateGradient();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Card bounds track the full view size, so the rounded card always fills the view.
        cardBounds.set(0, 0, width, height);
        updateGradient();
    }

    private void updateGradient() {
        // With no size yet there is nothing to span; onSizeChanged calls this again once the view
        // is measured.
        if (getWidth() == 0 || getHeight() == 0) return;
        boolean stormy = (code >= 51 && code <= 82) || code >= 95;
        int top = stormy ? Color.rgb(221, 229, 231) : Color.rgb(227, 239, 236);
        int bottom = stormy ? Color.rgb(206, 222, 225) : Color.rgb(239, 237, 224);
        skyGradient = new LinearGradient(0, 0, getWidth(), getHeight(), top, bottom,
                Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Uses the same ranges as stormy in updateGradient. For example, code 61 or 73 hides the
        // sun and adds drops, while code 3 still draws the sun behind the cloud.
        boolean rain = (code >= 51 && code <= 82) || code >= 95;

        paint.setShader(skyGradient);
        canvas.drawRoundRect(cardBounds, dp(28), dp(28), paint);
        paint.setShader(null);

        // Faint translucent white circles near the top right corner give the card background some
        // texture.
        paint.setColor(0x13FFFFFF);
        canvas.drawCircle(width * 0.85f, height * 0.21f, height * 0.45f, paint);
        canvas.drawCircle(width * 0.9f, height * 0.2f, height * 0.31f, paint);

        if (!rain) {
            paint.setColor(0x66F9D890);
            canvas.drawCircle(width * 0.79f, height * 0.36f, dp(50), paint);
            paint.setColor(0xFFFFD385);
            canvas.drawCircle(width * 0.79f, height * 0.36f, dp(34), paint);
        }

        float cloudX = width * 0.72f;
        float cloudY = height * 0.62f;
        paint.setColor(0x94FFFFFF);
        canvas.drawCircle(cloudX - dp(17), cloudY + dp(2), dp(19), paint);
        canvas.drawCircle(cloudX + dp(4), cloudY - dp(10), dp(27), paint);
        canvas.drawCircle(cloudX + dp(28), cloudY + dp(1), dp(18), paint);
        // A flat rounded bar under the three puffs forms the cloud's base.
        cloudBounds.set(cloudX - dp(25), cloudY, cloudX + dp(46), cloudY + dp(20));
        canvas.drawRoundRect(cloudBounds, dp(12), dp(12), paint);

        if (rain) {
            paint.setColor(0x557AAABD);
            for (int i = 0; i < 3; i++) {
                // Drops start at cloudX minus 15 dp and are spaced 17 dp apart, so they sit at
                // -15, +2 and +19 dp under the cloud.
                float x = cloudX - dp(15) + i * dp(17);
                canvas.drawRoundRect(x, cloudY + dp(24), x + dp(4), cloudY + dp(33), dp(2), dp(2), paint);
            }
        }
    }

    /**
     * Converts density-independent units to pixels; at density 2, dp(28) gives 56 pixels.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
