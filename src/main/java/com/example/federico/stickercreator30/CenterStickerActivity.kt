/*
 * Shows a sticker bitmap received from the previous screen and lets the user pinch, drag and
 * double-tap it before moving on. onCreate decodes the PNG bytes from the intent, crops them to
 * their bounding box, and sizes a CenterStickerView from the bitmap's aspect ratio and the screen
 * size. The two gesture detectors are built in onCreate, and every touch event reaches them
 * through onTouchEvent. The forward menu action re-encodes the view's bitmap under the same extra
 * key and opens EmojiActivity.
 */
package com.example.federico.stickercreator30

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat

import com.example.federico.stickercreator30.custom_views.CenterStickerView
import com.example.federico.stickercreator30.gesture_listeners.ScaleListener
import com.example.federico.stickercreator30.utility.BitmapCropper
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader

import java.io.ByteArrayOutputStream

class CenterStickerActivity : AppCompatActivity(), GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{

    private var centerView: CenterStickerView? = null
    private var SGD: ScaleGestureDetector? = null
    private var gDetector: GestureDetectorCompat? = null

    companion object{
        /**
         * Extra key used both to read the incoming sticker bytes and to pass the adjusted ones to
         * EmojiActivity.
         */
        const val CHOOSEN_BITMAP_INTENT = "choosenBitmap"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_center_sticker)
        title = getString(R.string.adjust_sticker_title)

        hidebars()

        SGD = ScaleGestureDetector(applicationContext, ScaleListener(View(applicationContext)))
        gDetector = GestureDetectorCompat(applicationContext, this)
        gDetector!!.setOnDoubleTapListener(this)

        var choosenBitmap: Bitmap? = null

        if (intent.hasExtra(CHOOSEN_BITMAP_INTENT)) {
            val show = ImageView(this)
            show.scaleType = ImageView.ScaleType.MATRIX

            //default screen density
            val options = BitmapFactory.Options()
            // Keeps the decoded bitmap at its encoded pixel size instead of scaling it to the
            // device density.
            options.inScaled = false

            val bytes = intent.getByteArrayExtra(CHOOSEN_BITMAP_INTENT)
            val decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size, options)
            choosenBitmap = BitmapCropper.getBitmapCropper()!!.cropBitmapToBoundingBox(decodedBitmap)

        }
        var choosenWidth:Int = ScreenDimentionsReader.getReader(applicationContext)!!.width - 20
        var choosenHeight:Int=ScreenDimentionsReader.getReader(applicationContext)!!.width - 20

        // Integer arithmetic, screen width 1080: a 2000x1000 bitmap gets 1008x504 (28/30 of the
        // width, height by ratio).
        if(choosenBitmap!!.width > choosenBitmap.height) {
            choosenWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width * 28 / 30
            choosenHeight = choosenWidth * choosenBitmap.height / choosenBitmap.width
        }else if(choosenBitmap.width < choosenBitmap.height){
            choosenWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width*4/5
            choosenHeight = choosenWidth * choosenBitmap.height / choosenBitmap.width

            if(choosenHeight >= ScreenDimentionsReader.getReader(applicationContext)!!.heigth*4/5) {
                choosenWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width * 3 / 5
                choosenHeight = choosenWidth * choosenBitmap.height / choosenBitmap.width
            }

        }else if(choosenBitmap.width == choosenBitmap.height){
            choosenWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width
            choosenHeight = ScreenDimentionsReader.getReader(applicationContext)!!.width
        }


        centerView = CenterStickerView(applicationContext, choosenBitmap)
        val relative = findViewById<RelativeLayout>(R.id.centerStickerRelative)!!
        relative.addView(centerView)

        // The layout params exist once the view is added, and they are edited in place before the
        // first layout pass.
        val params = centerView!!.layoutParams
        params.width = choosenWidth
        params.height = choosenHeight

    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.forward_button, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.actionBarForwardButton) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setClass(this@CenterStickerActivity, EmojiActivity::class.java)
            val stream = ByteArrayOutputStream()


            // PNG is lossless, so Bitmap.compress ignores the quality value 50.
            centerView!!.bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream)

            intent.putExtra(CHOOSEN_BITMAP_INTENT, stream.toByteArray())

            // Forwards the optional file name unchanged so the next screen receives it too.
            if (this.intent.hasExtra("fileName"))
                intent.putExtra("fileName", this.intent.getStringExtra("fileName"))

            startActivity(intent)

        }
        // This transition runs for any selected item, and the method always reports the event as
        // handled.
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
        return true
    }

    private fun hidebars() {
        try {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } catch (ex: Exception) {
            Log.d("Exception hidingBars", ex.message!!)
        }

    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    /**
     * distanceX and distanceY are the movement since the previous scroll callback (old minus new).
     * They are passed straight to the view to move the sticker.
     */
    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        centerView!!.setStickerCoords(distanceX,distanceY)
        return false
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    /**
     * The scale detector sees each event before the gesture detector, so a pinch's scale is
     * applied in the same event that also feeds scroll and double-tap detection.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        SGD!!.onTouchEvent(ev)

        // A factor of exactly 1 means this event changed nothing, so the view's scale is left
        // alone.
        if(SGD!!.scaleFactor!= 1f)
            centerView!!.setScale(SGD!!.scaleFactor)

        // Lifting the finger ends the gesture, so the view's preview scale is reinitialised.
        if(ev.action == MotionEvent.ACTION_UP)
            centerView!!.initPreviewScale()



        gDetector!!.onTouchEvent(ev)

        return super.onTouchEvent(ev)
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return false
    }

    /**
     * This is called for the down, move and up events inside a double tap, so resetSticker can run
     * more than once per double tap.
     */
    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        centerView!!.resetSticker()
        return false
    }
}
