/*
 * Stand-in for the ColorSeekBar library (not served by the registry): a horizontal bar painted with
 * the colour seeds it is given, with a thumb; touching or dragging along it picks the colour under
 * the finger (blended between neighbouring seeds) and reports it to the listener. Sizes are in dp.
 */
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private int[] colorSeeds = {Color.BLACK, Color.WHITE};
    private int maxPosition = 100;
    private int colorBarPosition;
    private int alphaBarPosition;
    private boolean showAlphaBar;
    private float barHeight = 2;
    private float thumbHeight = 30;
    private float barMargin = 5;
    private OnColorChangeListener onColorChangeListener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        // The AttributeSet goes only to View here, so this stub reads none of the layout
        // attributes that the library's ColorSeekBar takes from XML, such as its colour seeds or
        // bar height; a bar set up in a layout file keeps the defaults above until the setters are
        // called.
        super(context, attrs);
    }

    public void setColorSeeds(int arrayResId) {
        TypedArray array = getResources().obtainTypedArray(arrayResId);
        int[] colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) colors[i] = array.getColor(i, Color.BLACK);
        array.recycle();
        colorSeeds = colors.length == 1 ? new int[]{colors[0], colors[0]} : colors;
        invalidate();
    }

    public int getMaxPosition() {
        return maxPosition;
    }

    public void setMaxPosition(int maxPosition) {
        this.maxPosition = maxPosition;
        invalidate();
    }

    public int getColorBarPosition() {
        return colorBarPosition;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(position, maxPosition));
        invalidate();
    }

    public int getAlphaBarPosition() {
        return alphaBarPosition;
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(position, 255));
        invalidate();
    }

    /** This stand-in draws no alpha bar; when shown, alphaBarPosition sets the colour's transparency. */
    public void setShowAlphaBar(boolean show) {
        showAlphaBar = show;
    }

    public float getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(float dp) {
        barHeight = dp;
        requestLayout();
    }

    public float getThumbHeight() {
        return thumbHeight;
    }

    public void setThumbHeight(float dp) {
        thumbHeight = dp;
        requestLayout();
    }

    public float getBarMargin() {
        return barMargin;
    }

    public void setBarMargin(float dp) {
        barMargin = dp;
        requestLayout();
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        onColorChangeListener = listener;
    }

    /** The colour at the current bar position. */
    private int colorAt() {
        float at = (float) colorBarPosition / Math.max(1, maxPosition) * (colorSeeds.length - 1);
        int i = Math.min((int) at, colorSeeds.length - 2);
        float f = at - i;
        int from = colorSeeds[i], to = colorSeeds[i + 1];
        int alpha = showAlphaBar ? 255 - alphaBarPosition : 255;
        return Color.argb(alpha,
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }

    private float px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private float barLeft() {
        return getPaddingLeft() + px(thumbHeight) / 2;
    }

    private float barWidth() {
        return Math.max(1f, getWidth() - getPaddingRight() - px(thumbHeight) / 2 - barLeft());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(Math.max(px(thumbHeight), px(barHeight)) + 2 * px(barMargin))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = barLeft(), width = barWidth();
        float centreY = getPaddingTop() + px(barMargin) + Math.max(px(thumbHeight), px(barHeight)) / 2;
        barPaint.setShader(new LinearGradient(left, 0, left + width, 0, colorSeeds, null, Shader.TileMode.CLAMP));
        canvas.drawRect(left, centreY - px(barHeight) / 2, left + width, centreY + px(barHeight) / 2, barPaint);
        float thumbX = left + width * colorBarPosition / Math.max(1, maxPosition);
        thumbPaint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, centreY, px(thumbHeight) / 2, thumbPaint);
        thumbPaint.setColor(colorAt());
        canvas.drawCircle(thumbX, centreY, px(thumbHeight) / 2 - px(2), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP);
                }
                setColorBarPosition(Math.round((event.getX() - barLeft()) / barWidth() * maxPosition));
                if (onColorChangeListener != null) {
                    onColorChangeListener.onColorChangeListener(colorBarPosition, alphaBarPosition, colorAt());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
