/*
 * Runs a sticker-editing screen where a base image, passed in as a URI string, gets overlays of
 * emojis, gallery or stored images, or rendered text. onCreate sets up a three-page pager (images,
 * emojis, text) inside a bottom panel and loads the base bitmap into an EmojingView sized to the
 * screen. It also sends every touch on the gesture layout through scale and rotation detectors
 * before EmojingView sees it. Each pick sets EmojingView.overlayBitmap and closes the panel, and
 * the panel's open or closed state is read back from its translationY. onStart signs in
 * anonymously and fills the image list, onResume places the flip and duplicate buttons around
 * EmojingView, and the forward menu action exports the result to WhiteBorderActivity.
 */
package com.example.federico.stickercreator30

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.example.federico.stickercreator30.adapters.CloudImagesAdapter
import com.example.federico.stickercreator30.adapters.GridEmojiAdapterForLollipop
import com.example.federico.stickercreator30.custom_views.CanvasTextView
import com.example.federico.stickercreator30.custom_views.EmojingView
import com.example.federico.stickercreator30.gesture_listeners.RotationGestureDetector
import com.example.federico.stickercreator30.gesture_listeners.ScaleListener
import com.example.federico.stickercreator30.models.CloudImage
import com.example.federico.stickercreator30.models.CloudImagesConfig
import com.example.federico.stickercreator30.utility.BitmapCropper
import com.example.federico.stickercreator30.utility.BitmapResiser
import com.example.federico.stickercreator30.utility.CloudAuth
import com.example.federico.stickercreator30.utility.DataGetter
import com.example.federico.stickercreator30.utility.FirebaseAnalyticsLogger
import com.example.federico.stickercreator30.utility.LogItem
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.ktx.Firebase
import com.rtugeek.android.colorseekbar.ColorSeekBar

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements OnRotation so RotationGestureDetector can report angle changes back. Most UI state
 * lives in lateinit fields assigned in onCreate.
 */
class EmojiActivity : AppCompatActivity(), RotationGestureDetector.OnRotationGestureListener {
    /**
     * Target edge length in pixels: imported bitmaps larger than this in either dimension are
     * resized, and every export passes through the resizer with it.
     */
    private val STANDARD_DIMENSION = 512
    /**
     * Set while more than one pointer is down. The first single-pointer event afterwards clears
     * it, resets EmojingView's emoji scale and is not forwarded to EmojingView.
     */
    private var doubleTouch = false
    /**
     * True while the emoji FAB acts as a delete target during a long drag. It is entered after 250
     * ms of movement and left on lift or when a second pointer arrives.
     */
    private var deletingEmoji = false
    private lateinit var emojiFab: FloatingActionButton
    private lateinit var duplicateEmojiFab: FloatingActionButton
    private lateinit var emojiLayout: RelativeLayout
    private lateinit var emojis: GridView
    private lateinit var imageChoosen: ImageView
    private lateinit var mainLayout: RelativeLayout
    private lateinit var emojingView: EmojingView
    private lateinit var SGD: ScaleGestureDetector
    private lateinit var emojisFullSize : ArrayList<String>
    private lateinit var imagesFullSize : ArrayList<String>
    private lateinit var mRotationDetector: RotationGestureDetector
    private lateinit var intentBitmap: Bitmap
    private lateinit var flipEmojiFab: FloatingActionButton
    private lateinit var myCanvasTextView: CanvasTextView
    private lateinit var textInput: EditText
    private lateinit var fontsLayout: LinearLayout
    private lateinit var tabLayout: TabLayout
    /**
     * Screen position of emojingView, measured in onResume after a delay so layout has finished.
     * Used to place the flip and duplicate buttons and to give EmojingView its offsets.
     */
    private var offsetX = 0
    private var offsetY = 0
    lateinit var cloudImagesConfig: CloudImagesConfig
    var images: RecyclerView? = null
    private lateinit var previewFontTextView: TextView
    private lateinit var firebaseLogger : FirebaseAnalyticsLogger
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoji)
        title = getText(R.string.add_emoji_title)
        hidebars()
        firebaseLogger = FirebaseAnalyticsLogger(Firebase.analytics)
        // The scale factor is read from SGD inside the touch listener and applied to EmojingView
        // there.
        SGD = ScaleGestureDetector(applicationContext, ScaleListener(View(applicationContext)))
        mRotationDetector = RotationGestureDetector(this)
        tabLayout = findViewById(R.id.emojiTabLayout)
        val pager = findViewById<ViewPager>(R.id.emojiPages)
        // Raises the number of neighbouring pages kept attached by one; with the default of one
        // this becomes two, which covers all three pages from any position.
        pager.offscreenPageLimit = pager.offscreenPageLimit + 1
        pager.adapter = object : PagerAdapter() {
            // Returns views that already exist in the activity layout rather than inflating new
            // ones. Position 0 is the imported-images list, 1 the emoji grid and 2 the text
            // controls, and the tab custom views below follow the same order.
            override fun instantiateItem(collection: ViewGroup, position: Int): Any {
                var resId = 0
                when (position) {
                    0 -> resId = R.id.importedImagesLayout
                    1 -> resId = R.id.emojisLayout
                    2 -> resId = R.id.linearText
                }
                return findViewById<View>(resId)
            }

            override fun isViewFromObject(view: View, page: Any): Boolean {
                // Each page object is the view itself, so identity is the match.
                return view === page
            }

            override fun destroyItem(container: ViewGroup, position: Int,page: Any) {
                super.destroyItem(container, position, page)
            }

            override fun getCount() : Int {
                return 3
            }
        }

        tabLayout.setupWithViewPager(pager)
        // Tabs exist only after setupWithViewPager, which is why this comes after it and uses
        // null-safe calls.
        tabLayout.getTabAt(0)?.setCustomView(R.layout.add_image_to_sticker_tab)
        tabLayout.getTabAt(1)?.setCustomView(R.layout.add_emoji_to_sticker_tab)
        tabLayout.getTabAt(2)?.setCustomView(R.layout.add_text_to_sticker_tab)
        imageChoosen = findViewById(R.id.emojiMainimageView)
        emojiLayout = findViewById(R.id.emojiLayoutAppear)
        textInput = findViewById(R.id.emojiTextInput)
        mainLayout = findViewById(R.id.wrapperEmojilayout)
        // The CanvasTextView starts with whatever the input already holds; the watcher below keeps
        // the two in sync.
        val text: String = textInput.getText().toString()
        myCanvasTextView = CanvasTextView(applicationContext, text)
        val offsetRelative = findViewById<RelativeLayout>(R.id.offsetRelative)
        // Fully transparent: the CanvasTextView sits here only so getTextBitmap can render the
        // text, not to be seen.
        offsetRelative.alpha = 0f
        offsetRelative.addView(myCanvasTextView)
        textInput.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Copies the whole field on each change rather than applying the delta.
                myCanvasTextView.setTextString(textInput.getText().toString())
            }
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {}
        })
        val imageViewResetText : ImageView = findViewById(R.id.imageViewResetText)
        imageViewResetText.setOnClickListener{textInput.setText("")}
        val imageViewAddText : ImageView = findViewById(R.id.imageViewAddText)
        imageViewAddText.setOnClickListener {
            // Empty input does nothing. Otherwise the keyboard is hidden, the rendered text bitmap
            // becomes the overlay and the panel closes.
            if (textInput.getText().toString() != "") {
                val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(it.windowToken,0)
                emojingView.overlayBitmap = myCanvasTextView.getTextBitmap()
                emojingView.invalidate()
                hideEmojiLayout()
            }
        }
        val gestureLayout = findViewById<RelativeLayout>(R.id.gesturesLayout)
        gestureLayout.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Both detectors see every event before the pointer-count branch. Rotation errors
                // are logged and dropped so one bad event does not stop the rest of the handling.
                SGD.onTouchEvent(event)
                try {
                    mRotationDetector.onTouchEvent(event)
                }catch (e : Exception){
                    Log.d("rotationError", e.toString())
                }
                // With two or more pointers, the selected emoji is scaled by the detector's
                // factor. If a delete drag was in progress, it is cancelled and the FAB gets back
                // its normal icon, size, colour and position.
                if (event.pointerCount > 1)
                {
                    doubleTouch = true
                    if (SGD.scaleFactor != 1f && emojingView.isChoosen)
                        emojingView.scaleCurrent(SGD.scaleFactor)
                    if (deletingEmoji) {
                        emojiFab.animate().translationY(0f)
                        emojingView.invalidate()
                        deletingEmoji = false
                        emojiFab.setImageResource(R.drawable.ic_emoticon_white_48dp)
                        emojiFab.animate().scaleX(1f).scaleY(1f)
                        emojiFab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(applicationContext,R.color.colorAccent))
                        flipEmojiFab.animate().alpha(1f)
                        duplicateEmojiFab.animate().alpha(1f)
                    }
                } else {
                    val fabLocation = IntArray(2)
                    emojiFab.getLocationOnScreen(fabLocation)
                    val xFab = fabLocation[0]
                    var yFab = fabLocation[1]
                    // Screen y minus the tab bar height; touchingFabButton also subtracts the
                    // navigation bar height from it.
                    yFab -= tabLayout.height
                    // First single-pointer event after a pinch: it only resets the scale and falls
                    // through to return false without reaching EmojingView.
                    if (doubleTouch) {
                        doubleTouch = false
                        emojingView.resetEmojiScale()
                    } else {
                        // During a delete drag, the FAB turns red while the finger is over it and
                        // back to the accent colour when it leaves.
                        if (emojingView.checkEmojisMoved() && event.action == MotionEvent.ACTION_MOVE && deletingEmoji) {
                            if (touchingFabButton(event, xFab, yFab, emojiFab, emojiFab.scaleX))
                                emojiFab.backgroundTintList = ColorStateList.valueOf(Color.RED)
                            else
                                emojiFab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(applicationContext,R.color.colorAccent))
                        }
                        // Time since the gesture's ACTION_DOWN. For example, downTime 1000 and
                        // eventTime 1300 give 300, which is over the 250 ms threshold, so a move
                        // then starts delete mode.
                        val pressedTime: Long = event.eventTime - event.downTime
                        if (emojingView.checkEmojisMoved() && event.action == MotionEvent.ACTION_MOVE && !deletingEmoji && pressedTime > 250) {
                            deletingEmoji = true
                            val screenHeight = ScreenDimentionsReader.getReader(applicationContext)!!.heigth
                            // The FAB moves up to the bottom edge of mainLayout only when that
                            // layout is shorter than two thirds of the screen; for example, a
                            // screen height of 1920 gives a limit of 1280.
                            if (mainLayout.height < screenHeight * 2 / 3) emojiFab.animate().translationY(-(emojiFab.y - (mainLayout.y + mainLayout.height)))
                            emojiFab.setImageResource(R.drawable.ic_delete_white_24dp)
                            emojiFab.animate().scaleX(1.15f).scaleY(1.15f)
                            flipEmojiFab.animate().alpha(0f)
                            duplicateEmojiFab.animate().alpha(0f)
                        }
                        // On lift in delete mode, the current emoji is removed only if the pointer
                        // ends over the FAB; the FAB is restored either way.
                        if (event.action == MotionEvent.ACTION_UP && deletingEmoji) {
                            emojiFab.animate().translationY(0f)
                            deletingEmoji = false
                            if (touchingFabButton(event, xFab, yFab, emojiFab, emojiFab.scaleX)) emojingView.deleteEmoji()
                            emojiFab.setImageResource(R.drawable.ic_emoticon_white_48dp)
                            emojiFab.animate().scaleX(1f).scaleY(1f)
                            emojiFab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(applicationContext,R.color.colorAccent))
                            flipEmojiFab.animate().alpha(1f)
                            duplicateEmojiFab.animate().alpha(1f)
                        }
                        // Every single-pointer event not used by the pinch reset reaches
                        // EmojingView, and its result becomes the listener's result.
                        return emojingView.onTouchEvent(event)
                    }
                }
                return false
            }
        })
        emojis = findViewById(R.id.emojisLayout)
        images = findViewById(R.id.importedImagesLayout)

        // The grid gets asset URL strings, while emojisFullSize keeps the bare names in the same
        // order for opening the asset on click.
        emojis.adapter = GridEmojiAdapterForLollipop(
            this, R.layout.grid_emoji_item, loadEmojisFromResources()!!
        )

        // Starts empty; updateUI adds the local images once sign-in finishes.
        images!!.adapter = CloudImagesAdapter(this, R.layout.grid_meme_item, ArrayList(),
            { clickedImage -> showClickedImage(clickedImage)})

        if (intent.hasExtra(CHOOSEN_BITMAP_INTENT)) {
            try {
                // The extra is a URI string. If loading fails, the activity finishes and returns
                // before any other view is set up.
                val intentUri = Uri.parse(intent.getStringExtra(CHOOSEN_BITMAP_INTENT))
                intentBitmap = StorageUtils.loadBitmap(applicationContext, intentUri!!)
            } catch (e: IOException) {
                e.printStackTrace()
                finish()
                return
            }
            // Adds a 3-pixel transparent margin on every side; for example, a 200 by 100 bitmap
            // becomes 206 by 106 with the original drawn at (3, 3).
            val borderWidth = 3
            var paddedBitmap = Bitmap.createBitmap(
                intentBitmap.width + 2*borderWidth,
                intentBitmap.height + 2*borderWidth,
                intentBitmap.config
            )
            var canvas = Canvas(paddedBitmap)
            canvas.drawColor(Color.TRANSPARENT)
            canvas.drawBitmap(intentBitmap, borderWidth.toFloat(), borderWidth.toFloat(), null)
            paddedBitmap = Bitmap.createScaledBitmap(
                paddedBitmap,
                paddedBitmap.width,
                paddedBitmap.height,
                true
            )
            intentBitmap = paddedBitmap
            imageChoosen.setImageBitmap(intentBitmap)
            // The padded bitmap is shown in imageChoosen and becomes EmojingView's base image.
            emojingView = EmojingView(this, intentBitmap)
        }
        emojiFab = findViewById(R.id.emojiFab)
        emojiFab.setOnClickListener {
            // The panel counts as open exactly when its translationY equals the tab bar height,
            // the value showEmojiLayout animates it to.
            if (emojiLayout.translationY != tabLayout.height.toFloat()) showEmojiLayout()
            else hideEmojiLayout()
        }
        // Starts invisible; onResume grows it back to full size after a delay.
        emojiFab.scaleX = 0f
        emojiFab.scaleY = 0f
        flipEmojiFab = findViewById(R.id.flipEmojiImageFab)
        flipEmojiFab.setOnClickListener {
            emojingView.mirrorBitmap()
        }
        duplicateEmojiFab = findViewById(R.id.duplicateEmojiImageFab)
        duplicateEmojiFab.setOnClickListener {
            emojingView.duplicateEmoji()
        }
        val screenHeight = ScreenDimentionsReader.getReader(applicationContext)!!.heigth
        // Pushes the panel a full screen height down so it starts off screen; hideEmojiLayout
        // animates to the same value.
        emojiLayout.translationY = screenHeight.toFloat()
        emojis.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                if (emojis.alpha != 0f) {
                    val emojiDrawable = try {
                        // emojisFullSize holds the bare asset names at the same index as the
                        // adapter's URLs, so position maps straight to a file under emojisPacks.
                        val inputStream = applicationContext.assets.open("emojisPacks/" + emojisFullSize[position])
                        inputStream.use { Drawable.createFromStream(it, null) }
                    } catch (e:IOException) {
                        e.printStackTrace()
                        null
                    }
                    val emojisBitmapDrawable = emojiDrawable as BitmapDrawable?
                    val bitmapEmoji = emojisBitmapDrawable!!.bitmap
                    emojingView.overlayBitmap = bitmapEmoji
                    emojingView.invalidate()
                    hideEmojiLayout()
                }
            }
        val colorBar = findViewById<ColorSeekBar>(R.id.colorSlider)
        // The seek bar spans 600 positions over the colours in the array resource, with its alpha
        // bar hidden. Each change colours both the input field and the rendered text.
        colorBar.maxPosition = 600
        colorBar.setColorSeeds(R.array.colorBarColorTextEmoji)
        colorBar.colorBarPosition = 0
        colorBar.alphaBarPosition = 0
        colorBar.setShowAlphaBar(false)
        colorBar.barHeight = 10f
        colorBar.thumbHeight = 35f
        colorBar.barMargin = 5f
        colorBar.setOnColorChangeListener { _, _, color ->
            textInput.setTextColor(color)
            myCanvasTextView.setTextColor(color)
        }
        mainLayout.addView(emojingView)
        // Fits EmojingView to the screen by aspect ratio. Landscape uses 28/30 of screen width.
        // Portrait uses 4/5 of the width, dropping to 2/5 if the height would reach 4/5 of screen
        // height. Square uses the full width. For example, on a 1080 by 1920 screen, 800x600 gives
        // 1008x756, and 600x1200 first gives 864x1728, which is at least 1536, so it becomes
        // 432x864.
        var newWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width
        var newHeight = ScreenDimentionsReader.getReader(applicationContext)!!.width
        if (intentBitmap.width > intentBitmap.height) {
            newWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width * 28 / 30
            newHeight = newWidth * intentBitmap.height / intentBitmap.width
        } else if (intentBitmap.width < intentBitmap.height) {
            newWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width * 4 / 5
            newHeight = newWidth * intentBitmap.height / intentBitmap.width
            if (newHeight >= ScreenDimentionsReader.getReader(applicationContext)!!.heigth * 4 / 5) {
                newWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width * 2 / 5
                newHeight = newWidth * intentBitmap.height / intentBitmap.width
            }
        } else if (intentBitmap.width == intentBitmap.height) {
            newWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width
            newHeight = ScreenDimentionsReader.getReader(applicationContext)!!.width
        }
        // The flip and duplicate buttons start at zero scale; onResume or hideEmojiLayout scales
        // them back up.
        duplicateEmojiFab.scaleX = 0f
        duplicateEmojiFab.scaleY = 0f
        flipEmojiFab.scaleX = 0f
        flipEmojiFab.scaleY = 0f
        val layoutParams = emojingView.layoutParams
        layoutParams.width = newWidth
        layoutParams.height = newHeight
        // Eight preset colour buttons share one setup.
        setUpFloatingColors(R.id.fabColor0)
        setUpFloatingColors(R.id.fabColor1)
        setUpFloatingColors(R.id.fabColor2)
        setUpFloatingColors(R.id.fabColor3)
        setUpFloatingColors(R.id.fabColor4)
        setUpFloatingColors(R.id.fabColor5)
        setUpFloatingColors(R.id.fabColor6)
        setUpFloatingColors(R.id.fabColor7)
        fontsLayout = findViewById(R.id.fontsLinearLayout)
        // Runs after fontsLayout is assigned, because it fills that layout and picks the default
        // font from it.
        loadFontsFromResources()
    }

    /**
     * Acts only while the image list is visible. It logs the pick under the memes category, then
     * uses a local file directly or hands the image to showClickedImageCoroutine on the main
     * dispatcher.
     */
    fun showClickedImage(cloudImage: CloudImage) {
        if (images!!.alpha != 0f) {
            firebaseLogger.log(LogItem(cloudImage.name, "memes"))
            Log.d("emojiActivity", "clicked $cloudImage")
            if (cloudImage.hasOriginalPath()) {
                addMemeToSticker(cloudImage.originalPath!!)
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    showClickedImageCoroutine(cloudImage)
                }
            }
        }
    }

    /**
     * Loads the file as the overlay. A failed load leaves the current overlay in place, but the
     * panel still closes.
     */
    internal fun addMemeToSticker(path: String) {
        var bitmap: Bitmap? = null

        val uri = Uri.fromFile(File(path))

        try {
            bitmap = StorageUtils.loadBitmap(applicationContext, uri)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (bitmap != null) {
            emojingView.overlayBitmap = bitmap
            emojingView.invalidate()
        }
        hideEmojiLayout()
    }


    /**
     * Shows the spinner and starts an anonymous sign-in on every start; updateUI takes over when
     * the callback fires.
     */
    public override fun onStart() {
        super.onStart()
        loadingUI(true)
        CloudAuth.anonySignIn(this){authUser -> updateUI(authUser)}
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    internal fun loadingUI(loading: Boolean){
        val spinningLayout = findViewById<View>(R.id.emojiLoadingLayout)
        spinningLayout.visibility = if(loading) View.VISIBLE else View.GONE
    }

    /**
     * Local imported and stored images are added before the auth result is checked, so they appear
     * even when sign-in fails. With no user, a generic error toast shows and the spinner hides;
     * otherwise the no-argument updateUI continues on the main dispatcher.
     */
    private fun updateUI(authUser: FirebaseUser?){
        (images?.adapter as CloudImagesAdapter).addData(loadStickersAndImportedImages())

        if (authUser == null) {
            Toast.makeText(baseContext, getString(R.string.generic_error), Toast.LENGTH_SHORT)
                .show()
            loadingUI(false)
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                updateUI()
            }
        }
    }

    /**
     * Hit test in screen coordinates against the FAB's scaled box, with y shifted up by the
     * navigation bar height. For example, with xFab 900, width 150 and scale 1.15, x must lie
     * strictly between 900 and 1072.5, and every bound is exclusive.
     */
    private fun touchingFabButton(motionEvent: MotionEvent, xFab: Int, yFab: Int, floatingActionButtonTarget: FloatingActionButton, scaleFactor: Float): Boolean {
        val yfabCorrectedForNavigationBar = yFab - ScreenDimentionsReader.getNavigationBarHeight(applicationContext)
        if (motionEvent.x > xFab) if (motionEvent.y > yfabCorrectedForNavigationBar) if (motionEvent.y < yfabCorrectedForNavigationBar + floatingActionButtonTarget.height * scaleFactor) if (motionEvent.x < xFab + floatingActionButtonTarget.width * scaleFactor) return true
        return false
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 comes from pickImage. Any other code, or a result that is not OK, only
        // runs the closing transition.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data == null) {
                overridePendingTransition(R.anim.left_in, R.anim.right_out)
                return
            }
            val selectedImage = data.data
            var bitmapToReturn: Bitmap? = null

            // Reads only the image bounds into options; the bitmap actually used comes from
            // StorageUtils.loadBitmap below.
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            options.inScaled = false
            try {
                val stream: InputStream? = applicationContext.contentResolver.openInputStream(selectedImage!!)
                stream?.use { BitmapFactory.decodeStream(it, null, options) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // If the bitmap cannot be loaded, the activity finishes.
                bitmapToReturn = StorageUtils.loadBitmap(this,selectedImage)
            } catch (e: Exception) {
                e.printStackTrace()
                finish()
                return
            }
            // The image is cropped to its bounding box, then shrunk only when a side exceeds 512;
            // for example, 400 by 300 is kept as it is.
            bitmapToReturn = BitmapCropper.getBitmapCropper()!!.cropBitmapToBoundingBox(bitmapToReturn!!)
            if (bitmapToReturn.width > STANDARD_DIMENSION || bitmapToReturn.height > STANDARD_DIMENSION)
                bitmapToReturn = BitmapResiser.getBitmapResizer()!!.createResisedBitmap(bitmapToReturn, STANDARD_DIMENSION)
            // The file name is the current time down to the second plus .png, so names sort by
            // import time.
            val timestamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
            var filename = timestamp.lowercase(Locale.getDefault())
            filename += ".png"
            val folderToSave = StorageUtils.getImportedEmojisDirectory(applicationContext)
            // a .nomedia file is added only when the folder is newly created
            if (!folderToSave.exists() && folderToSave.mkdirs()) {
                try {
                    val nomediaFile = File(folderToSave.path + File.separator + ".nomedia")
                    nomediaFile.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Save failures are only logged; the image is still added to the list and used as the
            // overlay.
            try {
                val savedImage = FileOutputStream(folderToSave.toString() + File.separator + filename)
                bitmapToReturn.compress(Bitmap.CompressFormat.PNG, 90, savedImage)
                savedImage.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            (images!!.adapter as  CloudImagesAdapter).addSingleImage(
                CloudImage(
                    originalPath = folderToSave.path + File.separator + filename,
                    title = filename
                )
            )

            // The panel closes after 450 ms on the main dispatcher.
            emojingView.overlayBitmap = bitmapToReturn
            GlobalScope.launch(Dispatchers.Main) {
                delay(450)
                hideEmojiLayout()
            }
        }
        // Runs for every result, including other request codes.
        overridePendingTransition(R.anim.none_animation, R.anim.new_sticker_out)
    }

    /**
     * The chosen image comes back in onActivityResult with request code 1.
     */
    private fun pickImage() {
        val pictureActionIntent = Intent(Intent.ACTION_GET_CONTENT)
        pictureActionIntent.type = "image/*"
        startActivityForResult(pictureActionIntent, 1)
        overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
    }

    /**
     * Each colour button applies its own background tint to both text views. It is sized to a
     * square one sixth of the screen width, for example 180 pixels on a 1080-wide screen.
     */
    private fun setUpFloatingColors(targetID: Int) {
        val colorFab = findViewById<FloatingActionButton>(targetID)
        colorFab.setOnClickListener {
            myCanvasTextView.setTextColor(colorFab.backgroundTintList!!.defaultColor)
            textInput.setTextColor(colorFab.backgroundTintList!!.defaultColor)
        }
        val lp = colorFab.layoutParams
        lp.width = ScreenDimentionsReader.getReader(applicationContext)!!.width / 6
        lp.height = ScreenDimentionsReader.getReader(applicationContext)!!.width / 6
    }

    /**
     * Closed state: the panel moves a full screen height down and the tab bar moves up by its own
     * height. The FAB returns to the emoji icon at rotation 0, and the flip and duplicate buttons
     * are shown again.
     */
    private fun hideEmojiLayout() {
        duplicateEmojiFab.animate().scaleX(1f).scaleY(1f)
        flipEmojiFab.animate().scaleX(1f).scaleY(1f)
        tabLayout.animate()
            .translationY(-tabLayout.height.toFloat())
        emojiLayout.animate()
            .translationY(ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat())
        emojiFab.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_emoticon_white_48dp))
        emojiFab.rotation = 0f
    }

    /**
     * Open state: the panel sits just below the tab bar, at a translationY equal to the tab
     * height, which the FAB click and onBackPressed test for. Running animations on the flip and
     * duplicate buttons are cleared before they shrink.
     */
    private fun showEmojiLayout() {
        duplicateEmojiFab.clearAnimation()
        flipEmojiFab.clearAnimation()
        duplicateEmojiFab.animate().scaleX(0f).scaleY(0f)
        flipEmojiFab.animate().scaleX(0f).scaleY(0f)
        tabLayout.animate().translationY(0f)
        emojiLayout.animate().translationY(tabLayout.height.toFloat())
        emojiFab.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.arrow_right_48))
        emojiFab.rotation = 90f
    }

    /**
     * Passes the detector's angle straight to emojingView.rotateCurrent.
     */
    override fun OnRotation(rotationDetector: RotationGestureDetector) {
        emojingView.rotateCurrent(rotationDetector.getAngle())
    }

    private fun loadEmojisFromResources(): ArrayList<String>? {
        val names: Array<String>?
        emojisFullSize = ArrayList()
        try {
            names = assets.list("emojisPacks")
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        emojisFullSize = ArrayList(listOf(*names!!))
        val arrayData = ArrayList(emojisFullSize)

        var i = 0
        while (i < arrayData.size) {
            // Replaces each item in place so the indices stay aligned with emojisFullSize.
            val item: String = baseFile + arrayData[i]
            arrayData.removeAt(i)
            arrayData.add(i, item)
            i++
        }

        return arrayData
    }

    /**
     * Resets imagesFullSize, then, only if the stickers directory exists, collects PNGs from the
     * imported-emojis folder first and the stickers folder second. Each entry becomes a CloudImage
     * whose title is the text after the last slash.
     */
    private fun loadStickersAndImportedImages(): List<CloudImage> {
        imagesFullSize = ArrayList()
        if (StorageUtils.stickersDirectoryExists(applicationContext)) {
            val files = StorageUtils.getImportedEmojisDirectory(applicationContext)
            loadFiles(files)
            val defaultStickersFolder = StorageUtils.getStickersDirectory(applicationContext)
            loadFiles(defaultStickersFolder)

        }

        return List(imagesFullSize.size) { pos ->
            CloudImage(
                originalPath = imagesFullSize[pos],
                title = imagesFullSize[pos].substringAfterLast("/")
            )
        }
    }

    /**
     * Appends the title of each PNG entry DataGetter returns; these values are later used as file
     * paths.
     */
    private fun loadFiles(dir: File) {
        val content = DataGetter.getPreviewStickersData(dir.path, ".png")
        for (data in content) imagesFullSize.add(data.title)
    }

    @SuppressLint("ResourceAsColor")
    private fun loadFontsFromResources() {
        val names = assets.list("fonts")
        val arrayData = ArrayList(listOf(*names!!))
        for (i in arrayData.indices) {
            val fontView = TextView(applicationContext)

            fontView.typeface = Typeface.createFromAsset(assets, "fonts/" + arrayData[i])

            // For example, Bold.ttf gives the label Bold, which the click handler turns back into
            // a .ttf path.
            val fontText = arrayData[i].substring(0, arrayData[i].length - 4)

            fontView.text = fontText
            fontView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            fontView.textSize = 25f
            fontView.setPadding(0, 35, 0, 35)
            fontView.setTextColor(Color.GRAY)

            fontView.setOnClickListener { _: View? ->
                myCanvasTextView.setTextFontView(fontView)

                myCanvasTextView.setFontStyle(fontView.text.toString())

                val selectedFont = Typeface.createFromAsset(
                    applicationContext.assets,
                    "fonts/" + fontView.text.toString() + ".ttf"
                )
                textInput.typeface = selectedFont
                previewFontTextView.setTextColor(Color.GRAY)

                previewFontTextView = fontView
            }

            fontsLayout.addView(fontView)

        }

        // The third font is the initial selection, so at least three font assets must exist. It is
        // shown in white and applied to both text views.
        previewFontTextView = fontsLayout.getChildAt(2) as TextView

        previewFontTextView.setTextColor(Color.WHITE)

        myCanvasTextView.setTextFontView(previewFontTextView)

        myCanvasTextView.setFontStyle(previewFontTextView.text.toString())

        val selectedFont = Typeface.createFromAsset(
            applicationContext.assets,
            "fonts/" + previewFontTextView.text.toString() + ".ttf"
        )
        textInput.typeface = selectedFont
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.emoji_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true for every item, whether handled or not.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionBarAddEmojiFromGallery -> pickImage()
            // Shrinks the flip and duplicate buttons before leaving for the border screen.
            R.id.actionEmojiBarForwardButton -> {
                emojiFab.clearAnimation()
                duplicateEmojiFab.animate().scaleY(0f).scaleX(0f)
                flipEmojiFab.animate().scaleX(0f).scaleY(0f)
                startBorder()
            }
        }
        return true
    }

    /**
     * Exports EmojingView's bitmap through imageChoosen into a mutable ARGB_8888 copy and resizes
     * it against 512. It saves the result to the temp directory and passes that URI string on
     * under the same key this activity reads. Pack extras are forwarded only when stickers_in_pack
     * is present, with -1 as its default.
     */
    private fun startBorder() {
        val intentBorder = Intent(Intent.ACTION_VIEW)
        intentBorder.setClass(this, WhiteBorderActivity::class.java)
        imageChoosen.setImageBitmap(emojingView.getBitmap())
        val drawable = imageChoosen.getDrawable()
        var b = (drawable as BitmapDrawable).bitmap
        b = Bitmap.createBitmap(b)
        b = b.copy(Bitmap.Config.ARGB_8888, true)
        b = BitmapResiser.getBitmapResizer()!!.createResisedBitmap(b, STANDARD_DIMENSION)
        // If both sides are still under 512 after the first resize, the resizer runs once more.
        if (b.width < STANDARD_DIMENSION && b.height < STANDARD_DIMENSION) {
            b = BitmapResiser.getBitmapResizer()!!.createResisedBitmap(b, STANDARD_DIMENSION)
        }
        intentBorder.putExtra(
            CHOOSEN_BITMAP_INTENT,
            StorageUtils.saveBitmapToTmpDir(b, "emoji", applicationContext).toString()
        )
        if (intent.hasExtra("fileName")) intentBorder.putExtra(
            "fileName",
            intent.getStringExtra("fileName")
        )
        if (intent.hasExtra("stickers_in_pack")) {
            intentBorder.putExtra("stickers_in_pack", intent.getIntExtra("stickers_in_pack", -1))
            intentBorder.putExtra("pack_name", intent.getStringExtra("pack_name"))
            if (intent.hasExtra("editFromPack")) intentBorder.putExtra(
                "editFromPack",
                intent.getStringExtra("editFromPack")
            )
        }
        startActivity(intentBorder)
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    override fun onBackPressed() {
        // Back closes the open panel first. Only when the panel is closed does the activity leave,
        // using a fade if the skipping extra was given.
        if (emojiLayout.translationY == tabLayout.height.toFloat()) hideEmojiLayout() else {
            super.onBackPressed()
            if (intent.hasExtra("skipping")) overridePendingTransition(
                R.anim.fade_in,
                R.anim.fade_out
            ) else overridePendingTransition(
                R.anim.left_in,
                R.anim.right_out
            )
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        hidebars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hidebars()
    }

    /**
     * Applied from onCreate, onPostResume and focus changes so the fullscreen flag is set again
     * each time; failures are logged.
     */
    private fun hidebars() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * After 650 ms, once layout has settled, the FAB grows back and the tab bar is tucked up if
     * the panel is closed. The flip and duplicate buttons are then placed around EmojingView's
     * screen position.
     */
    public override fun onResume() {
        super.onResume()
        GlobalScope.launch(Dispatchers.Main) {
            delay(650)
            emojiFab.animate().scaleX(1f).scaleY(1f)
            if (tabLayout.translationY == 0f && emojiLayout.translationY == ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat()) tabLayout.translationY = -tabLayout.height.toFloat()
            tabLayout.visibility = View.VISIBLE

            val emojingViewLocation = IntArray(2)
            emojingView.getLocationOnScreen(emojingViewLocation)
            offsetX = emojingViewLocation[0]
            offsetY = emojingViewLocation[1]

            // The flip button goes just right of EmojingView if there is room for 1.4 of its
            // width, otherwise inside the right edge; vertically, it goes above the view if there
            // is room, else level with its top. For example, with screen width 1080, offsetX 36,
            // view width 1008 and button width 150, the 36 pixels left over are not more than 210,
            // so x = 894.
            if (ScreenDimentionsReader.getReader(applicationContext)!!.width - offsetX - emojingView.width > flipEmojiFab.width * 1.4) flipEmojiFab.x = (offsetX + emojingView.width).toFloat() else flipEmojiFab.x = (offsetX + emojingView.width - flipEmojiFab.width).toFloat()
            if (offsetY - tabLayout.height > flipEmojiFab.height * 1.4) flipEmojiFab.y = (offsetY - tabLayout.height - flipEmojiFab.height).toFloat() else flipEmojiFab.y = (offsetY - tabLayout.height).toFloat()

            // position layout on image choosen not on full screen view
            if (offsetX > flipEmojiFab.width * 1.4) duplicateEmojiFab.x = (offsetX - duplicateEmojiFab.width).toFloat() else duplicateEmojiFab.x = offsetX.toFloat()
            // Uses the same room test as the flip button, but for the space above EmojingView,
            // measured below the tab bar.
            if (offsetY - tabLayout.height > duplicateEmojiFab.height * 1.4) duplicateEmojiFab.y = (offsetY - tabLayout.height - duplicateEmojiFab.height).toFloat() else duplicateEmojiFab.y = (offsetY - tabLayout.height).toFloat()

            // EmojingView gets its left edge and its top minus the tab bar and navigation bar
            // heights, the same y corrections touchingFabButton uses.
            emojingView.setOffsets(offsetX.toFloat(), (offsetY - tabLayout.height - ScreenDimentionsReader.getNavigationBarHeight(applicationContext)).toFloat())

            // The flip and duplicate buttons are grown back only when the panel is closed.
            if (emojiLayout.translationY == ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat()) {
                duplicateEmojiFab.animate().scaleX(1f).scaleY(1f)
                flipEmojiFab.animate().scaleX(1f).scaleY(1f)
            }
        }
    }

    companion object {
        /**
         * Intent extra key for a bitmap URI string, read in onCreate and written in startBorder.
         */
        const val CHOOSEN_BITMAP_INTENT = "choosenBitmap"
        /**
         * Prefix for the emoji asset URLs handed to the grid adapter.
         */
        private val baseFile = "file:///android_asset/emojisPacks/"
    }


}
