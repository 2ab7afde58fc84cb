package com.example.federico.stickercreator30

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.example.federico.stickercreator30.custom_views.RotationView
import com.example.federico.stickercreator30.gesture_listeners.RotationGestureDetector
import com.example.federico.stickercreator30.gesture_listeners.ScaleListener
import com.example.federico.stickercreator30.utility.BitmapCropper
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils

import java.io.IOException

/**
 * Screen for rotating (two-finger twist) and scaling (pinch) the sticker inside its square, before
 * moving on to EmojiActivity.
 */
class RotationActivity : AppCompatActivity(), RotationGestureDetector.OnRotationGestureListener {

    private lateinit var rotationView: RotationView
    private lateinit var SGD: ScaleGestureDetector
    private lateinit var mRotationDetector: RotationGestureDetector
    /**
     * Rotation at the start of the current two-finger gesture, and the current one.
     */
    private var startRotation = 0f
    private var currentRotation = 0f
    /**
     * scaleFactor is relative to the gesture's start while scaleCurrent multiplies, so only the
     * change since the last event is passed on.
     */
    private var lastScaleFactor = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rotation)
        title = getText(R.string.rotate_title)
        hidebars()
        SGD = ScaleGestureDetector(applicationContext, ScaleListener(View(applicationContext)))
        mRotationDetector = RotationGestureDetector(this)

        val image: Bitmap
        try {
            image = StorageUtils.loadBitmap(applicationContext, Uri.parse(intent.getStringExtra("choosenBitmap")))
        } catch (e: IOException) {
            e.printStackTrace()
            finish()
            return
        }

        // The image is fitted into a transparent square, so it can turn inside the dotted border.
        // Example: width 1080 and a 500x1000 image give a 864 square with the image at 432x864.
        val side = ScreenDimentionsReader.getReader(applicationContext)!!.width * 4 / 5
        val fitWidth = side * image.width / maxOf(image.width, image.height)
        val fitHeight = side * image.height / maxOf(image.width, image.height)
        val square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        Canvas(square).drawBitmap(Bitmap.createScaledBitmap(image, fitWidth, fitHeight, true),
                ((side - fitWidth) / 2).toFloat(), ((side - fitHeight) / 2).toFloat(), null)

        rotationView = RotationView(this, square)
        findViewById<LinearLayout>(R.id.rotationLayout).addView(rotationView)
        val params = rotationView.layoutParams
        params.width = side
        params.height = side
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A finger added or lifted starts a new gesture for both detectors.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            startRotation = currentRotation
            lastScaleFactor = 1f
        }
        SGD.onTouchEvent(event)
        try {
            mRotationDetector.onTouchEvent(event)
        } catch (e: Exception) {
            Log.d("rotationError", e.toString())
        }
        // The detector stops when the fingers come too close: its factor is then no pinch's, and
        // the next scale gesture starts from 1.
        if (!SGD.isInProgress)
            lastScaleFactor = 1f
        else if (SGD.scaleFactor != lastScaleFactor) {
            rotationView.scaleCurrent(SGD.scaleFactor / lastScaleFactor)
            lastScaleFactor = SGD.scaleFactor
        }
        return true
    }

    override fun OnRotation(rotationDetector: RotationGestureDetector) {
        currentRotation = startRotation + rotationDetector.getAngle()
        rotationView.setCurrentRotation(currentRotation)
        rotationView.invalidate()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.forward_button, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.actionBarForwardButton) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setClass(this, EmojiActivity::class.java)
            val rotated = BitmapCropper.getBitmapCropper()!!.cropBitmapToBoundingBox(rotationView.getBitmap())
            intent.putExtra("choosenBitmap",
                    StorageUtils.saveBitmapToTmpDir(rotated, "rotation", applicationContext).toString())
            // The file name and pack extras are passed on unchanged, as EmojiActivity reads them.
            if (this.intent.hasExtra("fileName"))
                intent.putExtra("fileName", this.intent.getStringExtra("fileName"))
            if (this.intent.hasExtra("stickers_in_pack")) {
                intent.putExtra("stickers_in_pack", this.intent.getIntExtra("stickers_in_pack", -1))
                intent.putExtra("pack_name", this.intent.getStringExtra("pack_name"))
                if (this.intent.hasExtra("editFromPack"))
                    intent.putExtra("editFromPack", this.intent.getStringExtra("editFromPack"))
            }
            startActivity(intent)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        if (intent.hasExtra("skipping"))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        else
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hidebars()
    }

    private fun hidebars() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
