/*
 * Lets the user place, rotate, scale and mirror a list of frame images on a 512x512 editing view,
 * then encodes them with FFmpeg into an animated WebP that is returned to MainActivity. onCreate
 * reads the frame paths from the intent, builds AdjustFramesView, and wires up the seek bar that
 * picks the frame being edited. About 750 ms after the first resume, a timer loads every frame
 * into the view and clears the loading flag. The Done menu item calls buildPreview, which renders
 * each frame through saveImagesAsWebp, encodes the animation and shows it. The preview's Done
 * button then keeps only the newest animation, deletes the other temporary files and starts
 * MainActivity.
 */
package com.example.federico.stickercreator30

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.example.federico.stickercreator30.custom_views.AdjustFramesView
import com.example.federico.stickercreator30.gesture_listeners.RotationGestureDetector
import com.example.federico.stickercreator30.gesture_listeners.ScaleListener
import com.example.federico.stickercreator30.guide_slides.AnimatedStickersGuide2
import com.example.federico.stickercreator30.models.FrameModel
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements OnRotationGestureListener so that the RotationGestureDetector built with this
 * activity reports each rotation to OnRotation.
 */
class FinalizeAnimatedActivity : AppCompatActivity(),
    RotationGestureDetector.OnRotationGestureListener {

    private var mRotationDetector: RotationGestureDetector? = null
    /**
     * Paths of the source frames from the intent. Each index is both a seek bar position and the
     * index saveImagesAsWebp uses into frameOffset.
     */
    var frames: ArrayList<String>
    /**
     * Temporary gallery files that finalizeAnimatedSticker deletes.
     */
    private var galleryTmpPaths: ArrayList<String>
    var adjustFramesView: AdjustFramesView? = null
    /**
     * Paths of the rendered per-frame WebP files for the current preview. Its size is padded to an
     * even count.
     */
    private var savedFrames: ArrayList<String>
    private var SGD: ScaleGestureDetector? = null
    lateinit var frameSeekBar: SeekBar
    /**
     * Set while a multi-pointer gesture is running, so the first single-pointer event afterwards
     * resets the scale instead of going to the view.
     */
    private var doubleTouch: Boolean = false
    /**
     * Every animation a preview has written. Only the last one survives finalizeAnimatedSticker.
     */
    private  var outputAnimationPaths: ArrayList<String>
    private var snackBar: Snackbar? = null
    /**
     * Snapshot of the view's bitmapsCoordinates, read by index in saveImagesAsWebp.
     */
    private var frameOffset: ArrayList<FrameModel>
    /**
     * Starts true, so buildPreview does nothing until the frames have loaded. It is true again
     * while a preview is encoding.
     */
    private var loading = true
    /**
     * True until the first post-resume timer has run, so frames are loaded only once.
     */
    var init = true

    init {
        frames = ArrayList()
        galleryTmpPaths = ArrayList()
        savedFrames = ArrayList()
        outputAnimationPaths = ArrayList()
        frameOffset = ArrayList()
    }


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finalize_animated)
        title = getString(R.string.adjust_frames)
        findViewById<View>(R.id.previewFinalizeBarrierLayout).setOnClickListener {
            showPreviewLayout(false)
        }
        findViewById<View>(R.id.previewFinalizeCancelButton).setOnClickListener {
            showPreviewLayout(false)
        }

        findViewById<View>(R.id.doneFinalizePreviewButton).setOnClickListener {
            finalizeAnimatedSticker()
        }

        // The !! throws if the caller did not supply this extra.
        this.frames = intent.getStringArrayListExtra("frames_list")!!

        mRotationDetector = RotationGestureDetector(this)
        // The listener gets a new detached View. The touch handler below only reads the detector's
        // scaleFactor.
        SGD = ScaleGestureDetector(applicationContext, ScaleListener(View(applicationContext)))
        this.galleryTmpPaths = intent.getStringArrayListExtra("gallery_tmp_list")!!

        //initialize AdjustFrameView inside layout
        val tmpBitmap: Bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        // The view starts from a blank 512x512 placeholder bitmap. The real frames are added later
        // in onPostResume.
        this@FinalizeAnimatedActivity.adjustFramesView = AdjustFramesView(applicationContext, tmpBitmap)

        findViewById<LinearLayout>(R.id.previewFinalizeBaseLayout).addView(this@FinalizeAnimatedActivity.adjustFramesView)
        // Sizes the view to 512x512 pixels, the same size as the canvas each frame is rendered
        // onto in saveImagesAsWebp.
        val params = this@FinalizeAnimatedActivity.adjustFramesView!!.layoutParams
        params.height = 512
        params.width = 512

        this.frameSeekBar = findViewById<SeekBar>(R.id.frameSeekBar)
        // Positions run 0..size-1, one per frame. With one frame, max is 0.
        this.frameSeekBar.max = this.frames.size - 1
        this.frameSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
                adjustFramesView!!.setCurrentSelected(value)
                // The label is 1-based, so position 0 reads as frame 1.
                val progress: String =  (value + 1).toString()
                findViewById<TextView>(R.id.currentMovingFrameTextView).text = this@FinalizeAnimatedActivity.getString(R.string.selected_frame) + " " + progress

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}

        })
        // Shows frame 1 before the seek bar has reported any change.
        val progress: String =  (1).toString()
        findViewById<TextView>(R.id.currentMovingFrameTextView).text = this@FinalizeAnimatedActivity.getString(R.string.selected_frame) + " " + progress

        findViewById<View>(R.id.finalizeAnimatedGestureLayout)
            .setOnTouchListener(object : View.OnTouchListener {
                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(v: View, event: MotionEvent): Boolean{
                    // Both detectors see every event, whatever branch follows. A rotation detector
                    // failure is only logged, so scaling and dragging keep working.
                    SGD!!.onTouchEvent(event)
                    try {
                        mRotationDetector!!.onTouchEvent(event)

                    }catch (e: Exception){
                        Log.d("rotationError", e.toString())
                    }


                    // Three cases. With several pointers, the selected frame is scaled by the
                    // current scaleFactor. With one pointer and no pinch just before, the event
                    // goes to the view for dragging. The first single-pointer event after a pinch
                    // clears doubleTouch, resets the scale and is not passed on.
                    if(event.pointerCount > 1) {
                        doubleTouch = true
                        if(SGD!!.scaleFactor != 1f && adjustFramesView!!.isChoosen()) adjustFramesView!!.scaleCurrent(SGD!!.scaleFactor)
                    }else if(!doubleTouch) return adjustFramesView!!.onTouchEvent(event)

                    else{
                        doubleTouch = false
                        adjustFramesView!!.resetEmojiScale()
                    }
                    return false
                }
            })

        findViewById<View>(R.id.mirrorFrameButton).setOnClickListener {
            adjustFramesView!!.mirrorBitmap()
        }

        //check if need to launch guide
        val prefs = applicationContext.getSharedPreferences("animatedstickers", Context.MODE_PRIVATE)
        if(!prefs.contains("animatedGuide2")) {
            val editor = prefs.edit()
            editor.putBoolean("animatedGuide2", true)
            editor.commit()
            showGuide()
        }

    }

    private fun showGuide()
    {
        val intent = Intent(this, AnimatedStickersGuide2::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onPostResume() {
        super.onPostResume()
        if(init)
        {
            // The interval is longer than the duration, so only onFinish does any work, running
            // once on the main thread after about 750 ms. By then layout has had time to place the
            // view, so getLocationOnScreen can report its position.
            object : CountDownTimer(750, 1000) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {

                    /*Set offsets for the view on screen, minus the support action bar (top layout) and the navigation bar heights
                    * */
                    val location = IntArray(2)
                    adjustFramesView!!.getLocationOnScreen(location)
                    adjustFramesView!!.setOffsets(
                        location[0].toFloat(),
                        location[1].toFloat() - this@FinalizeAnimatedActivity.supportActionBar!!.height - ScreenDimentionsReader.
                        getNavigationBarHeight(this@FinalizeAnimatedActivity.applicationContext))

                    //Start loading bitmaps inside adjust view
                    try{
                    // Frames are added in the order of frames, one setOverlayBitmap call each.
                    // saveImagesAsWebp needs bitmapsCoordinates to hold an entry for every index
                    // of frames.
                    for(f in frames)
                    {
                        val bitmap = StorageUtils.loadBitmap(this@FinalizeAnimatedActivity.applicationContext, Uri.fromFile(File(f)))
                        this@FinalizeAnimatedActivity.adjustFramesView!!.setOverlayBitmap(bitmap)
                    }
                    // Loading is cleared only after every frame has been added, which unlocks
                    // buildPreview.
                    setLoading(false)
                    adjustFramesView!!.invalidate()
                }
                    catch (e: Exception)
                    {
                        e.printStackTrace()
                        setLoading(false)
                        showSnackBar(R.string.generic_error)
                    }

                    // This is cleared even when loading throws, so frames are never reloaded on a
                    // later resume. In that case the error shows and a preview fails on the missing
                    // frame.
                    init = false
                }

            }.start()
        }
    }

    /**
     * The loading guard ignores Done while frames are still loading or a previous preview is still
     * encoding.
     */
    private fun buildPreview()
    {
        if(loading) return
        // The delay lets the loading overlay draw before the frames are saved; FFmpeg.execute then
        // runs on an IO thread.
        GlobalScope.launch(Dispatchers.Main) {
            setLoading(true)
            delay(200)

        try{
            Log.d("animatedStickers", "Avanti.")

            // Runs on the main dispatcher, since saveImagesAsWebp does not switch context. It
            // refills savedFrames and frameOffset from the view's current state.
            saveImagesAsWebp()


        // A millisecond timestamp names the output. Each preview adds its path, so files from
        // earlier previews stay listed until finalizeAnimatedSticker.
        val webpName = Date().time.toString()
        val animatedWebpPath = StorageUtils.getTmpDirectory(applicationContext) + webpName + "_animation.webp"
        outputAnimationPaths.add(animatedWebpPath)
        val animatedWebp = File(animatedWebpPath)
        if(animatedWebp.exists()) animatedWebp.delete()

            // The frames are joined with "|" for FFmpeg's concat input, and the substring drops
            // the trailing bar. For example, [a.webp, b.webp] becomes "a.webp|b.webp".
            var frames = ""
            for(tmpFrame in savedFrames)
            {
                frames += tmpFrame + "|"
            }
            frames = frames.substring(0, frames.length - 1)
            // The duration in seconds passed to -t: 2 for fewer than 5 saved frames, otherwise 3.
            val timeToShow = if(savedFrames.size < 5) 2 else 3
            // The frame rate is half the frame count, so one pass through the frames lasts about
            // two seconds. For example, 6 frames play at 3 fps. The output is fitted inside
            // 512x512 with its aspect ratio kept, and loops forever (-loop 0).
            val rc = withContext(Dispatchers.IO) { FFmpeg.execute("-framerate ${savedFrames.size / 2} -loop 1 -t $timeToShow -i concat:${frames} -vf scale=w=512:h=512:force_original_aspect_ratio=decrease -qscale 65 -compression_level 5 -loop 0 -y $animatedWebpPath") }
            // Only success shows the animation. A cancel is just logged. Any other code shows an
            // error and prints FFmpeg's last output to the log.
            when (rc) {
                Config.RETURN_CODE_SUCCESS -> {
                    Log.i(
                        Config.TAG,
                        "Command execution completed successfully."
                    )
                    // Fresco loads the written file and auto-plays the animation in the preview.
                    findViewById<SimpleDraweeView>(R.id.animatedFinalizeStickerPreview).setController(
                        Fresco.newDraweeControllerBuilder()
                            .setUri(Uri.fromFile(File(animatedWebpPath)))
                            .setAutoPlayAnimations(true)
                            .build()
                    )

                }
                Config.RETURN_CODE_CANCEL -> {
                    Log.i(
                        Config.TAG,
                        "Command execution cancelled by user."
                    )
                }
                else -> {
                    Log.i(
                        Config.TAG,
                        String.format(
                            "Command execution failed with rc=%d and the output below.",
                            rc
                        )
                    )
                    showSnackBar(R.string.generic_error)
                    Config.printLastCommandOutput(Log.INFO)
                }
            }
            FFmpeg.cancel()
            // The frames are deleted once encoded, and the list cleared so the next preview starts
            // with an empty list instead of appending to these frames.
            StorageUtils.deleteFilesFromArray(savedFrames)
            savedFrames = ArrayList()

            // Only a written animation is previewed, so Done hands on no missing file.
            showPreviewLayout(rc == Config.RETURN_CODE_SUCCESS)
            }
        catch (e: Exception)
        {
            e.printStackTrace()
            showSnackBar(R.string.generic_error)
            showPreviewLayout(false)
        }
            // Reached after both success and failure, so the loading overlay is always removed and
            // Done works again.
            setLoading(false)
            delay(200)
        }
    }

    /**
     * Keeps the flag and the loading overlay in step.
     */
    private fun setLoading(value: Boolean){
        loading = value
        if(value) findViewById<View>(R.id.animatedFinalizeStickerLoadingLayout).visibility = View.VISIBLE
        else findViewById<View>(R.id.animatedFinalizeStickerLoadingLayout).visibility = View.GONE
    }

    /**
     * Dismisses the previous snackbar first, so only the newest message shows.
     */
    private fun showSnackBar(text: Int)
    {
        this.snackBar?.dismiss()
        this.snackBar = Snackbar.make(findViewById<View>(R.id.finalizeAnimatedStickerMainLayout), resources.getText(text), Snackbar.LENGTH_SHORT)
        this.snackBar!!.show()
    }

    /**
     * The barrier layout holds the preview. Tapping it or pressing cancel hides it again.
     */
    private fun showPreviewLayout(value: Boolean)
    {
        if(value) findViewById<View>(R.id.previewFinalizeBarrierLayout).visibility = View.VISIBLE
        else findViewById<View>(R.id.previewFinalizeBarrierLayout).visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.done_sticker, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true for every item, including ones not matched here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionBarDoneButton -> this@FinalizeAnimatedActivity.buildPreview()
        }
        return true
    }

    /**
     * The last entry in outputAnimationPaths is the newest preview. It is taken out before the
     * deletions so it is the only animation kept. For example, [a, b, c] keeps c and deletes a and
     * b.
     */
    private fun finalizeAnimatedSticker()
    {
        var webpToShow: String? = null
        if(this@FinalizeAnimatedActivity.outputAnimationPaths.isNotEmpty())
        {
            webpToShow = this@FinalizeAnimatedActivity.outputAnimationPaths.last()
            this@FinalizeAnimatedActivity.outputAnimationPaths.removeAt(this@FinalizeAnimatedActivity.outputAnimationPaths.size - 1)
        }

       StorageUtils.deleteFilesFromArray(this@FinalizeAnimatedActivity.outputAnimationPaths)
       StorageUtils.deleteFilesFromArray(this@FinalizeAnimatedActivity.savedFrames)
       StorageUtils.deleteFilesFromArray(this@FinalizeAnimatedActivity.galleryTmpPaths)

       // Resets the lists so no stale paths remain after the files are deleted.
       this@FinalizeAnimatedActivity.frameOffset.clear()
       this@FinalizeAnimatedActivity.savedFrames = ArrayList()
       this@FinalizeAnimatedActivity.frames = ArrayList()
       this@FinalizeAnimatedActivity.outputAnimationPaths = ArrayList()

       val myIntent = Intent()
        // With CLEAR_TOP, the activities above an existing MainActivity in the task are finished.
        myIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        myIntent.setClass(applicationContext, MainActivity::class.java)
        //add animated webp path to stored intent
        if(webpToShow != null) {
            myIntent.putExtra("webp_path", webpToShow)
            // The caller's "pack_path" extra is passed on under "pack_name". toString turns a
            // missing extra into the text "null".
            myIntent.putExtra("pack_name", getIntent().getStringExtra("pack_path").toString())
            Log.d("animatedStickers", "PACK PATH, Finalize: ${getIntent().getStringExtra("pack_path")}")
        }

        startActivity(myIntent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Renders each frame's current placement onto its own 512x512 bitmap and saves it as a
     * temporary WebP file, in the order of frames.
     */
    suspend fun saveImagesAsWebp()
    {
        this.frameOffset.clear()
        this.savedFrames.clear()
        this.frameOffset.addAll(this.adjustFramesView!!.bitmapsCoordinates)


        val matrix = Matrix()

        for(i in frames.indices) {
            // Names are "000" plus the index, so frame 12 is saved as "00012".
            val name = "000$i"

            // Each output bitmap uses the source bitmap's config. Parts of the frame moved outside
            // 512x512 are cut off.
            val bitmap: Bitmap = Bitmap.createBitmap(512, 512, frameOffset[i].bitmap.config)
            val canvas = Canvas(bitmap)

            // The transforms apply in order: rotate about the bitmap's centre, scale about that
            // same centre, then move by the stored x and y. The matrix is reset for each frame so
            // transforms do not build up.
            matrix.reset()
            matrix.postRotate(
                frameOffset[i].rotation,
                (frameOffset[i].bitmap.width / 2).toFloat(),
                (frameOffset[i].bitmap.height / 2).toFloat()
            )
            matrix.postScale(
                frameOffset[i].scale,
                frameOffset[i].scale,
                (frameOffset[i].bitmap.width / 2).toFloat(),
                (frameOffset[i].bitmap.height / 2).toFloat()
            )
            matrix.postTranslate(frameOffset[i].x, frameOffset[i].y)
            canvas.drawBitmap(frameOffset[i].bitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG))

            this@FinalizeAnimatedActivity.savedFrames.add(StorageUtils.saveWebpBitmapToTmpDir(bitmap, name, applicationContext))

        }

        // An odd count gets its last frame repeated, so 3 frames become 4. This also keeps the
        // frame rate of size/2 at 1 or more: 1 frame becomes 2 and plays at 1 fps instead of 0.
        if(savedFrames.size % 2 != 0) savedFrames.add(savedFrames.last()) //add duplicate frame

    }

    /**
     * Rotates the selected frame by the angle the detector reports.
     */
    override fun OnRotation(rotationDetector: RotationGestureDetector?) {
        adjustFramesView!!.rotateCurrent(rotationDetector!!.angle)
    }

}
