/*
 * Lets the user frame a chosen image before the rest of the sticker editing flow, and hands the
 * framed result to one of several next screens. onCreate loads the bitmap from the "imagePath"
 * extra, and resizeCroppingView places a SmartCroppingView inside cropRelative and wires the mode
 * fabs and the shared seek bar. In mode 0, pinch, scroll and double-tap gestures scale and move
 * cropRelative, and the seek bar mirrors the scale times 100. Modes 1, 2 and 4 reuse the same seek
 * bar with a range of 10, and the offset mode uses maxOffset. When the user moves on,
 * nextActivityClass picks the target, a progress overlay covers the screen, and the
 * reciveFullImageFromAsync or reciveResultFromAsync callback saves the bitmap to a temp file and
 * starts that target.
 */
package com.example.federico.stickercreator30

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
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
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import com.example.federico.stickercreator30.component_animations.FabHideAnimation
import com.example.federico.stickercreator30.component_animations.FabMenuAnimation
import com.example.federico.stickercreator30.custom_views.CanvasView
import com.example.federico.stickercreator30.custom_views.SmartCroppingView
import com.example.federico.stickercreator30.gesture_listeners.ScaleListener
import com.example.federico.stickercreator30.guide_slides.CropGuide
import com.example.federico.stickercreator30.utility.BitmapResiser
import com.example.federico.stickercreator30.utility.BitmapStretcherToDims
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.opencv.android.OpenCVLoader
import org.opencv.core.Mat

/** CropActivity
 * show an image to the user and he can crop it as he wants
 * by zooming it and moving it and adjusting it with some possible modes
 */
class CropActivity : AppCompatActivity(),GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener {

    /**
     * Set only by changeViewOffset. While it is true, the next screen touch or tap on
     * currentModeFab runs finalizeOffset instead of its usual action.
     */
    internal var settingOffset = false //true if the user is choosing an offset for the smart modes

    /**
     * Every touch reaching onTouchEvent is fed to it, and its per-event scaleFactor drives the
     * pinch zoom, but only in mode 0.
     */
    private lateinit var SGD : ScaleGestureDetector //listen to gesture scale on screen
    private lateinit var gDetector: GestureDetectorCompat //listen to gestures on screen

    /**
     * Assigned in onCreate from the "imagePath" extra. resizeCroppingView reads it to size and
     * build the cropping view, so it must be loaded first.
     */
    internal lateinit var imageChoosen : Bitmap //the original image choosen by the user

    /**
     * Gestures scale, translate and re-pivot this container rather than the cropping view itself.
     * Because myCroppingView is its child, the image moves with it.
     */
    internal lateinit var cropRelative : RelativeLayout //the view that photo is inside
    /**
     * Stays true from the start of the double-tap reset animation until its end action. Meanwhile
     * ACTION_UP in onTouchEvent skips writing the seek bar, so a mid-animation scale is never
     * pushed.
     */
    private var doubleTapped = false //records if the user have double tapped on screen
    /**
     * Set just before the activity finishes through back. onPause checks it so the fab menu state
     * is left alone on that exit.
     */
    private var backing = false //records if the user is exiting the activity

    /**
     * Assigned only when the intent carries "uriparsed", and read only behind the uriParsed check
     * in launchNextActivity.
     */
    private lateinit var fullBitmap : Bitmap //Bitmap in full size to send to next activity
    internal var uriParsed = false //used to know if the user gave a Uri to get image from
    private var showingSecondSnackBar = false //true if user is forced to make a circle around image
    /**
     * When true, the next tap on backgroundFab flips between background mode 1 and foreground mode
     * 2. When false, that tap keeps whichever of the two the fab tint currently shows.
     */
    private var isSwitching = false //a variable that spot transitions between smart Cut mode

    //fabs for Menu( using CircularMenu animation )
    private lateinit var foregroundFab: FloatingActionButton
    private lateinit var rubberFab: FloatingActionButton
    private lateinit var backgroundFab: FloatingActionButton
    /**
     * Its icon and tint are copied from whichever mode fab was chosen. It works as both the mode
     * indicator and the toggle for the fab menu.
     */
    internal lateinit var currentModeFab : FloatingActionButton //represent a fab that shows the current mode

    /**
     * Shared by all modes, which rewrite its max and progress on each switch. Mode 0 uses max 1000
     * with progress equal to scale times 100. Modes 1, 2 and 4 use max 10. The offset setting uses
     * maxOffset.
     */
    internal lateinit var valueBar : SeekBar //the seekbar used to do custom actions in the program
    /**
     * Starts centred in canvasLayout. That layout is hidden again by the rubber and background fab
     * taps, by finalizeOffset, and by tapping the layout itself.
     */
    internal lateinit var circleView : CanvasView //a custom view(hidded from screen) to draw on canvas and get Bitmap from
    internal lateinit var canvasLayout : FrameLayout //the Layout the circle View is in
    internal lateinit var myCroppingView : SmartCroppingView //the custom view used to do all this actions ( rotating image, drawing circles,...)

    /**
     * Overlay listing the screens the user can jump to. While it is visible, back closes it
     * instead of leaving.
     */
    private lateinit var skipLayout : View //a  layout we are going to show when user wants to skip this activity
    private lateinit var fabMenuAnimation: FabMenuAnimation //a class that handles the Menu of fabs animation in the program
    internal var imageQualityShowed = false //records if  warning about image quality has already been shown to user

    /**
     * Stays null until onPrepareOptionsMenu runs. onPause and onPrepareOptionsMenu re-enable it,
     * and resetParameters disables it.
     */
    private var forwardButton : MenuItem? = null //the forward button ( asked us to continue with activities)

    /**
     * Must be set before launchNextActivity runs. Both receive callbacks build their Intent from
     * it, and nextActivityTransition chooses its animation from it.
     */
    private lateinit var nextActivityClass : Class<*> //a Class variable that changes depending on the Activity the user wants to skip
    /**
     * Used as both the threshold and the target of stretching. A result narrower and shorter than
     * 512 is stretched before it is saved.
     */
    internal val STANDARD_DIMENSION = 512 //leave it unchanged in this class

    internal lateinit var activity: Activity //the activity running

    /**
     * Becomes the seek bar max while the user is choosing an offset.
     */
    private val maxOffset = 300 //the max value of the offset

    /**
     * Written by changeViewOffset: 1 or 4 when that was the active mode, 2 otherwise.
     * finalizeOffset reads it to decide which mode to restore.
     */
    internal var previewMode = 0 //used to store current element when user
    //switches between operations
    internal var previewBackground = 0
    /**
     * Seek bar values kept per mode, so returning to a mode restores its slider position.
     * changeViewOffset saves previewErase or previewBackground before the bar is repurposed.
     */
    internal var previewErase = 0
    internal var previewForeground = 0
    /**
     * Restored as seek bar progress when foregroundFab selects mode 0. Under the mapping of scale
     * times 100, a value of 100 means scale 1.0.
     */
    internal var previewZoom = 100
    /**
     * Saved by finalizeOffset from the seek bar, and restored by changeViewOffset, so the offset
     * slider reopens where it was left.
     */
    private var previewOffset = 0

    /**
     * Each pinch event multiplies this base by the detector's scaleFactor, then clamps the product
     * to the range 0.7 to 10.
     */
    internal var previewScale = 1.0f //base scale applied to image when the user pinches


    /**
     * Loads the chosen image, optionally loads the same Uri again as fullBitmap, builds the
     * cropping UI, shows the guide once, then creates the gesture detectors. The detectors are
     * created last, and onTouchEvent uses them and the views built earlier.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)

        hideBars()

        setTitle(resources.getText(R.string.surround_subject_title))

        activity = this

        //first let's see if we got extra Uri from intent
        val uri = Uri.parse(intent.getStringExtra("imagePath"))

        //get full image if previously asked by intent
        try {
            // A load failure calls finish(), which only schedules the close, so the rest of
            // onCreate still runs.
            imageChoosen = StorageUtils.loadBitmap(this,uri)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
        // The "uriparsed" extra only has to be present. When it is, the same Uri is loaded a
        // second time into fullBitmap, which launchNextActivity later hands to the cropping view.
        if(intent.hasExtra("uriparsed")) {
            uriParsed =true
            try {

                fullBitmap = StorageUtils.loadBitmap(this,uri)
            } catch (e: IOException) {
                e.printStackTrace()

            }
        }
        // Loads the OpenCV native library in this process so later Mat-based work can run.
        // onResume calls it again.
        OpenCVLoader.initDebug()

        // Depends on imageChoosen already being loaded, since it sizes and constructs the cropping
        // view from it.
        resizeCroppingView(uri)

        //get skipping layout
        skipLayout = findViewById<View>(R.id.skipLayout)


        //see if we need to show guide for this first time
        val appGuideSharedPreference = applicationContext.getSharedPreferences("appguide",0)
        // The guide shows only while the "cropguide" key is missing, so it appears on the first
        // launch only. Later launches find the key and skip it.
        if(!appGuideSharedPreference.contains("cropguide")) {
            val editor = appGuideSharedPreference.edit()
            editor.putBoolean("cropguide",true)
            // commit() writes synchronously, so the flag is stored before the guide activity
            // starts.
            editor.commit()
            showCropGuide()
        }


        //create gesture listeners for scaling, scrolling and double tapping
        SGD = ScaleGestureDetector(activity, ScaleListener(View(activity)))
        // This activity is the listener for both scroll-type gestures and double taps, routed
        // through the overrides further down.
        gDetector = GestureDetectorCompat(activity,this)
        gDetector.setOnDoubleTapListener(this)

    }


    /**
     * Resize the custom croppingView depending on ratio bitmap is from
     * and screen dimentions
     */
    private fun resizeCroppingView(imagePath: Uri) {

        // Any exception while building the view tree shows a toast and closes the activity with
        // the back slide animation.
        try {
            // Index 0 of the returned dimensions is used as the width and index 1 as the height of
            // the cropping view.
            val sizes = BitmapResiser.getBitmapResizer()!!
                    .getScaledDims(imageChoosen,applicationContext)

            //get the relative into which we set our croppingView
            cropRelative = findViewById(R.id.cropImageLayout)

            //create view to set in its place
            myCroppingView = SmartCroppingView(this, imageChoosen,imagePath, activity)
            // addView gives the child default layout params, so the object fetched next belongs to
            // the view. Changing its width and height takes effect at the next layout pass.
            cropRelative.addView(myCroppingView)

            //set his width and height depending on resized bitmap
            val params = myCroppingView.layoutParams
            params.width = sizes[0]
            params.height = sizes[1]

            //setup the fab to hide/show menu
            currentModeFab = findViewById<FloatingActionButton>(R.id.currentOperationCropfab)
            // In offset-setting mode a tap only confirms the offset. Otherwise it toggles
            // fabMenuAnimation.showingfabs. Opening the menu while mode 1 or 2 is active sets
            // isSwitching, so the following backgroundFab tap flips smart mode instead of
            // repeating it.
            currentModeFab.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    if (settingOffset) {
                        finalizeOffset()
                        return
                    }

                        if (!fabMenuAnimation.showingfabs) {
                            fabMenuAnimation.showingfabs = true
                            if (myCroppingView.currentMode == 1) {
                                isSwitching = true
                                return
                            } else if (myCroppingView.currentMode == 2) {
                                isSwitching = true
                                return
                            } else {
                                isSwitching=false
                                return

                            }
                        } else {
                            // Closing the menu always clears isSwitching, so the next
                            // backgroundFab tap keeps the current smart mode.
                            fabMenuAnimation.showingfabs = false
                            isSwitching = false
                            return
                        }

                }
            })

            // Selects erase mode 4. The seek bar gets max 10 and the last saved erase value, and
            // the circle preview layout is hidden.
            rubberFab = findViewById(R.id.rubberfloatingActionButton)
            rubberFab.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    currentModeFab.setImageDrawable(rubberFab.drawable)
                    currentModeFab.backgroundTintList = rubberFab.backgroundTintList
                    valueBar.progressTintList = currentModeFab.backgroundTintList
                    valueBar.thumbTintList = currentModeFab.backgroundTintList
                    myCroppingView.currentMode = 4

                    valueBar.max = 10
                    valueBar.progress = previewErase

                    canvasLayout.visibility = View.INVISIBLE
                    isSwitching = false

                }
            })

            backgroundFab = findViewById(R.id.backgroundfloatingActionButton)
            // Handles both smart-cut modes with one fab, whose tint records which one it shows.
            // For example, suppose the tint is the background color and isSwitching is false: the
            // first tap picks mode 1 and sets isSwitching. A second tap sees isSwitching true, so
            // it flips to the foreground tint and mode 2.
            backgroundFab.setOnClickListener(object: View.OnClickListener {

            override fun onClick(v: View) {

                if (isSwitching) {

                    isSwitching = false
                    // Matching the background color flips to foreground mode 2. Any other tint
                    // flips to background mode 1. The fab and the current-mode fab get the new
                    // tint together, so the next comparison sees it.
                    if (backgroundFab.backgroundTintList == ContextCompat.getColorStateList(this@CropActivity,R.color.colorBackgroundSmartCut)) {
                        currentModeFab.setImageDrawable(backgroundFab.drawable)
                        currentModeFab.backgroundTintList = ContextCompat.getColorStateList(this@CropActivity,R.color.colorForegroundSmartCut)
                        backgroundFab.backgroundTintList = ContextCompat.getColorStateList(this@CropActivity,R.color.colorForegroundSmartCut)
                        valueBar.progressTintList = currentModeFab.backgroundTintList
                        valueBar.thumbTintList = currentModeFab.backgroundTintList
                        myCroppingView.currentMode = 2
                        valueBar.max = 10
                        if (previewForeground==0) {
                        valueBar.progress=1
                        }else {
                            valueBar.progress=previewForeground-1
                        }
                        valueBar.progress=previewForeground
                    } else {
                        currentModeFab.setImageDrawable(backgroundFab.drawable)
                        currentModeFab.backgroundTintList = ContextCompat.getColorStateList(this@CropActivity,R.color.colorBackgroundSmartCut)
                        backgroundFab.backgroundTintList = ContextCompat.getColorStateList(this@CropActivity,R.color.colorBackgroundSmartCut)
                        valueBar.progressTintList = currentModeFab.backgroundTintList
                        valueBar.thumbTintList = currentModeFab.backgroundTintList
                        myCroppingView.currentMode = 1
                        valueBar.max = 10
                        if (previewBackground==0) {
                        valueBar.progress=1
                        }else {
                            valueBar.progress=previewBackground-1
                        }
                        valueBar.progress=previewBackground
                    }

                } else {
                    // Without a pending switch, the mode follows the fab's current tint: the
                    // foreground color gives mode 2, anything else gives mode 1.
                    if (backgroundFab.backgroundTintList == ContextCompat.getColorStateList(this@CropActivity,R.color.colorForegroundSmartCut)) {
                        currentModeFab.setImageDrawable(backgroundFab.drawable)
                        currentModeFab.backgroundTintList = ContextCompat.getColorStateList(this@CropActivity,R.color.colorForegroundSmartCut)
                        backgroundFab.backgroundTintList = ContextCompat.getColorStateList(this@CropActivity,R.color.colorForegroundSmartCut)
                        valueBar.progressTintList = currentModeFab.backgroundTintList
                        valueBar.thumbTintList = currentModeFab.backgroundTintList
                        myCroppingView.currentMode = 2
                        valueBar.max = 10
                        if (previewForeground==0) {
                        valueBar.progress=1
                        }else {
                            valueBar.progress=previewForeground-1
                        }
                        valueBar.progress=previewForeground
                    } else {
                        currentModeFab.setImageDrawable(backgroundFab.drawable)
                        currentModeFab.backgroundTintList = ContextCompat.getColorStateList(this@CropActivity,R.color.colorBackgroundSmartCut)
                        backgroundFab.backgroundTintList = ContextCompat.getColorStateList(this@CropActivity,R.color.colorBackgroundSmartCut)
                        valueBar.progressTintList = currentModeFab.backgroundTintList
                        valueBar.thumbTintList = currentModeFab.backgroundTintList
                        myCroppingView.currentMode = 1
                        valueBar.max = 10
                        if (previewBackground==0) {
                        valueBar.progress=1
                        }else {
                            valueBar.progress=previewBackground-1
                        }
                        valueBar.progress=previewBackground
                    }
                }
                // Always left true after this handler, whatever branch ran, so consecutive taps
                // keep alternating between modes 1 and 2.
                isSwitching = true

                canvasLayout.visibility = View.INVISIBLE
                }
            })

            // Selects mode 0, in which pinch, scroll and double tap move the image. The seek bar
            // range becomes 0 to 1000, matching 100 times the clamped scale of up to 10.
            foregroundFab = findViewById(R.id.foregroundfloatingActionButton)
            foregroundFab.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    currentModeFab.setImageDrawable(foregroundFab.drawable)
                    currentModeFab.backgroundTintList = foregroundFab.backgroundTintList
                    valueBar.progressTintList = currentModeFab.backgroundTintList
                    valueBar.thumbTintList = currentModeFab.backgroundTintList
                    myCroppingView.currentMode = 0

                    valueBar.max = 1000
                    valueBar.progress = previewZoom
                    isSwitching = false
                }
            })

            //get the seekbar
            valueBar = findViewById(R.id.valueBarCrop)

            //make CircularMenuAnimation for Fabs
            val eraseSpace = findViewById<Space>(R.id.spaceRubber)
            val backgroundSpace = findViewById<Space>(R.id.spaceBackground)
            // valueBar is assigned before this point, and the listeners above read it only when
            // clicked, after this setup has finished.
            fabMenuAnimation = FabMenuAnimation(foregroundFab, rubberFab, backgroundFab, currentModeFab, eraseSpace, backgroundSpace, applicationContext)

            //add fabs to hide/show animation
            val fabsList = ArrayList(listOf(foregroundFab, backgroundFab, rubberFab))
            // The cropping view receives the fab, fab list and seek bar, so it can hide or show
            // them during its own interactions.
            myCroppingView.setFabHideAnimation(FabHideAnimation(currentModeFab, fabsList, valueBar))

            //get canvas layout
            canvasLayout = findViewById(R.id.eraseWidthFrameLayoutCrop)
            // Tapping the circle preview area dismisses it.
            canvasLayout.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    canvasLayout.visibility = View.INVISIBLE
                }
            })

            //set canvas view
            circleView = CanvasView(applicationContext)
            // The centre is taken from the layout's current width and height at this moment in
            // onCreate.
            circleView.setXandY(canvasLayout.width/2,canvasLayout.height/2)

            canvasLayout.addView(circleView)

            // All seek bar movement goes to CropResizeSeekBarListener, which receives this
            // activity.
            valueBar.setOnSeekBarChangeListener(CropResizeSeekBarListener(this@CropActivity))

        } catch (e: Exception) {
                Toast.makeText(applicationContext," Error while loading Image! ", Toast.LENGTH_SHORT).show()

                 this.overridePendingTransition(R.anim.left_in,R.anim.right_out)
                finish()
            }
    }

    /**
     * function called when user decides to confirm the offset and return doing zoom operations
     */
    internal fun finalizeOffset() {
        // Ends offset selection. It stores the slider value, then restores the mode saved in
        // previewMode with its icon, tint, range and saved value, and shows the fab and seek bar
        // again.
        settingOffset = false
        canvasLayout.visibility= View.INVISIBLE

        previewOffset = valueBar.progress
        //check which mode was used before to restore previous configuration
        when (previewMode) {
            // Restores background mode 1 with the background smart-cut tint on both fabs.
            1 -> {
                currentModeFab.setImageDrawable(backgroundFab.drawable)
                currentModeFab.backgroundTintList=ContextCompat.getColorStateList(this,R.color.colorBackgroundSmartCut)
                backgroundFab.backgroundTintList=ContextCompat.getColorStateList(this,R.color.colorBackgroundSmartCut)
                valueBar.progressTintList=currentModeFab.backgroundTintList
                valueBar.thumbTintList=currentModeFab.backgroundTintList
                myCroppingView.currentMode=1
                valueBar.max=10
                if (previewBackground==0) {
                valueBar.progress=1
                }else {
                    valueBar.progress=previewBackground-1
                }
                valueBar.progress=previewBackground
            }
            // Restores erase mode 4 with the rubber fab's icon and tint.
            4 -> {
                currentModeFab.setImageDrawable(rubberFab.drawable)
                currentModeFab.backgroundTintList=rubberFab.backgroundTintList
                valueBar.progressTintList=currentModeFab.backgroundTintList
                valueBar.thumbTintList=currentModeFab.backgroundTintList
                myCroppingView.currentMode=4
                valueBar.max=10
                valueBar.progress=previewErase
                isSwitching=false
            }
            else -> {
                // Restores foreground mode 2 for previewMode 2, which is what changeViewOffset
                // stores when the active mode was 0 or 2.
                currentModeFab.setImageDrawable(backgroundFab.drawable)
                currentModeFab.backgroundTintList=ContextCompat.getColorStateList(this,R.color.colorForegroundSmartCut)
                backgroundFab.backgroundTintList=ContextCompat.getColorStateList(this,R.color.colorForegroundSmartCut)
                valueBar.progressTintList=currentModeFab.backgroundTintList
                valueBar.thumbTintList=currentModeFab.backgroundTintList
                myCroppingView.currentMode=2
                valueBar.max=10
                if (previewForeground==0) {
                valueBar.progress=1
                }else {
                    valueBar.progress=previewForeground-1
                }
                valueBar.progress=previewForeground
                isSwitching=true
            }
        }
        // Reverses the scale-to-zero and slide-down that hideComponents may have applied.
        showComponents()
    }


    /**
     * Adds the fullscreen window flag. A failure is only logged.
     */
    fun hideBars() {
        try {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        } catch (e: Exception) {
            Log.d("Exception hideBars",e.message!!)
        }
    }


    /**
     * Back closes the skip overlay when it is open. Otherwise it leaves with a slide animation and
     * sets backing, so onPause does not reset the fab menu.
     */
    override fun onBackPressed() {
        if (skipLayout.visibility==View.GONE) {
            super.onBackPressed()
            this.overridePendingTransition(R.anim.left_in,R.anim.right_out)
            backing = true
        } else {
            skipLayout.visibility = View.GONE
            skipLayout.isClickable = false
        }
    }

    /**
     * Keeps a reference to the forward item so other methods can enable or disable it, and enables
     * it on each menu preparation.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        forwardButton = menu.findItem(R.id.actionBarSkipForwardButton)
        forwardButton?.isEnabled = true
        return super.onPrepareOptionsMenu(menu)
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.skip_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Forward goes straight to EraseActivity, the offset item starts offset selection, and the
     * skip item opens the overlay of destinations. Each of these cases returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.actionBarSkipForwardButton) {
            nextActivityClass = EraseActivity::class.java
            //Launch directly next Activity
            skipLayout.visibility = View.GONE
            skipLayout.isClickable = false
            launchNextActivity()
        } else if (item.itemId == R.id.actionBarOffsetButton) {
            //prendo l'offset delle zone
            changeViewOffset()
        } else if (item.itemId == R.id.actionBarSkipButton) {
            showSkipLayout()
        }


        return true
    }
    /**
     * Reattaches the listeners each time the overlay opens. Each destination sets
     * nextActivityClass, hides the overlay and calls launchNextActivity, and tapping the overlay
     * background just hides it.
     */
    private fun showSkipLayout() {

        skipLayout.visibility= View.VISIBLE
        skipLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                skipLayout.visibility= View.GONE
                skipLayout.isClickable = false

            }
        })


        findViewById<View>(R.id.nextErasemageView).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                nextActivityClass = EraseActivity::class.java
                skipLayout.visibility = View.GONE
                skipLayout.isClickable=false
                launchNextActivity()
            }
        })

        findViewById<View>(R.id.nextRotationmageView).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                nextActivityClass = RotationActivity::class.java
                skipLayout.visibility = View.GONE
                skipLayout.isClickable=false
                launchNextActivity()

            }
        })
        findViewById<View>(R.id.nextEmojimageView).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                nextActivityClass = EmojiActivity::class.java
                skipLayout.visibility = View.GONE
                skipLayout.isClickable=false
                launchNextActivity()
            }
        })

        findViewById<View>(R.id.nextBordermageView).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                nextActivityClass = WhiteBorderActivity::class.java
                skipLayout.visibility = View.GONE
                skipLayout.isClickable=false
                launchNextActivity()
            }
        })
    }
    /**
     * When the full-size bitmap was loaded, it is handed to the cropping view first. A clickable,
     * opaque progress overlay then covers the screen to absorb touches, and the quality check runs
     * as a main-thread coroutine.
     */
    private fun launchNextActivity() {

        if(uriParsed) {
            myCroppingView.setFullSizeBitmap(fullBitmap)
        }
        activity.findViewById<View>(R.id.cropProgressLayout).visibility = View.VISIBLE
        activity.findViewById<View>(R.id.cropProgressLayout).alpha = 1f
        activity.findViewById<View>(R.id.cropProgressLayout).isClickable = true

        GlobalScope.launch(Dispatchers.Main) {
            awaitBadQualityCheck()}
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {//double tap not implemented (this listener)
        return false
    }

    /**
     * Used to reset zoom, and only in mode 0. It animates cropRelative back to no translation and
     * scale 1, then syncs the seek bar, the cropping view's scale and the pivot in the end action.
     * It returns false so the event is not consumed here.
     */
    override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
        if (e==null) {return false}

        //we are using double tap to reset crop image to its init status
        if(myCroppingView.currentMode==0) {
            doubleTapped = true
            //re zoom to init scale
            val scale = 1.0f

            cropRelative.animate()
                    .translationX(0f)
                    .translationY(0f)
                    .scaleX(scale).scaleY(scale).withEndAction(object: Runnable {
                override fun run() {
                    //round the scale to the nearest seekbar value
                    val floorTest : Float = 100* cropRelative.scaleX
                    // Rounds 100 times the scale to the nearest integer. For example, scale 1.237
                    // gives 123.7, which truncates to 123, and because the remainder 0.7 is at
                    // least 0.5 the result becomes 124. After this reset the scale is 1, so
                    // progress becomes 100.
                    var value = (100 * cropRelative.scaleX).toInt()
                    if(floorTest-value.toFloat()>=.5f){ value +=1}
                    valueBar.progress = value
                    doubleTapped = false
                    // The cropping view is told the new scale, kept equal to cropRelative's, so
                    // its own work can account for zoom.
                    myCroppingView.setScaleFactor(cropRelative.scaleX)
                    setViewPivot((cropRelative.width / 2).toFloat(),(cropRelative.height/2).toFloat())

                }
            }).start()

        }

        return false
    }


    /**
     * Pending offset selection is confirmed by any touch, which is then dropped. Otherwise the
     * event goes to both detectors. In mode 0, a lift syncs the seek bar and a pinch rescales
     * cropRelative, and other modes fall through to the default handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        if (settingOffset) {
            finalizeOffset()
            return false
        }
        if (event==null) {return true}


        var returnValue = true
        // Both detectors see every event, including in modes where only the default handling is
        // used for the result.
        SGD.onTouchEvent(event)
        gDetector.onTouchEvent(event)

        //if the user lifts his finger we sset the value bar to the right position
        //if the user double tapped do not do anything
        if(event.action==MotionEvent.ACTION_UP && !doubleTapped && myCroppingView.currentMode==0) {

                    // Same rounding as the double-tap reset. A lift at scale 2.345 gives 234.5,
                    // and since the remainder is at least 0.5 the progress becomes 235.
                    val floorTest : Float = 100* cropRelative.scaleX
                    var value = (100 * cropRelative.scaleX).toInt()
                    if(floorTest-value.toFloat()>=.5f){ value +=1}
                    valueBar.progress = value
                      return true
            }

        if(myCroppingView.currentMode==0) {
                    // A factor of exactly 1.0 means no scaling happened in this event, so nothing
                    // is applied.
                    val SF = SGD.scaleFactor
                    if (SF!=1.0f) {
                        //scale the image when the user pinches the screen
                        var scale = previewScale*SF
                        // Example: with previewScale 1.0 and a factor of 1.2 the scale is 1.2, but
                        // a factor of 12 clamps to 10 and 0.5 clamps to 0.7. The seek bar
                        // therefore ranges from 70 to 1000 in mode 0.
                        if(scale>10.0f) {scale=10.0f} else if(scale<0.7f) {scale=0.7f}
                        cropRelative.scaleX = scale
                        cropRelative.scaleY = scale
                        myCroppingView.setScaleFactor(scale)
                        returnValue = true
                    }


        }
        else {
            // Modes other than 0 use the activity's default touch handling for the return value.
            returnValue= super.onTouchEvent(event)
        }
        return returnValue
    }

    /**
     * Sets the point that scale animations and pinch scaling grow from.
     */
    private fun setViewPivot(x: Float, y: Float) {
        cropRelative.pivotX = x
        cropRelative.pivotY = y
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {

        if (e1==null || e2 == null) {
            return false
        }

        // Moves the container by the scroll distance divided by the current scale. For example, at
        // scale 2 a finger move of 10 px shifts cropRelative by 5 px.
        if(myCroppingView.currentMode==0) {

            //put croppingView X |Y in correct position compared to distX and distY
            val xTranslation = cropRelative.x - distanceX/cropRelative.scaleX
            val yTranslation = cropRelative.y - distanceY/cropRelative.scaleX
            cropRelative.x = xTranslation
            cropRelative.y = yTranslation
            // Offsets the pivot from the view's centre by the negative translation, so later
            // scaling is centred on the area the user has moved to.
            setViewPivot(-cropRelative.translationX + cropRelative.width / 2, -cropRelative.translationY + cropRelative.height / 2)

        }
        // Returns false so scrolls are never reported as consumed.
        return false
    }

    /**
     * This gesture and the callbacks below return false or do nothing, so only scroll and
     * double-tap events have any effect.
     */
    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        return false
    }
    override fun onDown(e: MotionEvent?): Boolean {
        return false


    }
    override fun onLongPress(e: MotionEvent?) {


    }

    override fun onShowPress(e: MotionEvent?) {

    }



    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return false
    }


    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        return false
    }




    /**
     * Runs only when the seek bar sits at its shown position. After 350 ms it shows the fab menu
     * layout if the menu flag is off, and re-centres the pivot.
     */
    override fun onPostResume() {
        super.onPostResume()

        if (valueBar.translationY == 0f) {
            GlobalScope.launch(Dispatchers.Main) {

                delay(350)
                if(!fabMenuAnimation.showingfabs) {
                    findViewById<RelativeLayout>(R.id.menuCropFabsLayout).visibility = View.VISIBLE
                }
                setViewPivot((cropRelative.width / 2).toFloat(), (cropRelative.height / 2).toFloat())

            }
        }
    }

    /**
     * Re-enables forward. Unless leaving through back, it clears the fab menu flag and hides the
     * menu layout, so the screen does not return with the menu open.
     */
    override fun onPause() {
        super.onPause()
        forwardButton?.isEnabled = true
        if (!backing) {
            hideFloatingButtons()
            findViewById<RelativeLayout>(R.id.menuCropFabsLayout).visibility = View.INVISIBLE
        }
    }
    /**
     * Only clears fabMenuAnimation.showingfabs. Anything this changes on screen depends on
     * FabMenuAnimation.
     */
    private fun hideFloatingButtons() {

            fabMenuAnimation.showingfabs = false


    }

    /**
     * Clears the menu flag before the guide activity covers this one, and uses a fade transition.
     */
    private fun showCropGuide() {
        hideFloatingButtons()
        startActivity(Intent(this, CropGuide::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Each resume reloads the OpenCV native library and collapses the fab and seek bar. It then
     * starts the image quality check as a main-thread coroutine.
     */
    override fun onResume() {
        super.onResume()
        OpenCVLoader.initDebug()
        hideComponents()
        GlobalScope.launch(Dispatchers.Main) {
            awaitImageQualityCheck()
        }

    }

    /**
     * Collapses the mode fab to zero scale and slides the seek bar 300 px down. showComponents
     * reverses both.
     */
    private fun hideComponents() {
        currentModeFab.scaleX = 0f
        currentModeFab.scaleY = 0f
        valueBar.translationY = 300f
    }
    /**
     * Grows the mode fab back and slides the seek bar into place. The menu layout becomes visible
     * whether the animation ends or is cancelled, and the menu flag is set only after 500 ms.
     */
    internal fun showComponents() {
        currentModeFab.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setListener(object : AnimatorListenerAdapter()  {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        findViewById<View>(R.id.menuCropFabsLayout).visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        super.onAnimationCancel(animation)
                        findViewById<View>(R.id.menuCropFabsLayout).visibility = View.VISIBLE
                    }
                })
        valueBar.animate().translationY(0f)
        GlobalScope.launch(Dispatchers.Main) {
            delay(500)
            fabMenuAnimation.showingfabs = true
        }
    }


    /**
     * Animates the container back to no translation and scale 1 over 400 ms, then returns the UI
     * to mode 0. The menu flag is cleared and forward is disabled right away, before the animation
     * finishes.
     */
    private fun resetParameters() {
        val zoomValue = 1.0f
        cropRelative.animate()
        .translationX(0f)
        .translationY(0f)
        .scaleX(zoomValue)
        .scaleY(zoomValue)
        .setDuration(400).withEndAction(object: Runnable {

            override fun run() {
                myCroppingView.currentMode=0
                myCroppingView.setScaleFactor(cropRelative.scaleX)
                currentModeFab.setImageDrawable(foregroundFab.drawable)
                currentModeFab.backgroundTintList=foregroundFab.backgroundTintList
                valueBar.progressTintList=currentModeFab.backgroundTintList
                valueBar.thumbTintList=currentModeFab.backgroundTintList
                valueBar.max = 1000
                // Progress 100 matches the reset scale of 1.0 under the mapping of scale times
                // 100.
                valueBar.progress = 100
                isSwitching=false
            }
        }).start()
        hideFloatingButtons()
        forwardButton!!.isEnabled =false
    }


    /**
     * Shows the blocking progress overlay, then after 400 ms on the main thread asks the cropping
     * view to proceed with the full image.
     */
    internal fun selectFullBitmap() {

        activity.findViewById<View>(R.id.cropProgressLayout).visibility = View.VISIBLE
        activity.findViewById<View>(R.id.cropProgressLayout).alpha = 1f
        activity.findViewById<View>(R.id.cropProgressLayout).isClickable = true

        GlobalScope.launch(Dispatchers.Main) {
            delay(400)

            myCroppingView.proceedFullImage()
        }
    }


    /**
     * Called right after startActivity, so the pending transition applies to that launch.
     * EraseActivity gets a slide, every other target a fade, and the crop state is reset behind
     * it.
     */
    internal fun nextActivityTransition() {

        resetParameters()

        if (nextActivityClass != EraseActivity::class.java) {
            //go to next activity with fade animation
            this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } else {
            //go to next activity with slide animation
            this.overridePendingTransition(R.anim.right_in, R.anim.left_out)

        }
    }


    /**
     * Builds the Intent for nextActivityClass with the bitmap's size and the screen width. It
     * saves the bitmap to a temp file and passes that file's string form as "choosenBitmap", then
     * starts the target.
     */
    fun reciveFullImageFromAsync(bmp : Bitmap) {

        val intent = Intent(this,nextActivityClass)



        intent.putExtra("widthscreen",bmp.width)
        intent.putExtra("heightscreen",bmp.height)

        intent.putExtra("Wscreen" ,ScreenDimentionsReader.getReader(applicationContext)!!.width)

        var bmpToSave = bmp
        // Stretching needs both sides below 512. A 300x400 bitmap is stretched, while 300x600 is
        // saved as it is.
        if(bmp.height < STANDARD_DIMENSION && bmp.width < STANDARD_DIMENSION) {
            Log.d("asyncLog","stretching bitmap")

            bmpToSave = BitmapStretcherToDims.getBitmapStretcher()!!.stretch(bmp,STANDARD_DIMENSION)
        }

        intent.putExtra("choosenBitmap",
                StorageUtils.saveBitmapToTmpDir(bmpToSave, "crop",applicationContext).toString())
        // Pack name and sticker count are forwarded only when the incoming intent had
        // "stickers_in_pack". The count falls back to -1.
        if(this.intent.hasExtra("stickers_in_pack")) {
            intent.putExtra("pack_name", this.intent.getStringExtra("pack_name"))
            intent.putExtra("stickers_in_pack", this.intent.getIntExtra("stickers_in_pack", -1))
        }
        // Any target other than EraseActivity gets "skipping" set to true.
        if(nextActivityClass!= EraseActivity::class.java) {
            intent.putExtra("skipping", true)
        }
        activity.startActivity(intent)

        // Drops the full-size bitmap from the cropping view once it has been sent on.
        if(uriParsed) {
            myCroppingView.resetFullBitmap()
        }
        nextActivityTransition()
    }
    /**
     * Prepares the same Intent and temp file as reciveFullImageFromAsync for every result, then
     * branches. A result of 0 starts the target, -4 shows a directory error, and -3 warns about a
     * small crop with an option to continue. Any other result does nothing further.
     */
    fun reciveResultFromAsync(result: Int, bmpParameter: Bitmap, showBitmap: Bitmap, image: Mat) {

           val intent = Intent(this,nextActivityClass)
            intent.putExtra("widthscreen",bmpParameter.width)
            intent.putExtra("heightscreen",bmpParameter.height)
            intent.putExtra("Wscreen" ,ScreenDimentionsReader.getReader(applicationContext)!!.width)

            var bmpToSave = bmpParameter

            if(bmpParameter.height<STANDARD_DIMENSION && bmpParameter.width<STANDARD_DIMENSION) {
                Log.d("asyncLog","stretching bitmap")
                bmpToSave = BitmapStretcherToDims.getBitmapStretcher()!!.stretch(bmpParameter,STANDARD_DIMENSION)
            }
            intent.putExtra("choosenBitmap",
                    StorageUtils.saveBitmapToTmpDir(bmpToSave, "crop",applicationContext).toString())
            if(this.intent.hasExtra("stickers_in_pack")) {
                intent.putExtra("stickers_in_pack",this.intent.getIntExtra("stickers_in_pack",-1))
                intent.putExtra("pack_name", this.intent.getStringExtra("pack_name"))
            }
            if(nextActivityClass!= EraseActivity::class.java) {
                intent.putExtra("skipping", true)
            }
            // Only a zero result starts the next activity directly.
            if(result==0) {
                startActivity(intent)
                if(uriParsed) {
                    myCroppingView.resetFullBitmap()
                }
                    nextActivityTransition()
            }


            else if(result==-4 ) {
                // Short snackbar with the directory error. Its dismiss callback lowers the fab row
                // back to its resting position.
                val snackBar = Snackbar.make(findViewById<View>(R.id.cropImageLayout),
                        resources.getText(R.string.choose_a_directory_error),
                         Snackbar.LENGTH_SHORT)
                snackBar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        findViewById<View>(R.id.fabsLayoutCrop).animate().translationY(0F)
                    }
                })

                // Lifts the fab row by one fab height while the snackbar is visible.
                findViewById<View>(R.id.fabsLayoutCrop).animate().translationY(-currentModeFab.height.toFloat())
                snackBar.show()

            }

            else if(result ==-3) {
                // Offers a "proceed anyway" action that hands the prepared Intent to
                // ResultSnackbarClickListener along with this activity. The fab row is lifted and
                // lowered the same way as for -4.
                val snackBar = Snackbar.make(findViewById<View>(R.id.cropImageLayout),
                        resources.getText(R.string.big_crop_please),
                        Snackbar.LENGTH_SHORT).setAction(resources.getText(R.string.procede_anyway),
                        ResultSnackbarClickListener(this,intent))
                snackBar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        findViewById<View>(R.id.fabsLayoutCrop).animate().translationY(0F)
                    }
                })
                findViewById<View>(R.id.fabsLayoutCrop).animate().translationY(-currentModeFab.height.toFloat())
                snackBar.show()
            }




    }

    //---- CHANGE OFFSET FOR SMART CUT MODES
    private fun changeViewOffset() {


        previewMode = 2
        if (myCroppingView.currentMode==4) {
            previewMode = 4
            previewErase = valueBar.progress
        }
        if (myCroppingView.currentMode==1) {
            previewMode = 1
            previewBackground = valueBar.progress
        }
        hideFloatingButtons()
        currentModeFab.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_ray_start_end_white_48dp))
        currentModeFab.backgroundTintList = ContextCompat.getColorStateList(applicationContext,R.color.editorColor)
        valueBar.progressTintList=currentModeFab.backgroundTintList
        valueBar.thumbTintList=currentModeFab.backgroundTintList
        //ask user to set offset
        settingOffset = true
        valueBar.max = maxOffset
        valueBar.progress = previewOffset

    }

}
