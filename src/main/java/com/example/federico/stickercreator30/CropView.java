/*
 * A custom Android view shows a picture stretched to the view and lets the user mark an area in
 * one of three modes: a freehand loop, a circle or a rectangle. Touches in freehand mode fill two
 * parallel lists, one in view pixels and one scaled into loadedImage pixels; in the other modes
 * they move or resize the shape. onDraw outlines the shape and dims everything outside it.
 * cropSelectionNew cuts that area out of loadedImage, masks it, caps it at 512 px and sends it as
 * PNG bytes to the next activity. onSizeChanged must run before drawing or cropping, since it
 * builds both bitmaps, the ratios and the starting shapes.
 */
package com.example.federico.stickercreator30;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import androidx.core.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.example.federico.stickercreator30.utility.BitmapStretcherToDims;
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The gesture listeners are only fed in circle and rectangle modes; of all the callbacks, only
 * onDoubleTapEvent acts.
 */
public class CropView extends View implements GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener {
    //points = lista di punti disegnati per l'area in modalità "mano libera"
    //fullImagePoints = per ogni punto in points, un punto corrispondete all'area sull'immagine totale
    public static List<Point> points, fullImagePoints;
    //intent passato dal chiamate
    private Intent intent;
    //il contesto nel quale viene istanziata la view, utilizzato per startare nuove activities
    Context mContext;
    //contiene la bitmap caricata come impostata dal chiamante (usato per ricalcoli nella onSizeChanged)
    Bitmap mBitmap;
    //contiene la bitmap ridimensionata, caricata al onSizeChanged
    private Bitmap loadedImage;
    //utilizzata per disegnare la maschera
    private Paint paint;
    //numeroX pixels dal p.iniziale dalla quale si disegna di nuovo il punto iniziale
    int DIST = 2;
    //path usato per evidenziare il perimetro disegnato dall'utente
    private Path selectedPath;
    //flag distanza dall'iniziale
    boolean flgPathDraw = true;
    //oncanvas building the path of user selection
    private boolean drawOpaqueArea = false;
    //relative "scaling" between the scaled bitmap and the fullscreen image
    private float ratioWidth=1.0f, ratioHeight=1.0f;
    /**
     * Upper limit for the longer side of loadedImage, applied only when the view's larger side is
     * below it.
     */
    private int maxBitmapDims = 1600;
    //per circoscrivere l'area con alpha
    Point mfirstpoint = null;
    /**
     * Set together with mfirstpoint once the first freehand point is stored; reset clears both.
     */
    boolean bfirstpoint = false;
    //usato per terminare il line draw
    Point mlastpoint = null;
    //gestore gesture doppio tap
    private GestureDetectorCompat gDetector;
    //0=normal mode, 1=crop circular, 2=crop rectangular
    private int currentMode=0;
    /**
     * True only while a drag that began inside the shape is in progress. It decides whether a move
     * translates the shape or resizes it.
     */
    private boolean moving=false;
    /**
     * Circle in view pixels. onSizeChanged and a double tap center it and set the radius to a
     * quarter of the shorter side.
     */
    private float circleX=0.0f, circleY=0.0f, circleRadius=0.0f;
    /**
     * Finger position at the previous event, used to turn each move into a delta.
     */
    private float previewX, previewY;
    /**
     * Rectangle in view pixels; it stays null until onSizeChanged runs.
     */
    private RectF rectCrop;
    //contiene l'immagine grezza da far elaborare, se l'area selezionata ha perimetro troppo piccolo
    private Bitmap procedAnywayBitmap;
    //prossima activity da lanciare (Eraser/Brush activity)
    private Class nextActivity;

    /**
     * Only stores its arguments and sets up the outline paint; every bitmap size is worked out
     * later in onSizeChanged.
     */
    public CropView(Context c, Bitmap bitmap, Intent intent) {
        super(c);
        mBitmap = bitmap;
        this.intent = intent;
        mContext = c;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Dashes 10 px drawn, 20 px gap.
        paint.setPathEffect(new DashPathEffect(new float[] {10,20}, 0));
        paint.setStrokeWidth(10);
        paint.setColor(getResources().getColor(R.color.colorAccent));
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Fresh static lists here drop any selection left by an earlier instance.
        points = new ArrayList<>();
        fullImagePoints =  new ArrayList<>();
        bfirstpoint = false;
        gDetector = new GestureDetectorCompat(c,this);
        gDetector.setOnDoubleTapListener(this);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Picks loadedImage, the image that is cut from. When the view's larger side is under
        // 1600, the source keeps its shape with the longer side capped at 1600; otherwise it is
        // stretched to w by h. Example: a 3200x2400 source gives 2400*1600/3200 = 1200 in integer
        // math, so 1600x1200.
        super.onSizeChanged(w, h, oldw, oldh);
        //resize in dividing by a certain amount per dimension the original bitmap relative to the view's dimentions
        // (also in order to create the bitmap for the eraser if areas are selected)
        if(Math.max(w,h)<maxBitmapDims) {
            if (mBitmap.getWidth() <= maxBitmapDims && mBitmap.getHeight() <= maxBitmapDims) {
                // Source already fits within 1600 on both sides, so it is used at its own size.
                loadedImage = Bitmap.createBitmap(mBitmap);
            } else if (mBitmap.getWidth() > mBitmap.getHeight()) {
                float imageScale = mBitmap.getHeight() * maxBitmapDims / mBitmap.getWidth();
                loadedImage = Bitmap.createScaledBitmap(mBitmap, maxBitmapDims, (int) imageScale, true);
            } else if (mBitmap.getHeight() > mBitmap.getWidth()) {
                float imageScale = mBitmap.getWidth() * maxBitmapDims / mBitmap.getHeight();
                loadedImage = Bitmap.createScaledBitmap(mBitmap, (int) imageScale, maxBitmapDims, true);
            } else loadedImage = Bitmap.createScaledBitmap(mBitmap, maxBitmapDims, maxBitmapDims, true);
        }
        else
            loadedImage = Bitmap.createScaledBitmap(mBitmap, w, h, true);
        // The displayed bitmap is stretched to exactly w by h, ignoring aspect, so view
        // coordinates and bitmap coordinates are the same.
        mBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
        mBitmap.setHasAlpha(true);
        Bitmap workingBitmap = Bitmap.createBitmap(mBitmap);
        // A mutable ARGB_8888 copy, with alpha enabled above.
        mBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Factors that map view pixels to loadedImage pixels. Example: a 1600x1200 loadedImage in
        // an 800x1200 view gives ratioWidth 2 and ratioHeight 1.
        ratioWidth=(float)loadedImage.getWidth()/(float)mBitmap.getWidth();
        ratioHeight=(float)loadedImage.getHeight()/(float)mBitmap.getHeight();
        // The starting rectangle is inset by one eighth on each side: in 800x1200 that is left
        // 100, top 150, right 700, bottom 1050.
        rectCrop=new RectF(mBitmap.getWidth()/8,mBitmap.getHeight()/8,(mBitmap.getWidth()*7)/8,(mBitmap.getHeight()*7)/8);
        circleX=mBitmap.getWidth()/2;
        circleY=mBitmap.getHeight()/2;
        // In 800x1200 the circle starts at (400,600) with radius 200.
        circleRadius=Math.min(mBitmap.getWidth(),mBitmap.getHeight())/4;
    }
    @Override
    public void onDraw(Canvas canvas) {
        // Draws the view-sized bitmap first, so the outline and the dim layer sit on top of it.
        canvas.drawBitmap(mBitmap, 0, 0, null);
        Path path = new Path();
        //if selection mode selected
        if(getCurrentMode()==0) {
            // selectedPath is rebuilt each frame from fullImagePoints. cropSelectionNew reads it
            // in freehand mode, so at least one draw must have happened before cropping.
            selectedPath = new Path();
            boolean isFirst = true;
            //points reciclati durante override onTouch
            for (int i = 0; i < points.size(); i += 2) {
                // Only even indexes are visited. Index 0 starts the path; an even index with a
                // successor adds a curve with that point as control and the next one as end; a
                // final even index with no successor adds a straight line and becomes mlastpoint.
                // With 5 points: move to p0, curve through p2 to p3, line to p4.
                Point p = points.get(i);
                if (isFirst) {
                    isFirst = false;
                    path.moveTo(p.x, p.y);
                    selectedPath.moveTo(fullImagePoints.get(i).x, fullImagePoints.get(i).y);
                } else if (i < points.size() - 1) {
                    Point next = points.get(i + 1);
                    path.quadTo(p.x, p.y, next.x, next.y);
                    selectedPath.quadTo(fullImagePoints.get(i).x, fullImagePoints.get(i).y, fullImagePoints.get(i + 1).x, fullImagePoints.get(i + 1).y);
                } else {
                    mlastpoint = points.get(i);
                    path.lineTo(p.x, p.y);
                    selectedPath.lineTo(fullImagePoints.get(i).x, fullImagePoints.get(i).y);
                }
            }
        }else if(getCurrentMode()==1){
            path.addCircle(circleX,circleY,circleRadius, Path.Direction.CW);
        }else{
            path.addRect(rectCrop,Path.Direction.CW);
        }
        // The dashed outline is drawn in view pixels; the dim layer follows only once an area is
        // flagged.
        canvas.drawPath(path,paint);
        //draw area alfa overlayed
        if(drawOpaqueArea)
            drawOpaque(canvas,path);
    }
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        //aggiufve il punto al path che disegna il tocco
        if(getCurrentMode()==0){
            Log.d("tocco","entrato"+flgPathDraw+drawOpaqueArea+bfirstpoint);
            // Coordinates are cut to whole view pixels.
            Point currentPoint = new Point();
            currentPoint.x = (int) motionEvent.getX();
            currentPoint.y = (int) motionEvent.getY();
            // With a finished area on screen, a new press clears it and starts a new loop.
            if(drawOpaqueArea && motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                reset();
            // flgPathDraw stays true while the loop is still being collected.
            if(flgPathDraw){
                if(bfirstpoint){
                    // Coming back within 2 px of the first point on both axes, with at least 10
                    // points recorded, closes the loop. The first point is appended again and
                    // drawing stops with the area complete.
                    if(!comparepoint(mfirstpoint,currentPoint)) {
                        points.add(currentPoint);
                        // The same point scaled into loadedImage pixels, e.g. (400,300) with
                        // ratios 2 and 1 gives (800,300).
                        fullImagePoints.add(new Point((int) (currentPoint.x * ratioWidth), (int) (currentPoint.y * ratioHeight)));
                    }
                    else{
                        points.add(mfirstpoint);
                        fullImagePoints.add(new Point((int)( mfirstpoint.x * ratioWidth),(int)(mfirstpoint.y * ratioHeight)));
                        flgPathDraw=false;
                        drawOpaqueArea=true;
                    }
                }
                else {
                    // The very first point is always stored, and it becomes mfirstpoint just
                    // below.
                    points.add(currentPoint);
                    fullImagePoints.add(new Point((int) (currentPoint.x * ratioWidth), (int) (currentPoint.y * ratioHeight)));
                }
                if(!bfirstpoint){
                    mfirstpoint=currentPoint;
                    bfirstpoint=true;
                }
            }
            invalidate();
            // On lift, a loop that is still open with more than 12 points is closed by appending
            // the first point. With 12 or fewer points the stroke is thrown away.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mlastpoint = currentPoint;
                if(flgPathDraw) {
                    if(points.size()>12) {
                        if (!comparepoint(mfirstpoint, mlastpoint)) {
                            flgPathDraw = false;
                            points.add(mfirstpoint);
                            fullImagePoints.add(new Point((int) (mfirstpoint.x * ratioWidth), (int) (mfirstpoint.y * ratioHeight)));
                            // The Path area has been built and points list filled with lines
                            drawOpaqueArea = true;
                        }
                    }else reset();
                }
            }
            // A stopped path with no area flagged is returned to the starting state.
            if(!drawOpaqueArea&&!flgPathDraw)reset();
        }else if(getCurrentMode()==1){
            // The detector sees every event here so that a double tap can restore the circle.
            gDetector.onTouchEvent(motionEvent);
            // Only a press strictly inside the circle's bounding square starts a drag. Elsewhere
            // the empty branch leaves moving false, so later moves resize instead.
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                if(!(motionEvent.getX()<circleX+circleRadius && motionEvent.getX()>circleX-circleRadius && motionEvent.getY()<circleY+circleRadius && motionEvent.getY()>circleY-circleRadius))
                    ;
                else{
                    moving=true;
                    previewX=motionEvent.getX();
                    previewY=motionEvent.getY();
                }
            if(motionEvent.getAction()==MotionEvent.ACTION_MOVE){
                if(moving){
                    // Moves the center by the finger's travel since the last event, keeping the
                    // radius.
                    circleX=circleX+motionEvent.getX()-previewX;
                    circleY=circleY+motionEvent.getY()-previewY;
                    previewX=motionEvent.getX();
                    previewY=motionEvent.getY();
                }else{
                    // The radius becomes the larger of the horizontal and vertical distances from
                    // the center to the finger, at least 100. Center (400,600) and finger
                    // (550,650) give 150; finger (430,620) gives 30, raised to 100.
                    float temp_d = 0.0f;
                    if (motionEvent.getX() < circleX) {
                        temp_d = circleX - motionEvent.getX();
                    } else temp_d = motionEvent.getX() - circleX;
                    float temp_l = 0.0f;
                    if (motionEvent.getY() < circleY) {
                        temp_l = circleY - motionEvent.getY();
                    } else temp_l = motionEvent.getY() - circleY;
                    circleRadius = Math.max(temp_d, temp_l);
                    if(circleRadius<100)
                        circleRadius=100;
                }
                // Any move shows the dim layer around the shape.
                drawOpaqueArea=true;
                invalidate();
            }
            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                // Lifting ends a drag, so the next press decides again between moving and
                // resizing.
                moving = false;
            }
        }else if(getCurrentMode()==2){
            gDetector.onTouchEvent(motionEvent);
            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                // A press inside the rectangle shrunk by 5 px on each side starts a drag. A press
                // on that 5 px band or outside resizes.
                if(motionEvent.getX()<rectCrop.right-5 && motionEvent.getX()>rectCrop.left+5 && motionEvent.getY()<rectCrop.bottom-5 && motionEvent.getY()>rectCrop.top+5){
                    moving=true;
                    previewX=motionEvent.getX();
                    previewY=motionEvent.getY();
                }
            }
            if(motionEvent.getAction()==MotionEvent.ACTION_MOVE){
                if(moving){
                    // All four edges move by the same delta, so the size stays the same.
                    rectCrop.left=rectCrop.left-previewX+motionEvent.getX();
                    rectCrop.top=rectCrop.top-previewY+motionEvent.getY();
                    rectCrop.right=rectCrop.right-previewX+motionEvent.getX();
                    rectCrop.bottom=rectCrop.bottom-previewY+motionEvent.getY();
                    previewX=motionEvent.getX();
                    previewY=motionEvent.getY();
                }else{
                    // An edge follows the finger only if the rectangle stays more than 100 px on
                    // that axis. Left is tested before right, and bottom before top, so a finger
                    // in the middle moves the left or bottom edge. Example: left 100, right 700, x
                    // 300 sets left to 300; then 300 > 400 fails and right stays.
                    if(motionEvent.getX()<rectCrop.right-100)
                        rectCrop.left=motionEvent.getX();
                    if(motionEvent.getX()>rectCrop.left+100)
                        rectCrop.right=motionEvent.getX();
                    if(motionEvent.getY()>rectCrop.top+100)
                        rectCrop.bottom=motionEvent.getY();
                    if(motionEvent.getY()<rectCrop.bottom-100)
                        rectCrop.top=motionEvent.getY();
                }
                drawOpaqueArea=true;
                invalidate();
            }
            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                moving = false;
            }
        }else return false;
        // Events are consumed only in modes 0 to 2; any other mode returns false above.
        return true;
    }
    //azzera variabili da evrificare
    public void reset(){
        // Clears both shared lists and every freehand flag, so the next touch starts a new loop,
        // then redraws.
        points.clear();
        fullImagePoints.clear();
        flgPathDraw=true;
        mfirstpoint=null;
        bfirstpoint=false;
        mlastpoint=null;
        drawOpaqueArea=false;
        invalidate();
    }
    //test punto finale preso in considerazione
    private boolean comparepoint (Point firstPoint,Point currentPoint){
        // Ranges of ±3 with strict comparisons allow a difference of at most 2 on each axis:
        // current (100,100) matches first (102,98) but not (103,100). The rule also needs at least
        // 10 stored points in the shared list.
        int left_range_x = currentPoint.x-3;
        int left_range_y = currentPoint.y-3;
        int right_range_x = currentPoint.x+3;
        int right_range_y = currentPoint.y+3;
        if((left_range_x < firstPoint.x && firstPoint.x < right_range_x) && (left_range_y < firstPoint.y && firstPoint.y < right_range_y) && points.size() >= 10) {
            return true;
        }
        else {

            return false;
        }
    }
    //crea l'intent per l'eraser avendo gia creato la maschera

    public int cropSelectionNew(Class intentActivity) {
        // Return codes: -1 for a freehand selection that is too short or empty, -5 for a box off
        // the image, -2 for a result under 512 on both sides, 0 once the activity is started. The
        // target class is kept for procedeAreaTooSmall and procedeFullArea.
        nextActivity=intentActivity;
        if (getCurrentMode()==0 && points.size() < 12)
            return -1;
        // This local intent shadows the field; the field still holds the caller's intent, read for
        // extras in prepareEraseIntent.
        Intent intent = new Intent(mContext, intentActivity);
        //dimensioni minime che la maschera deve avere
        int sizeMin_width = 512, sizeMin_height = 512;
        //utlizzato per calcolare la dimensione del bounding box da tagliare
        RectF bounds = new RectF();
        //il bounding box attorno al path evidenziato dall'utente
        int minx, miny, width, heigth;
        minx = 0;
        miny = 0;
        width = 0;
        heigth = 0;
        //calcolo i bordi del perimetro di area selezionata
        if(getCurrentMode()==0) {
            // selectedPath is built from fullImagePoints, so its bounds are already in loadedImage
            // pixels.
            selectedPath.computeBounds(bounds, false);
            minx = (int) (bounds.left);
            miny = (int) (bounds.top);
            width = (int) (bounds.width());
            heigth = (int) (bounds.height());
        }else if(getCurrentMode()==2){
            // The rectangle is scaled separately on each axis.
            minx=(int)(rectCrop.left*ratioWidth);
            miny=(int)(rectCrop.top*ratioHeight);
            width=(int)(rectCrop.width()*ratioWidth);
            heigth=(int)(rectCrop.height()*ratioHeight);
        }else if(getCurrentMode()==1){
            Path toComputeBounds=new Path();
            // The center is scaled per axis, but the radius uses the larger ratio so the circle
            // stays round. With ratios 2 and 1, radius 200 becomes 400 and the bounds are 800x800.
            toComputeBounds.addCircle((int)(circleX*ratioWidth),(int)(circleY*ratioHeight),(int)(circleRadius*Math.max(ratioWidth,ratioHeight)), Path.Direction.CW);
            toComputeBounds.computeBounds(bounds,false);
            minx = (int) (bounds.left);
            miny = (int) (bounds.top);
            width = (int) (bounds.width());
            heigth = (int) (bounds.height());
            Log.d("computeCircle","WxH "+width+" x "+heigth);
        }
        // The bounding box is clamped to loadedImage before createBitmap, since a box past the
        // image edges would make the call fail; a box wholly off the image gives -5.
        if (minx < 0)
            minx = 0;
        if (miny < 0)
            miny = 0;
        // Example: image width 1600, minx 1500 and width 300 trim the width to 100.
        if ((minx + width) > loadedImage.getWidth())
            width = loadedImage.getWidth() - minx;
        if ((miny + heigth) > loadedImage.getHeight())
            heigth = loadedImage.getHeight() - miny;
        if (width <= 0 || heigth <= 0)
            return -5;
        // Cuts the clamped box out of loadedImage; the mask below is drawn in this box's own
        // coordinates.
        Bitmap preResultingImage = Bitmap.createBitmap(loadedImage, minx, miny, width, heigth);
        preResultingImage=Bitmap.createScaledBitmap(preResultingImage,preResultingImage.getWidth(),preResultingImage.getHeight(),true);

        //resulting bitmap creation according to current mode
        Bitmap resultingImage=preResultingImage;
        resultingImage=Bitmap.createScaledBitmap(resultingImage,resultingImage.getWidth(),resultingImage.getHeight(),true);
        // An empty bitmap the size of the box receives the mask, then the image.
        resultingImage=Bitmap.createBitmap(resultingImage.getWidth(),resultingImage.getHeight(),preResultingImage.getConfig());
        Canvas canvas = new Canvas(resultingImage);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        if(getCurrentMode()==0) {
            if (fullImagePoints.size() == 0) {
                return -1;
            }
            // The mask polygon joins fullImagePoints with straight lines shifted by the box
            // origin, unlike the curved outline drawn on screen.
            for (int index = 0; index < fullImagePoints.size(); index++) {
                if (index == 0)
                    path.moveTo((fullImagePoints.get(index).x - minx), (fullImagePoints.get(index).y - miny));
                else
                    path.lineTo((fullImagePoints.get(index).x - minx), (fullImagePoints.get(index).y - miny));
            }
            // The path is filled with the default opaque paint. SRC_IN then keeps image pixels
            // only where that fill is, leaving everything outside transparent.
            canvas.drawPath(path, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(preResultingImage, 0, 0, paint);
        }
        if(getCurrentMode()==1){
            // The same scaled circle as in the bounds step, moved into box coordinates.
            path.addCircle(((int)(circleX*ratioWidth))-minx,((int)(circleY*ratioHeight))-miny,(int)(circleRadius*Math.max(ratioWidth,ratioHeight)), Path.Direction.CW);
            canvas.drawPath(path, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(preResultingImage, 0, 0, paint);
        }
        if(getCurrentMode()==2){
            // The rectangle scaled per axis and moved into box coordinates.
            path.addRect((rectCrop.left*ratioWidth)-minx,(rectCrop.top*ratioHeight)-miny,(rectCrop.right*ratioWidth)-minx,(rectCrop.bottom*ratioHeight)-miny, Path.Direction.CW);
            canvas.drawPath(path, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(preResultingImage, 0, 0, paint);
        }

        // The result is then passed through BitmapCropper. The cut-out is recycled unless it is
        // the same object as loadedImage.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        //ritagliare l'immagine da passare
        resultingImage = BitmapCropper.getBitmapCropper().cropBitmapToBoundingBox(resultingImage,0);
        //libera il chache precedente
        if (preResultingImage != loadedImage)
            preResultingImage.recycle();
        //se la maschera che verrebbe inviato e' troppo piccola tornare errore
        if (resultingImage.getHeight() < sizeMin_height && resultingImage.getWidth() < sizeMin_width){
            // Returns -2 only when both sides are under 512: 300x400 stops here, 300x600 goes on.
            // The bitmap is kept for procedeAreaTooSmall.
            procedAnywayBitmap=resultingImage;
            return -2;
        }
        // When a side exceeds 512, the longer side is scaled to 512 keeping the aspect: 1024x768
        // becomes 512x384, and a square becomes 512x512.
        if(resultingImage.getWidth()>512||resultingImage.getHeight()>512)
            if(resultingImage.getWidth()>resultingImage.getHeight())
                resultingImage=Bitmap.createScaledBitmap(resultingImage,512,(int)(((float)resultingImage.getHeight()*512f)/(float)resultingImage.getWidth()),true);
            else if(resultingImage.getHeight()>resultingImage.getWidth())
                resultingImage=Bitmap.createScaledBitmap(resultingImage,(int)(((float)resultingImage.getWidth()*512f)/(float)resultingImage.getHeight()),512,true);
            else resultingImage=Bitmap.createScaledBitmap(resultingImage,512,512,true);
        prepareEraseIntent(resultingImage,intent,bs);
        // The bitmap is packed into the new intent before the activity starts.
        startEraseActivity(intent);
        return 0;
    }

    private void startEraseActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    private void drawOpaque(Canvas canvas, Path path){
        // Builds a dim layer for the whole view: translucent black everywhere, cleared inside the
        // path so the selection keeps full brightness, then a light gray outline. A new bitmap is
        // made on each draw and recycled right after use.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap outlineBitmap = Bitmap.createBitmap(mBitmap.getWidth(),mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasOutline = new Canvas(outlineBitmap);
        //scurisce tutta l'immagine
        paint.setColor(0x77000000);
        paint.setStyle(Paint.Style.FILL);
        canvasOutline.drawPaint(paint);
        //cancella la parte selezionata
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvasOutline.drawPath(path,paint);
        //stoppa cancellare
        paint.setXfermode(null);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvasOutline.drawPath(path,paint);
        canvas.drawBitmap(outlineBitmap,0,0,paint);
        outlineBitmap.recycle();
    }
    /**
     * Follow-up to a -2 result. It uses procedAnywayBitmap and nextActivity, both stored by
     * cropSelectionNew, so it must come after that call. The bitmap goes through
     * BitmapStretcherToDims with 512, and a new intent is built for the same target.
     */
    public void procedeAreaTooSmall(){
        Bitmap bmp = BitmapStretcherToDims.getBitmapStretcher().stretch(procedAnywayBitmap,512);
        Intent intent = new Intent(mContext, nextActivity);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        prepareEraseIntent(bmp,intent,bs);
        mContext.startActivity(intent);
    }

    private void prepareEraseIntent(Bitmap bmp, Intent intent, ByteArrayOutputStream bs) {
        // PNG is lossless, so the quality value has no effect. The encoded bytes, the size of the
        // sent bitmap and the screen width become extras.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bs);
        intent.putExtra("choosenBitmap", bs.toByteArray());
        intent.putExtra("widthscreen",bmp.getWidth());
        intent.putExtra("heightscreen",bmp.getHeight());
        intent.putExtra("Wscreen",ScreenDimentionsReader.getReader(mContext).getWidth());
        //using an if to disabilita'
        if(this.intent.hasExtra("stickers_in_pack")){
            intent.putExtra("stickers_in_pack",this.intent.getIntExtra("stickers_in_pack",-1));
            intent.putExtra("pack_name",this.intent.getStringExtra("pack_name"));
        }
    }
    /**
     * Clears any freehand selection and sends the whole loadedImage with the same 512 limit. The
     * target is the nextActivity saved by the last cropSelectionNew call.
     */
    public void procedeFullArea(){
        reset();
        Intent intent = new Intent(mContext, nextActivity);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        Bitmap bmp=loadedImage;
        //ritagliare l'immagine da passare
        Bitmap resultingImage = BitmapCropper.getBitmapCropper().cropBitmapToBoundingBox(bmp,0);
        if(resultingImage.getWidth()>512||resultingImage.getHeight()>512)
            if(resultingImage.getWidth()>resultingImage.getHeight())
                resultingImage=Bitmap.createScaledBitmap(resultingImage,512,(int)(((float)resultingImage.getHeight()*512f)/(float)resultingImage.getWidth()),true);
            else if(resultingImage.getHeight()>resultingImage.getWidth())
                resultingImage=Bitmap.createScaledBitmap(resultingImage,(int)(((float)resultingImage.getWidth()*512f)/(float)resultingImage.getHeight()),512,true);
            else resultingImage=Bitmap.createScaledBitmap(resultingImage,512,512,true);
        prepareEraseIntent(resultingImage,intent,bs);
        startEraseActivity(intent);
    }
    public int getCurrentMode(){
        return currentMode;
    }
    public void setCurrentMode(int mode){
        // Switching modes turns the dim layer on at once but keeps freehand points. Any other mode
        // value draws the rectangle, ignores touches, and makes cropSelectionNew return -5 because
        // its box stays at zero size.
        currentMode=mode;
        drawOpaqueArea=true;
        invalidate();
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Returns false, as do the other empty callbacks, leaving all handling to onTouchEvent.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        // A double tap restores the shape to its starting place and size, using the same formulas
        // as onSizeChanged. This callback can run for several events of the second tap, and each
        // run sets the same values. The detector is fed only in circle and rectangle modes, so
        // freehand never gets here.
        if(getCurrentMode()==1){
            circleX=mBitmap.getWidth()/2;
            circleY=mBitmap.getHeight()/2;
            circleRadius=Math.min(mBitmap.getWidth(),mBitmap.getHeight())/4;
        }else if(getCurrentMode()==2){
            // The rectangle branch also recomputes the ratios from the current bitmaps before
            // resetting rectCrop.
            ratioWidth=(float)loadedImage.getWidth()/(float)mBitmap.getWidth();
            ratioHeight=(float)loadedImage.getHeight()/(float)mBitmap.getHeight();
            rectCrop=new RectF(mBitmap.getWidth()/8,mBitmap.getHeight()/8,(mBitmap.getWidth()*7)/8,(mBitmap.getHeight()*7)/8);
        }
        drawOpaqueArea=true;
        invalidate();
        return true;
    }
}// CropView
