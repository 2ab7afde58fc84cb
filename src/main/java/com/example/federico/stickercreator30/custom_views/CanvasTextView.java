/*
 * Renders a string centered inside the view with a StaticLayout, shrinking the TextPaint until the
 * text's unwrapped width fits the clip width. The shrunken size stays in the paint across draws
 * until setTextSize or getTextBitmap sets it again. getTextBitmap exports the drawing cache,
 * cropped by BitmapCropper to its non-transparent content. setTextFontView must be called before
 * setTextColor or setFontStyle, since both write to that TextView.
 */
package com.example.federico.stickercreator30.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.federico.stickercreator30.BitmapCropper;

public class CanvasTextView extends View {
    /**
     * Starting text size in pixels; it is restored before every export.
     */
    private static final int DEFAULT_TEXT_SIZE = 400;
    private TextPaint textPaint;
    private String currentText;
    private Rect clipBounds;
    private TextView textFontView;

    public CanvasTextView(Context c, String text) {
        super(c);
        clipBounds = new Rect();
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeJoin(Paint.Join.BEVEL);
        textPaint.setTextSize(DEFAULT_TEXT_SIZE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setLinearText(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        currentText = text;
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);


    }

    public void setTextFontView(TextView textFontView){
        this.textFontView = textFontView;
    }
    public void setTextString(String s){
        currentText = s;
        invalidate();
    }
    public void setTextColor(int color){
        textPaint.setColor(color);
        textFontView.setTextColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.getClipBounds(clipBounds);


        StaticLayout sl = new StaticLayout(this.currentText, textPaint, clipBounds.width(),
                Layout.Alignment.ALIGN_CENTER, 1f, 1f, true);

        // Compares the whole string's single-line width against the layout width and shrinks by 5
        // on each pass. From 400, the loop still shrinks at 40, reaches 35 and stops, so 35 is the
        // smallest size it can reach.
        while ((textPaint.measureText(currentText) > sl.getWidth())
                && !(textPaint.getTextSize()<40) //shrink the text until it fits, but not below size 40
                ) {
            textPaint.setTextSize(textPaint.getTextSize() - 5);
            sl = new StaticLayout(this.currentText, textPaint, clipBounds.width(), Layout.Alignment.ALIGN_CENTER,
                    1.0f, 1.0f, false);

        }



        canvas.save();


        // Uses the tight glyph bounds of the whole string as one line's height. The block is
        // therefore centered by line count times that height, not by the layout's own line
        // spacing.
        float textHeight = getTextHeight(currentText, textPaint);
        int numberOfTextLines = sl.getLineCount();
        float textYCoordinate = (clipBounds.exactCenterY() - ((numberOfTextLines * textHeight) / 2)); //this will be top of the first text line
        float textXCoordinate = clipBounds.left;
        canvas.translate(textXCoordinate, textYCoordinate);

        sl.draw(canvas);
        canvas.restore();


    }
    private float getTextHeight(String text, Paint paint) {

        final Rect rect = new Rect();

        paint.getTextBounds(text, 0, text.length(), rect);

        return rect.height();

    }

    public Bitmap getTextBitmap(){
        invalidate();
        // Resetting the size makes the next render start again from 400 and shrink to fit. The
        // crop keeps the box around pixels with non-zero alpha.
        textPaint.setTextSize(DEFAULT_TEXT_SIZE);
        return BitmapCropper.getBitmapCropper().cropBitmapToBoundingBox( getDrawingCache(), Color.TRANSPARENT );
    }


    public void setTextSize(int percentualTextSize){

        // The value is applied directly as the paint's text size.
        textPaint.setTextSize(percentualTextSize);
        invalidate();

    }
    public void setFontStyle(String style){

        try{
            // Loads fonts/<style>.ttf from the app assets. If loading throws, the previous
            // typeface stays, the style name is logged and a toast is shown.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/"+style+".ttf");
            textPaint.setTypeface(tf);
            // Re-applies the paint's current color to the companion TextView.
            textFontView.setTextColor(getTextColor());
            invalidate();
        }
        catch(Exception e){
            Log.d("fontErrore", style);
            Toast.makeText(getContext(),
                    "Error while loading font! Contact Developer! Sorry about that :(", Toast.LENGTH_SHORT).show();
        }

    }
    public int getTextColor(){
            return textPaint.getColor();
    }

}
