/*
 * Lets the user erase parts of a picture with a brush, paint erased areas back with an undo brush,
 * zoom and pan it, and then hand the result to a following screen. The bitmap arrives as a URI
 * string in the intent. It is shrunk if it is as wide as the screen, padded with a transparent
 * margin and placed in an ErasingView. A single SeekBar has three meanings, chosen by the erasing,
 * undoing and settingOffset flags: zoom percent (0..2000), brush size (0..10) or finger-to-brush
 * offset (0..300). saveBitmap needs nextActivityClass set first, then crops, stretches and saves
 * the bitmap and starts that screen.
 */
package com.example.federico.stickercreator30

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Space

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import com.example.federico.stickercreator30.component_animations.FabHideAnimation
import com.example.federico.stickercreator30.component_animations.FabMenuAnimation
import com.example.federico.stickercreator30.custom_views.CanvasView
import com.example.federico.stickercreator30.custom_views.ErasingView
import com.example.federico.stickercreator30.gesture_listeners.ScaleListener
import com.example.federico.stickercreator30.utility.BitmapCropper
import com.example.federico.stickercreator30.utility.BitmapStretcherToDims
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.IOException

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as its own gesture listener; the detector only sees touches while neither brush mode is
 * active, because onTouchEvent returns early in those modes.
 */
class EraseActivity : AppCompatActivity(), GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Receives every event that reaches the end of onTouchEvent; drives panning (onScroll), the
     * background cycle (onLongPress) and the reset (onDoubleTapEvent).
     */
    private lateinit var gDetector: GestureDetectorCompat

    /**
     * At most one of erasing and undoing is true after any handler here; both false means the
     * SeekBar controls zoom. Every change is copied to erasingView.mode and modeUndo.
     */
    private var erasing = false
    private var undoing = false


    /**
     * Wraps a ScaleListener bound to currentView; onTouchEvent reads its scaleFactor and
     * multiplies it by previewScale.
     */
    var SGD: ScaleGestureDetector? = null
    /**
     * The container that zoom, pan, pivot and double-tap reset all act on.
     */
    private lateinit var currentView: View
    private lateinit var screenView: View

    /**
     * Translation that saveBitmap animates the view back to; nothing in this class changes it from
     * 0.
     */
    private var defaultX = 0f
    private var defaultY = 0f

    private lateinit var erasingView: ErasingView
    private lateinit var eraseOperationfab: FloatingActionButton
    private lateinit var undoOperationfab: FloatingActionButton
    private lateinit var zoomOperationfab: FloatingActionButton
    private lateinit var currentOperationFab: FloatingActionButton

    /**
     * Zoom progress is a percent, so 2000 caps the bar at 20x and onTouchEvent clamps pinches to
     * 2000 / 100 = 20.
     */
    private val zoomMax = 2000
    /**
     * Offset range in screen pixels; the value is divided by the current scale before it reaches
     * erasingView.
     */
    private val maxOffset = 300
    /**
     * Last committed zoom; a new pinch multiplies from this value rather than from 1.
     */
    private var previewScale = 1f
    /**
     * Last confirmed offset progress, reused by setCurrentViewZoom and when the offset editor
     * reopens.
     */
    private var previewOffset = 0

    /**
     * Brush sizes (0..10) remembered per brush, so switching modes restores each one's own bar
     * position.
     */
    private var previewEraseSize = 0
    private var previewUndoSize = 0
    /**
     * Mode in force when offset editing began: 0 zoom, 1 erase, 2 undo. finalizeOffset returns to
     * undo only for 2 and to erase otherwise.
     */
    private var previewMode = 0

    /**
     * True while a long drag may still hide the fabs; cleared after the first hide so each drag
     * calls hideFabs once, and reset on finger up.
     */
    private var hidingFabs = true

    private lateinit var valueBar: SeekBar

    /**
     * While true the bar edits the offset; a touch, a tap on the main fab or releasing the bar
     * confirms it through finalizeOffset.
     */
    private var settingOffset = false

    /**
     * Background step: 1 gray, 2 black, 3 white, 4 the theme background. Long press advances it,
     * and double tap sets it back to 1.
     */
    private var color = 1

    // variabile settata tramite l'intent, segna quando l'utente sta modificando uno sticker precedentemente creato
    private var editing = false

    // classe della prossima activity, scelta in base ai tocchi dell'utente
    private var nextActivityClass: Class<*>? = null

    // segna che l'utente sta tornando indietro, così onPause non nasconde i fab
    private var backing = false

    // larghezza del bordo trasparente, calcolata dalla larghezza dello schermo e dell'immagine
    private var borderSize = 0

    // variabili ringWidth
    private var newPaintWidth = 15f
    /**
     * Overlay holding circleView; the brush-size preview is shown here and hidden again on tap, on
     * bar release and on mode change.
     */
    private lateinit var canvasLayout: FrameLayout
    /**
     * Preview circle with radius (p * 8 + 15) / 2 in screen pixels, not divided by scale, so it
     * shows the brush's on-screen size.
     */
    private lateinit var circleView: CanvasView

    // animazione per nascondere i fab quando l'utente ingrandisce o rimpicciolisce l'immagine
    private lateinit var fabHideAnimation: FabHideAnimation

    // oggetto che anima l'ingresso e l'uscita del menu dei pulsanti fab
    private lateinit var fabMenuAnimation: FabMenuAnimation

    // layout che permette di scegliere la prossima activity saltando i passaggi intermedi
    private lateinit var skipLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_erase)
        hidebars()
        title = resources.getText(R.string.erase_title)

        canvasLayout = findViewById(R.id.eraseWidthFrameLayout)
        // Tapping the overlay dismisses the size preview.
        canvasLayout.setOnClickListener { canvasLayout.visibility = View.INVISIBLE }
        currentOperationFab = findViewById(R.id.fabCurrentOperation)

        circleView = CanvasView(applicationContext)
        // Before the first layout pass the overlay measures 0 x 0, so the SeekBar listener
        // re-centres the circle before every draw.
        circleView.setXandY(canvasLayout.width / 2, canvasLayout.height / 2)

        canvasLayout.addView(circleView)

        zoomOperationfab = findViewById(R.id.zoomfloatingActionButton)
        // Saves the active brush's bar value, turns both brush modes off and rewrites the bar as
        // zoom percent taken from the view's current scale.
        zoomOperationfab.setOnClickListener {
            val progress = (currentView.scaleX * 100).toInt()
            if (erasing)
                previewEraseSize = valueBar.progress
            if (undoing)
                previewUndoSize = valueBar.progress
            erasing = true
            undoing = false
            erasingView.mode = erasing
            erasingView.modeUndo = undoing
            erasing = false
            undoing = false
            erasingView.mode = erasing
            erasingView.modeUndo = undoing
            // The max must be raised before progress is set, or the SeekBar would clamp the
            // percent to the old brush maximum of 10.
            valueBar.max = zoomMax
            currentOperationFab.setImageDrawable(zoomOperationfab.drawable)
            currentOperationFab.backgroundTintList = zoomOperationfab.backgroundTintList
            valueBar.progressTintList = currentOperationFab.backgroundTintList
            valueBar.thumbTintList = currentOperationFab.backgroundTintList
            if (currentView.scaleX.toInt() == 0)
                valueBar.progress = 100
            valueBar.progress = progress
        }
        currentView = findViewById(R.id.imageLayout)
        // Built after currentView is found, because the listener takes that view.
        SGD = ScaleGestureDetector(this, ScaleListener(currentView))
        eraseOperationfab = findViewById(R.id.erasefloatingActionButton)
        // Switches to erase, keeping the undo size if undo was active, and restores the erase size
        // along with its width.
        eraseOperationfab.setOnClickListener {
            if (undoing)
                previewUndoSize = valueBar.progress
            erasing = true
            undoing = false
            erasingView.mode = erasing
            erasingView.modeUndo = undoing
            valueBar.max = 10
            currentOperationFab.setImageDrawable(eraseOperationfab.drawable)
            currentOperationFab.backgroundTintList = eraseOperationfab.backgroundTintList
            valueBar.progressTintList = currentOperationFab.backgroundTintList
            valueBar.thumbTintList = currentOperationFab.backgroundTintList
            // The width is divided by scale so the brush covers the same screen area at any zoom;
            // for example, size 5 at scale 2 gives (40 + 15) / 2 + 1 = 28.5.
            newPaintWidth = (previewEraseSize * 8 + 15) / (currentView.scaleX) + 1
            erasingView.paintWidth = newPaintWidth
            valueBar.progress = previewEraseSize
            canvasLayout.visibility = View.INVISIBLE
        }
        undoOperationfab = findViewById(R.id.undofloatingActionButton)
        // Mirror of the erase button for the undo brush, storing the erase size when leaving erase
        // mode.
        undoOperationfab.setOnClickListener {
            currentOperationFab.setImageDrawable(undoOperationfab.drawable)
            currentOperationFab.backgroundTintList = undoOperationfab.backgroundTintList
            valueBar.progressTintList = currentOperationFab.backgroundTintList
            valueBar.thumbTintList = currentOperationFab.backgroundTintList
            if (erasing)
                previewEraseSize = valueBar.progress
            erasing = false
            undoing = true
            erasingView.mode = erasing
            erasingView.modeUndo = undoing
            valueBar.max = 10
            newPaintWidth = (previewUndoSize * 8 + 15) / (currentView.scaleX) + 1
            erasingView.paintWidth = newPaintWidth
            valueBar.progress = previewUndoSize
            canvasLayout.visibility = View.INVISIBLE
        }

        gDetector = GestureDetectorCompat(applicationContext, this)
        gDetector.setOnDoubleTapListener(this)

        val spaceErase: Space = findViewById(R.id.spaceErase)
        val spaceUndo: Space = findViewById(R.id.spaceUndo)

        // Receives the three operation fabs, the main fab and both spacers; its showingfabs flag
        // is what show and hide toggle.
        fabMenuAnimation = FabMenuAnimation(zoomOperationfab, eraseOperationfab, undoOperationfab, currentOperationFab, spaceUndo, spaceErase, applicationContext)

        lateinit var image: Bitmap
        // The picture comes as a URI string under "choosenBitmap"; a read failure closes the
        // screen before any view is built.
        if (intent.hasExtra("choosenBitmap")) {
            val imageView = ImageView(this)
            imageView.scaleType = ImageView.ScaleType.MATRIX

            val bmOptions = BitmapFactory.Options().apply {
                inScaled = false
            }

            try {
                image = StorageUtils.loadBitmap(applicationContext, Uri.parse(intent.getStringExtra("choosenBitmap")!!))
            } catch (e: IOException) {
                e.printStackTrace()
                finish()
                return
            }

            imageView.setImageBitmap(image)
            Log.d("borderErase", "WxH ${image.width} x ${image.height}")

            // Only images at least as wide as the screen (300 if the extra is missing) are shrunk,
            // with the longer side set to 3/4 of the screen width. A 1200 x 900 image on a 1080
            // screen becomes 810 x 607.
            val screenWidth = intent.getIntExtra("Wscreen", 300)
            if (image.width >= screenWidth){
                val newDimen: Int = screenWidth * 3 / 4
                image = if (image.width > image.height) {
                    //landscape oriented image
                    val newWidth = newDimen
                    val newHeight = newWidth * image.height / image.width
                    Bitmap.createScaledBitmap(image, newWidth, newHeight, true)
                } else if (image.height > image.width) {
                    //portrait oriented image
                    val newHeight = newDimen
                    val newWidth = newHeight * image.width / image.height
                    Bitmap.createScaledBitmap(image, newWidth, newHeight, true)
                } else {
                    Bitmap.createScaledBitmap(image, newDimen, newDimen, true)
                }
            }
        } else {
            finish()
        }
        if (intent.hasExtra("editing"))
            editing = true

        // The margin is a quarter of the gap between screen and image width, taken as an absolute
        // value: 1080 and 810 give 67, and 1080 and 1200 give -30, which becomes 30.
        borderSize = (ScreenDimentionsReader.getReader(this)!!.width - image.width)/4
        if (borderSize < 0)
            borderSize = abs(borderSize)

        // costruzione bitmap contenente l'immagine ritagliata
        val bitmap = Bitmap.createBitmap(image.width + (borderSize*2), image.height + (borderSize*2), image.config)
        // The padded bitmap is the image plus borderSize on every side; the image is drawn at
        // (borderSize, borderSize) and the rest stays transparent.
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.TRANSPARENT)
        canvas.drawBitmap(image, (borderSize/1f), (borderSize/1f), null)

        // costruzione nuova ErasingView con la nuova bitmap
        erasingView = ErasingView(this, bitmap)
        val layoutButtons = findViewById<RelativeLayout>(R.id.layoutButtons)
        // The view is added before its params are read, because addView is what gives it layout
        // params to resize.
        layoutButtons.addView(erasingView)

        // The view is sized to the padded bitmap, for example 944 x 741 for the 810 x 607 case.
        val erasingViewParams = erasingView.layoutParams
        erasingViewParams.height = bitmap.height
        erasingViewParams.width = bitmap.width

        screenView = findViewById(R.id.provaRelative)
        // Gray matches color = 1, the start of the long-press cycle.
        screenView.setBackgroundColor(Color.GRAY)

        // While the offset is being edited, a tap confirms it; otherwise the tap toggles the
        // operation menu.
        currentOperationFab.setOnClickListener {
            if (settingOffset) {
                // conferma l'offset impostato
                finalizeOffset()
                return@setOnClickListener
            }
            if (!fabMenuAnimation.showingfabs)
                showFloatingButtons()
            else
                hideFloatingButtons()
        }

        valueBar = findViewById(R.id.valueBar)
        // In zoom mode, 100 means scale 1.0.
        valueBar.progress = 100
        valueBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Branches are checked in order: offset, erase, undo, then zoom. Programmatic changes
            // during offset editing are ignored, so setting the bar in changeViewOffset does not
            // move the brush.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser && settingOffset)
                    return
                if (settingOffset) {
                    // The offset is negated and divided by scale so it keeps its screen distance;
                    // progress 150 at scale 2 sends -75.
                    erasingView.setOffsetY((-progress / (currentView.scaleX)).toInt())

                    // Previews the brush that will be restored after confirming, with its own size
                    // and colour, shifted by the full offset in screen pixels.
                    if (previewMode != 2) {
                        val beginRadius = (previewEraseSize * 8 + 15) / 2
                        circleView.reset()
                        circleView.setOffsetY(-progress)
                        circleView.setXandY(canvasLayout.width / 2, canvasLayout.height / 2)
                        circleView.color = ContextCompat.getColor(applicationContext, R.color.colorErasefab)
                        circleView.drawCircle(beginRadius)
                        canvasLayout.visibility = View.VISIBLE
                    } else {
                        val beginRadius = (previewUndoSize * 8 + 15) / 2
                        circleView.reset()
                        circleView.setOffsetY(-progress)
                        circleView.setXandY(canvasLayout.width / 2, canvasLayout.height / 2)
                        circleView.color = ContextCompat.getColor(applicationContext, R.color.colorUndofab)
                        circleView.drawCircle(beginRadius)
                        canvasLayout.visibility = View.VISIBLE
                    }
                    return
                }
                // The width is only computed here and applied on release; the preview appears only
                // for the user's own drags.
                if (erasing) {
                    newPaintWidth = ((progress*8) + 15) / (currentView.scaleX) + 1
                    if (fromUser) {
                        // modifica della ringWidth
                        val beginRadius = ((progress*8) + 15) / 2
                        circleView.reset()
                        circleView.setXandY(canvasLayout.width / 2, canvasLayout.height / 2)
                        circleView.color = ContextCompat.getColor(applicationContext, R.color.colorErasefab)
                        circleView.drawCircle(beginRadius)
                        canvasLayout.visibility = View.VISIBLE
                    }
                    return
                }
                if (undoing) {
                    newPaintWidth = ((progress*8) + 15) / (currentView.scaleX) + 1
                    if (fromUser) {
                        // modifica della ringWidth
                        val beginRadius = ((progress*8) + 15) / 2
                        circleView.reset()
                        circleView.setXandY(canvasLayout.width / 2, canvasLayout.height / 2)
                        circleView.color = ContextCompat.getColor(applicationContext, R.color.colorUndofab)
                        circleView.drawCircle(beginRadius)
                        canvasLayout.visibility = View.VISIBLE
                    }
                    return
                }
                // The scale is the percent / 100 with a floor of 0.8, so 250 gives 2.5 and 60
                // gives 0.8.
                if (progress >= 100) {
                    val scale = progress.toFloat() / 100
                    setCurrentViewZoom(scale)
                    previewScale = scale
                } else {
                    setCurrentViewZoom(0.8f)
                    previewScale = 0.8f
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Releasing the bar confirms an offset or commits the pending brush width and hides
            // the preview.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (settingOffset) {
                    finalizeOffset()
                    return
                }
                if (erasing || undoing) {
                    erasingView.paintWidth = newPaintWidth
                    canvasLayout.visibility = View.INVISIBLE
                }
            }
        })
        // These fabs and the bar are hidden during long drags; erasingView gets the same animator
        // for its own touches.
        val buttonsArray: Array<FloatingActionButton> = arrayOf(eraseOperationfab, undoOperationfab, zoomOperationfab)
        fabHideAnimation = FabHideAnimation(currentOperationFab, ArrayList(buttonsArray.toList()), valueBar)
        erasingView.setFabMenuAnimator(fabHideAnimation)

        skipLayout = findViewById(R.id.skipLayout1)
    }

    /**
     * Saves the bar as the new offset and returns to the brush that previewMode records: zoom and
     * erase both land in erase mode. It then reopens the menu.
     */
    private fun finalizeOffset() {
        settingOffset = false
        canvasLayout.visibility = View.INVISIBLE
        previewOffset = valueBar.progress
        if (previewMode != 2) {
            erasing = true
            undoing = false
            erasingView.mode = erasing
            erasingView.modeUndo = undoing
            valueBar.max = 10
            currentOperationFab.setImageDrawable(eraseOperationfab.drawable)
            currentOperationFab.backgroundTintList = eraseOperationfab.backgroundTintList
            valueBar.progressTintList = currentOperationFab.backgroundTintList
            valueBar.thumbTintList = currentOperationFab.backgroundTintList
            newPaintWidth = (previewEraseSize * 8 + 15) / (currentView.scaleX) + 1
            erasingView.paintWidth = newPaintWidth
            valueBar.progress = previewEraseSize
            showFloatingButtons()
        } else {
            currentOperationFab.setImageDrawable(undoOperationfab.drawable)
            currentOperationFab.backgroundTintList = undoOperationfab.backgroundTintList
            valueBar.progressTintList = currentOperationFab.backgroundTintList
            valueBar.thumbTintList = currentOperationFab.backgroundTintList
            erasing = false
            undoing = true
            erasingView.mode = erasing
            erasingView.modeUndo = undoing
            valueBar.max = 10
            newPaintWidth = (previewUndoSize * 8 + 15) / (currentView.scaleX) + 1
            erasingView.paintWidth = newPaintWidth
            valueBar.progress = previewUndoSize
            showFloatingButtons()
        }
    }

    /**
     * The offset is recomputed with the new scale so its screen distance stays fixed;
     * previewOffset 120 at scale 0.8 gives -150.
     */
    private fun setCurrentViewZoom(scale: Float) {
        currentView.clearAnimation()
        currentView.animate().scaleY(scale).scaleX(scale).start()
        // previewOffset is divided by the new scale here, since the animation has not yet changed
        // scaleX.
        erasingView.setOffsetY((-previewOffset / scale).toInt())
    }

    /**
     * Listeners are attached on every show. Each target sets nextActivityClass before saveBitmap,
     * which needs it; tapping the background only closes the overlay.
     */
    private fun showSkipLayout() {
        skipLayout.visibility = View.VISIBLE
        skipLayout.setOnClickListener {
            skipLayout.visibility = View.GONE
            skipLayout.isClickable = false
        }
        val rotation: View = findViewById(R.id.nextRotationmageView1)
        rotation.setOnClickListener {
            nextActivityClass = RotationActivity::class.java
            skipLayout.visibility = View.GONE
            skipLayout.isClickable = false
            saveBitmap()
        }
        val emoji: View = findViewById(R.id.nextEmojimageView1)
        emoji.setOnClickListener {
            nextActivityClass = EmojiActivity::class.java
            skipLayout.visibility = View.GONE
            skipLayout.isClickable = false
            saveBitmap()
        }
        val border: View = findViewById(R.id.nextBordermageView1)
        border.setOnClickListener {
            nextActivityClass = WhiteBorderActivity::class.java
            skipLayout.visibility = View.GONE
            skipLayout.isClickable = false
            saveBitmap()
        }
    }

    /**
     * With the overlay hidden, back asks for confirmation; otherwise it only closes the overlay.
     */
    override fun onBackPressed() {
        if (skipLayout.visibility == View.GONE) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(getString(R.string.sure_to_back))

            dialogBuilder.setPositiveButton(getString(R.string.ok_sticker_rename)) { dialog, which ->
                dialog.cancel()
                super.onBackPressed()
                // onPause runs after this callback returns, so setting the flag after super still
                // stops onPause from hiding the menu.
                backing = true
                if (!editing)
                    overridePendingTransition(R.anim.left_in, R.anim.right_out)
                else
                    overridePendingTransition(R.anim.none_animation, R.anim.new_sticker_out)
            }
            dialogBuilder.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            } // CANCEL
            val alertDialog = dialogBuilder.create()
            alertDialog.setCancelable(true)
            alertDialog.show()
        } else {
            skipLayout.visibility = View.GONE
            skipLayout.isClickable = false
        }
    }

    /**
     * Puts the screen back in zoom mode at 100%, which also resets the view scale through the bar
     * listener.
     */
    private fun resetParameters() {
        erasing = false
        undoing = false
        erasingView.mode = erasing
        erasingView.modeUndo = undoing

        if (fabMenuAnimation.showingfabs)
            hideFloatingButtons()
        noAnimation = true

        valueBar.max = zoomMax
        currentOperationFab.setImageDrawable(zoomOperationfab.drawable)
        currentOperationFab.backgroundTintList = zoomOperationfab.backgroundTintList
        valueBar.progressTintList = currentOperationFab.backgroundTintList
        valueBar.thumbTintList = currentOperationFab.backgroundTintList
        valueBar.progress = 100
        // The menu layout disappears 500 ms later, outside the current call.
        GlobalScope.launch(Dispatchers.Main) {
            delay(500)
            findViewById<RelativeLayout>(R.id.menuFabsLayout).visibility = View.INVISIBLE
        }
    }

    /**
     * Requires nextActivityClass to be set. It resets the view transform and background, processes
     * the bitmap and passes the saved file's URI string under the same "choosenBitmap" key this
     * screen reads.
     */
    private fun saveBitmap() {
        erasingView.modeUndo = true

        erasingView.mode = true
        if (currentView.scaleX != 1f || currentView.x != defaultX) {
            // Rotations up to 180 unwind to 0 and larger ones run on to 360, so the view turns the
            // shorter way.
            if (currentView.rotation <= 180)
                currentView.animate().translationX(defaultX).translationY(defaultY).scaleX(1f).scaleY(1f).rotation(0f)
            else
                currentView.animate().translationX(defaultX).translationY(defaultY).scaleX(1f).scaleY(1f).rotation(360f)
            erasingView.setBackgroundPaintColor(Color.GRAY)
            screenView.setBackgroundColor(Color.GRAY)
        }
        var img = erasingView.bitmap
        // The erased bitmap goes through the cropper and then through the stretcher with target
        // 512 before saving.
        img = BitmapCropper.getBitmapCropper()!!.cropBitmapToBoundingBox(img)
        img = BitmapStretcherToDims.getBitmapStretcher()!!.stretch(img, 512)

        val intent = Intent(Intent.ACTION_VIEW)

        intent.setClass(this, nextActivityClass!!)
        intent.putExtra("choosenBitmap",
                StorageUtils.saveBitmapToTmpDir(img, "erase", applicationContext).toString())

        if (this.intent.hasExtra("fileName"))
            intent.putExtra("fileName", this.intent.getStringExtra("fileName"))
        // Pack details are forwarded only when the sticker count is present; the count defaults to
        // -1.
        if (this.intent.hasExtra("stickers_in_pack")) {
            intent.putExtra("stickers_in_pack", this.intent.getIntExtra("stickers_in_pack", -1))
            intent.putExtra("pack_name", this.intent.getStringExtra("pack_name"))
            if (this.intent.hasExtra("editFromPack"))
                intent.putExtra("editFromPack", this.intent.getStringExtra("editFromPack"))
        }
        // Every destination except rotation is told it was reached by skipping.
        if (nextActivityClass != RotationActivity::class.java)
            intent.putExtra("skipping", true)

        resetParameters()

        // The next screen starts 500 ms later, after resetParameters' changes, with a fade when
        // skipping and a slide to the rotation screen otherwise.
        GlobalScope.launch(Dispatchers.Main) {
            delay(500)
            startActivity(intent)
            if (nextActivityClass != RotationActivity::class.java)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            else
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return false
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    /**
     * Returns the background to gray. Outside undo mode it animates the view back to no
     * translation and scale 1, then sets the bar to 100 and centres the pivot.
     */
    override fun onDoubleTapEvent(e: MotionEvent): Boolean {

        screenView.setBackgroundColor(Color.GRAY)
        erasingView.setBackgroundPaintColor(Color.GRAY)
        color = 1
        if (undoing)
            // In undo mode it only restores the stored undo size on the bar.
            valueBar.progress = previewUndoSize
        else {

            currentView.animate().translationX(0f).translationY(0f)
                    .scaleX(1f).scaleY(1f)
                    .withEndAction {
                        valueBar.progress = 100
                        setViewPivot((currentView.width / 2).toFloat(), (currentView.height / 2).toFloat())
                    }


        }

        return false
    }

    private fun setViewPivot(x: Float, y: Float) {
        currentView.pivotX = x
        currentView.pivotY = y
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // Movement is divided by scale, so at scale 2 a 100 px scroll moves the view 50 px.
        currentView.x = currentView.x - (distanceX / (currentView.scaleX))
        currentView.y = currentView.y - (distanceY / (currentView.scaleX))

        // The pivot follows the translation: translationX -200 on a 1000 px wide view gives pivotX
        // 700.
        val pivotX = (-currentView.translationX) + (currentView.width / 2)
        val pivotY = (-currentView.translationY) + (currentView.height / 2)
        setViewPivot(pivotX, pivotY)
        return false
    }

    override fun onShowPress(e: MotionEvent) {

    }

    /**
     * Each long press moves one step through the four backgrounds and paints the ErasingView's
     * background to match.
     */
    override fun onLongPress(e: MotionEvent) {
        when (color) {
            1 -> {
                screenView.setBackgroundColor(Color.BLACK)
                erasingView.setBackgroundPaintColor(Color.BLACK)
                color = 2
            }
            2 -> {
                screenView.setBackgroundColor(Color.WHITE)
                erasingView.setBackgroundPaintColor(Color.WHITE)
                color = 3
            }

            3 -> {
                screenView.setBackgroundColor(resources.getColor(R.color.background_color, null))
                erasingView.setBackgroundPaintColor(resources.getColor(R.color.background_color, null))
                color = 4
            }

            4 -> {
                screenView.setBackgroundColor(Color.GRAY)
                erasingView.setBackgroundPaintColor(Color.GRAY)
                color = 1
            }
        }
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    /**
     * Order matters. A pending offset is confirmed first, and the fabs hide once a drag passes 350
     * ms and come back on finger up. In brush modes the event goes to the default handling;
     * otherwise pinch zoom runs and then the gesture detector.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        if (settingOffset) {
            finalizeOffset()
            return false
        }

        val timeDif = event.eventTime - event.downTime
        if (event.getAction() == MotionEvent.ACTION_MOVE && timeDif > 350 && hidingFabs) {
            fabHideAnimation.hideFabs()
            hidingFabs = false
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fabHideAnimation.showFabs()
            hidingFabs = true
        }
        if (erasing || undoing) {

            return super.onTouchEvent(event)
        }
        SGD!!.onTouchEvent(event)
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (SGD!!.scaleFactor != 1f) {
                // The pinch scales from the last committed zoom and is clamped to 0.8..20 (zoomMax
                // / 100 uses integer division).
                var scale = SGD!!.scaleFactor * previewScale // update scale
                if (scale > zoomMax / 100)
                    scale = (zoomMax / 100).toFloat()
                if (scale <= 0.8f)
                    scale = 0.8f
                currentView.scaleY = scale
                currentView.scaleX = scale
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Rounds the scale percent to the nearest integer, so 1.237 gives 124. Setting the bar
            // then calls setCurrentViewZoom with 1.24 through the listener.
            val progress = if (currentView.scaleX * 100 - (currentView.scaleX * 100).toInt() >= 0.5f) (currentView.scaleX * 100).toInt() + 1 else (currentView.scaleX * 100).toInt()
            valueBar.progress = progress
            previewScale = currentView.scaleX
        }
        return gDetector.onTouchEvent(event)
    }

    /**
     * A back confirmation sets backing, which keeps the menu as it is.
     */
    override fun onPause() {
        super.onPause()
        if (!backing) {
            hideFloatingButtons()
            findViewById<RelativeLayout>(R.id.menuFabsLayout).visibility = View.INVISIBLE
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        hidebars()
        // Only when the bar already sits in place; after 350 ms it shows the menu layout if the
        // fabs are closed and re-centres the pivot.
        if (valueBar.translationY == 0f)
            GlobalScope.launch(Dispatchers.Main) {
                delay(350)
                if (!fabMenuAnimation.showingfabs)
                    findViewById<RelativeLayout>(R.id.menuFabsLayout).visibility = View.VISIBLE
                setViewPivot((currentView.width / 2).toFloat(), (currentView.height / 2).toFloat())
            }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hidebars()
    }

    /**
     * Called on create, on resume and on every focus change, so the fullscreen flag is set again
     * each time.
     */
    private fun hidebars() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        } catch (e: Exception) {
            Log.d("Exception hideBars", e.message!!)
        }
    }

    /**
     * Only flips the flag on fabMenuAnimation, with no other work here.
     */
    private fun hideFloatingButtons() {
        fabMenuAnimation.showingfabs = false
    }

    private fun showFloatingButtons() {
        fabMenuAnimation.showingfabs = true
    }

    private var noAnimation: Boolean = false

    /**
     * The fab and bar are hidden at once and brought back 600 ms later.
     */
    override fun onResume() {
        super.onResume()
        noAnimation = true

        hideComponents()
        GlobalScope.launch(Dispatchers.Main) {
            delay(600)
            showComponents()
        }

    }

    override fun onStart() {
        super.onStart()
    }

    private fun hideComponents() {
        // Scale 0 makes the main fab invisible, and the bar is pushed 300 px down.
        currentOperationFab.scaleX = 0f
        currentOperationFab.scaleY = 0f
        valueBar.translationY = 300f
    }

    /**
     * The menu layout is shown when the fab grows back, even if the animation is cancelled; 500 ms
     * later the fab menu flag turns on.
     */
    private fun showComponents() {
        currentOperationFab.animate().scaleX(1f).scaleY(1f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        findViewById<RelativeLayout>(R.id.menuFabsLayout).visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        super.onAnimationCancel(animation)
                        findViewById<RelativeLayout>(R.id.menuFabsLayout).visibility = View.VISIBLE
                    }
                })
        valueBar.animate().translationY(0f)
        GlobalScope.launch(Dispatchers.Main) {
            delay(500)
            fabMenuAnimation.showingfabs = true
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.offset_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Forward goes straight to rotation. Skip presets rotation and opens the chooser, which may
     * replace it. The offset item opens the offset editor. Every item returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.actionBarForwardOffsetButton){
            nextActivityClass = RotationActivity::class.java
            skipLayout.visibility = View.GONE
            skipLayout.isClickable = false
            saveBitmap()
        }
        if (item.itemId == R.id.actionBarSkipOffsetButton) {
            nextActivityClass = RotationActivity::class.java
            showSkipLayout()
        }
        if (item.itemId == R.id.actionBarOffsetButton) {
            skipLayout.visibility = View.GONE
            skipLayout.isClickable = false
            changeViewOffset()
        }
        return true
    }

    /**
     * Records which mode was active and its size, turns both brushes off and turns the bar into
     * the offset editor showing the last offset.
     */
    private fun changeViewOffset() {

        previewMode = 0
        if (erasing) {
            previewMode = 1
            previewEraseSize = valueBar.progress
        }
        if (undoing) {
            previewMode = 2
            previewUndoSize = valueBar.progress
        }
        erasing = true
        undoing = false
        erasingView.mode = erasing
        erasingView.modeUndo = undoing
        erasing = false
        undoing = false
        erasingView.mode = erasing
        erasingView.modeUndo = undoing
        hideFloatingButtons()
        currentOperationFab.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_ray_start_end_white_48dp))
        currentOperationFab.backgroundTintList = ContextCompat.getColorStateList(applicationContext, R.color.editorColor)
        valueBar.progressTintList = currentOperationFab.backgroundTintList
        valueBar.thumbTintList = currentOperationFab.backgroundTintList
        // settingOffset is set before the max and progress, so the listener ignores this
        // programmatic progress change.
        settingOffset = true
        valueBar.max = maxOffset
        valueBar.progress = previewOffset
    }
}
