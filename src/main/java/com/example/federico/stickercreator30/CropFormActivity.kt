/*
 * Runs the cropping screen. It loads a bitmap from the "imagePath" extra, sizes a CropView to a
 * fraction of the screen width while keeping the image's aspect ratio, and adds it to the crop
 * layout. Three floating buttons set the view's currentMode and copy their icon and tint onto
 * currentOpFab, which opens and closes the FabMenuAnimation menu. The action bar and the skip
 * overlay store a target class in nextActivityClass and pass it to CropView.cropSelectionNew,
 * whose integer result leads to a transition, an error snackbar or a two-step "proceed anyway"
 * snackbar chain. Every snackbar shown here lifts the FAB layouts through animateFabs while it is
 * visible.
 */
package com.example.federico.stickercreator30

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.federico.stickercreator30.component_animations.FabMenuAnimation
import com.example.federico.stickercreator30.custom_views.CropView
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CropFormActivity : AppCompatActivity() {

    private var cropRelative: RelativeLayout? = null
    var myCroppingView: CropView? = null
    private var imageChoosen: Bitmap? = null
    /**
     * Starting size of 1000 px. onCreate replaces it through one of the three aspect branches, and
     * the pair then becomes the CropView's layout width and height.
     */
    private var scaledWidth = 1000
    private var scaledHeight = 1000
    /**
     * Size threshold in pixels. The small-image warning appears only when both the width and the
     * height fall below it.
     */
    private val STANDARD_DIMENSION = 512

    // skip View
    private var skipLayout: View? = null
    private lateinit var freeCutFab: FloatingActionButton
    private lateinit var circleCutFab: FloatingActionButton
    private lateinit var rectCutFab: FloatingActionButton
    private lateinit var currentOpFab: FloatingActionButton

    private lateinit var fabMenuAnimation: FabMenuAnimation
    /**
     * Set to EraseActivity at the end of onCreate, then reassigned by the action bar and the skip
     * overlay. launchNextActivity reads it with !!.
     */
    private var nextActivityClass: Class<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_form)
        hideBars()
        setTitle(resources.getText(R.string.surround_subject_title))


        // Load the Bitmap
        val imageUri = Uri.parse(intent.getStringExtra("imagePath"))
        // If loading fails, the stack trace is printed and finish() is requested.
        try {
            imageChoosen = StorageUtils.loadBitmap(this, imageUri)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }


        try {

            // canvas di modifica dell'immagine
            if (imageChoosen!!.width > imageChoosen!!.height) {
                scaledWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width * 7 / 8
                scaledHeight = (scaledWidth * imageChoosen!!.height) / imageChoosen!!.width
            } else if (imageChoosen!!.width < imageChoosen!!.height) {
                scaledWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width * 4 / 5
                scaledHeight = (scaledWidth * imageChoosen!!.height) / imageChoosen!!.width
            } else if (imageChoosen!!.width == imageChoosen!!.height) {
                scaledWidth = ScreenDimentionsReader.getReader(applicationContext)!!.width * 4 / 5
                scaledHeight = ScreenDimentionsReader.getReader(applicationContext)!!.width * 4 / 5
            }
            // Both checks must pass. A 500x600 image shows no warning, but a 500x400 image does.
            // While the snackbar is on screen its callbacks raise the FABs, and they lower them
            // again when it is dismissed.
            if (imageChoosen!!.width < STANDARD_DIMENSION) {
                if (imageChoosen!!.height < STANDARD_DIMENSION) {
                    val bigSnack = Snackbar.make(findViewById(R.id.cropImageLayout), resources.getText(R.string.bigger_image_please), Snackbar.LENGTH_SHORT)
                    bigSnack.show()
                    bigSnack.setCallback( object: Snackbar.Callback(){
                        override fun onDismissed(snackbar: Snackbar, event: Int) {
                            super.onDismissed(snackbar, event)
                            animateFabs(false)
                        }

                        override fun onShown(snackbar: Snackbar) {
                            super.onShown(snackbar)
                            animateFabs(true)
                        }
                    })
                }
            }
            //creazione vista per la modifica
            cropRelative = findViewById(R.id.cropImageLayout)
            // The activity's intent is passed on to CropView along with the decoded bitmap.
            myCroppingView = CropView(this, imageChoosen!!, this.intent)
            cropRelative!!.addView(myCroppingView)

            // Layout params exist only after addView, so the size is written afterwards by setting
            // fields on the params object the view holds.
            with(myCroppingView!!.layoutParams) {
                width = scaledWidth
                height = scaledHeight
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(applicationContext, " Error while loading Image! ", Toast.LENGTH_SHORT).show()
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
            finish()
        }

        freeCutFab = findViewById(R.id.freeCropFab)
        // Cut modes are plain integers: free is 0, circle is 1 and rectangle is 2. currentOpFab is
        // assigned further down, but its listeners can only fire after onCreate returns, so the
        // lateinit field is set by the time a click arrives.
        freeCutFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // free cut mode
                myCroppingView!!.currentMode = 0
                currentOpFab.setImageDrawable(freeCutFab.drawable)
                currentOpFab.backgroundTintList = freeCutFab.backgroundTintList
            }

        })
        circleCutFab = findViewById(R.id.circleCropFab)
        circleCutFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // circle cut mode
                myCroppingView!!.currentMode = 1
                currentOpFab.setImageDrawable(circleCutFab.drawable)
                currentOpFab.backgroundTintList = circleCutFab.backgroundTintList
            }

        })
        rectCutFab = findViewById(R.id.rectCropFab)
        rectCutFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // rectangle cut mode
                myCroppingView!!.currentMode = 2
                currentOpFab.setImageDrawable(rectCutFab.drawable)
                currentOpFab.backgroundTintList = rectCutFab.backgroundTintList
            }

        })
        currentOpFab = findViewById(R.id.currentCropFab)
        // Each tap flips the showingfabs flag held by FabMenuAnimation.
        currentOpFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fabMenuAnimation.showingfabs = !fabMenuAnimation.showingfabs
            }

        })

        //initialize fabs expanding animation
        var spaceFree = findViewById<Space>(R.id.spaceFree)
        val spaceCircle = findViewById<Space>(R.id.spaceCircle)
        // The constructor receives the free, rect, circle and current buttons, then spaceCircle,
        // spaceFree and this activity, in that order.
        fabMenuAnimation = FabMenuAnimation(freeCutFab, rectCutFab, circleCutFab, currentOpFab, spaceCircle, spaceFree,this)


        //Skip View
        skipLayout = findViewById(R.id.skipCropFormLayout)
        nextActivityClass = EraseActivity::class.java
    }

    /**
     * Moves both FAB layouts up by the current button's height while a snackbar is shown, and back
     * to zero otherwise. translationY is an absolute value, so repeated calls with true do not
     * stack. A 168 px button gives -168 px.
     */
    fun animateFabs(showingFabs:Boolean){
        val heightToMove: Float = if(showingFabs)
                currentOpFab.height.toFloat()
            else
                0f
        findViewById<View>(R.id.fabsLayoutCrop).animate().translationY(-heightToMove)
        findViewById<View>(R.id.cropMenuFabsLayout).animate().translationY(-heightToMove)
    }

    /**
     * On every resume the crop menu layout is made fully opaque again. After a 500 ms delay on the
     * main dispatcher the menu is marked as showing, so it opens each time the screen returns.
     */
    override fun onPostResume() {
        super.onPostResume()

        findViewById<View>(R.id.cropMenuFabsLayout).alpha = 1f

        GlobalScope.launch(Dispatchers.Main) {

            delay(500)
            fabMenuAnimation.showingfabs = true
        }

    }


    /**
     * Requests fullscreen through the window flag. Any exception is swallowed, so this call never
     * stops onCreate.
     */
    fun hideBars() {
        try {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } catch (e: Exception) {
        }
    }

    /**
     * While the skip overlay is visible, Back only hides it and makes it non-clickable. Otherwise
     * the activity closes with the left_in/right_out slide.
     */
    override fun onBackPressed() {
        if (skipLayout!!.visibility == View.GONE) {
            super.onBackPressed()
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
            finish()
        } else {
            skipLayout!!.visibility = View.GONE
            skipLayout!!.isClickable = false
        }
    }

    /**
     * The skip_menu items are handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.skip_menu, menu)


        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The forward item always targets EraseActivity. The other skip item opens the overlay instead
     * of launching anything. The method returns true for every item, including ones it does not
     * recognise.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionBarSkipForwardButton -> {
                nextActivityClass = EraseActivity::class.java
                launchNextActivity()
            }
            R.id.actionBarSkipButton -> showSkipLayout()
        }

        return true
    }

    /**
     * Only reacts to the code that CropView returns for the chosen class: -5 shows a generic
     * error, -1 and any code other than 0 start a snackbar chain, and 0 goes straight to the
     * transition.
     */
    private fun launchNextActivity() {

        when (myCroppingView!!.cropSelectionNew(nextActivityClass!!)) {
            -5 ->
                showUnexpectedErrorMessage()
            -1 -> {
                val areaSnack = Snackbar.make(findViewById(R.id.cropImageLayout), resources.getText(R.string.surround_please_message), Snackbar.LENGTH_SHORT)
                // "Proceed anyway" opens a second snackbar. Only its OK action calls
                // proceedFullArea and then the transition, so the user has to confirm twice.
                areaSnack.setAction(getString(R.string.procede_anyway), object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        val smallerAreaSnack = Snackbar.make(findViewById(R.id.cropImageLayout), getString(R.string.bad_quality_stickers), Snackbar.LENGTH_SHORT)
                        smallerAreaSnack.setAction("OK", object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                myCroppingView!!.proceedFullArea()
                                launchEraseTransition()
                            }

                        })
                        smallerAreaSnack.show()
                        smallerAreaSnack.addCallback(object: Snackbar.Callback(){
                            override fun onDismissed(snackbar: Snackbar, event: Int) {
                                super.onDismissed(snackbar, event)
                                animateFabs(false)
                            }

                            override fun onShown(snackbar: Snackbar) {
                                super.onShown(snackbar)
                                animateFabs(true)
                            }
                        })
                    }

                })
                areaSnack.show()
                areaSnack.addCallback(object: Snackbar.Callback(){
                    override fun onDismissed(snackbar: Snackbar, event: Int) {
                        super.onDismissed(snackbar, event)
                        animateFabs(false)
                    }

                    override fun onShown(snackbar: Snackbar) {
                        super.onShown(snackbar)
                        animateFabs(true)
                    }
                })
            }
            // A result of 0 only applies the forward slide animation here.
            0 -> {
                launchEraseTransition()
            }
            else -> {
                val areaSnack = Snackbar.make(findViewById(R.id.cropImageLayout), resources.getText(R.string.big_crop_please), Snackbar.LENGTH_SHORT)
                areaSnack.setAction(getString(R.string.procede_anyway), object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val smallerAreaSnack = Snackbar.make(findViewById(R.id.cropImageLayout), getString(R.string.bad_quality_stickers), Snackbar.LENGTH_SHORT)
                        smallerAreaSnack.setAction("OK", object : View.OnClickListener {
                            override fun onClick(v: View?) {

                                myCroppingView!!.proceedAreaTooSmall()
                                launchEraseTransition()
                            }

                        })
                        smallerAreaSnack.show()
                        smallerAreaSnack.addCallback(object: Snackbar.Callback(){
                            override fun onDismissed(snackbar: Snackbar, event: Int) {
                                super.onDismissed(snackbar, event)
                                animateFabs(false)
                            }

                            override fun onShown(snackbar: Snackbar) {
                                super.onShown(snackbar)
                                animateFabs(true)
                            }
                        })
                    }

                })
                areaSnack.show()
                areaSnack.addCallback(object: Snackbar.Callback(){
                    override fun onDismissed(snackbar: Snackbar, event: Int) {
                        super.onDismissed(snackbar, event)
                        animateFabs(false)
                    }

                    override fun onShown(snackbar: Snackbar) {
                        super.onShown(snackbar)
                        animateFabs(true)
                    }
                })
            }
        }
    }

    /**
     * Shown when the result is -5. Like the other snackbars, it lifts the FABs while it is
     * visible.
     */
    private fun showUnexpectedErrorMessage() {
        val areaSnack = Snackbar.make(findViewById(R.id.cropImageLayout), resources.getText(R.string.generic_crop_error), Snackbar.LENGTH_SHORT)
        areaSnack.show()
        areaSnack.addCallback(object: Snackbar.Callback(){
            override fun onDismissed(snackbar: Snackbar, event: Int) {
                super.onDismissed(snackbar, event)
                animateFabs(false)
            }

            override fun onShown(snackbar: Snackbar) {
                super.onShown(snackbar)
                animateFabs(true)
            }
        })
    }

    /**
     * Makes the overlay visible and registers its listeners again on every call, replacing the
     * earlier ones. setOnClickListener also makes the overlay clickable, which is why every hide
     * path sets isClickable back to false. A tap on the overlay's background hides it without
     * launching anything.
     */
    private fun showSkipLayout() {
        skipLayout!!.visibility = View.VISIBLE
        skipLayout!!.setOnClickListener {
            skipLayout!!.visibility = View.GONE
            skipLayout!!.isClickable = false
        }

        // Each target sets nextActivityClass and hides the overlay before calling
        // launchNextActivity, so the crop is checked against the chosen class.
        findViewById<View>(R.id.nextErasemageViewFormCrop).setOnClickListener {
            nextActivityClass = EraseActivity::class.java
            skipLayout!!.visibility = View.GONE
            skipLayout!!.isClickable = false
            launchNextActivity()
        }

        findViewById<View>(R.id.nextRotationmageViewFormCrop).setOnClickListener {
            nextActivityClass = RotationActivity::class.java
            skipLayout!!.visibility = View.GONE
            skipLayout!!.isClickable = false
            launchNextActivity()
        }

        findViewById<View>(R.id.nextEmojimageViewFormCrop).setOnClickListener {
            nextActivityClass = EmojiActivity::class.java
            skipLayout!!.visibility = View.GONE
            skipLayout!!.isClickable = false
            launchNextActivity()
        }

        findViewById<View>(R.id.nextBordermageViewFormCrop).setOnClickListener {
            nextActivityClass = WhiteBorderActivity::class.java
            skipLayout!!.visibility = View.GONE
            skipLayout!!.isClickable = false
            launchNextActivity()
        }

    }

    /**
     * Applies the right_in/left_out slide, the reverse of the Back animation. It is used for every
     * target class, not only EraseActivity.
     */
    fun launchEraseTransition() {
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

}
