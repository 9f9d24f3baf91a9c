package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the colour picker library (not served): a field of hues, left to right, from light
 * at the top to dark at the bottom, above a swatch of the current colour. A touch on the field
 * picks the colour under it.
 */
public class ColorPickerView extends View {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    private boolean showHex = true;
    private Shader hues;
    private Shader shades;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void showHex(boolean showHex) {
        this.showHex = showHex;
        invalidate();
    }

    private float fieldHeight() {
        return getHeight() * 0.8f;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        hues = new LinearGradient(0, 0, width, 0, HUES, null, Shader.TileMode.CLAMP);
        shades = new LinearGradient(0, 0, 0, fieldHeight(), new int[]{Color.WHITE, Color.TRANSPARENT, Color.BLACK},
                null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float field = fieldHeight();
        paint.setShader(hues);
        canvas.drawRect(0, 0, width, field, paint);
        paint.setShader(shades);
        canvas.drawRect(0, 0, width, field, paint);
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawRect(0, field, width, getHeight(), paint);
        if (showHex) {
            paint.setColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
            paint.setTextSize((getHeight() - field) / 2);
            canvas.drawText(String.format("#%06X", color & 0xFFFFFF), 8, getHeight() - 8, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float field = fieldHeight();
        if (getWidth() == 0 || event.getY() > field) {
            return false;
        }
        float x = Math.max(0, Math.min(event.getX() / getWidth(), 1));
        float y = Math.max(0, Math.min(event.getY() / field, 1));
        // Top half: from white to the full hue; bottom half: from the full hue to black.
        float[] hsv = {x * 360f, y < 0.5f ? y * 2 : 1f, y < 0.5f ? 1f : (1 - y) * 2};
        setColor(Color.HSVToColor(hsv));
        return true;
    }
}
