/*
 * Dims the whole view with a translucent overlay and marks a touch point with two circles: a 60 px
 * outlined ring at (x, y) and a filled circle shifted down by offsetY. Each draw appends both
 * circles to their paths, so earlier circles keep showing until reset() clears the paths.
 */
package com.example.federico.stickercreator30.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.example.federico.stickercreator30.R;

public class CanvasView extends View {
    private Paint paint;
    private Paint circlePaint;
    private Paint touchPaint;
    private Path circlePath;
    private Path touchPath;

    private int offsetY = 0;
    private int x;
    private int y;

    public CanvasView(Context context) {
        super(context);

        paint = new Paint();
        // Black with 0x77 alpha dims whatever lies beneath the view.
        paint.setColor(0x77000000);
        paint.setStyle(Paint.Style.FILL);

        circlePath = new Path();

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(getResources().getColor(R.color.colorErasefab));
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setStrokeJoin(Paint.Join.BEVEL);

        touchPaint = new Paint();

        touchPath = new Path();

        touchPaint.setAntiAlias(true);
        touchPaint.setColor(getResources().getColor(R.color.editorColor));
        touchPaint.setStyle(Paint.Style.STROKE);
        touchPaint.setStrokeJoin(Paint.Join.BEVEL);
        touchPaint.setStrokeWidth(6);

    }


    public void setOffsetY(int offsetY){
        this.offsetY = offsetY;
    }
    /**
     * Stores the position only; the view redraws on the next drawCircle call.
     */
    public void setXandY(int x, int y){
        this.x = x;
        this.y = y;
    }

    public void drawCircle(int diameter){

        // Keeps the size in the stroke width, which a FILL paint does not use for drawing. onDraw
        // reads it back as the circle's radius, so 40 gives a circle 80 px across.
        circlePaint.setStrokeWidth(diameter );
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPaint(paint);


        touchPath.addCircle(x, y, 60, Path.Direction.CW);
        canvas.drawPath(touchPath, touchPaint);

        circlePath.addCircle(x, y+offsetY, circlePaint.getStrokeWidth(), Path.Direction.CW);
        canvas.drawPath(circlePath, circlePaint);



    }
    public void reset(){
        circlePath.reset();
        touchPath.reset();

    }

    /**
     * Changes only the filled circle's color and does not trigger a redraw.
     */
    public void setColor(int color) {
        circlePaint.setColor(color);
    }

    public int getColor() {
        return circlePaint.getColor();
    }
}
