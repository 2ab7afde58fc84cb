/*
 * Main screen of the sticker app. It shows the user's own stickers and their sticker packs in two
 * grids, switched by the bottom navigation bar, and drives creating, editing, exporting, sharing,
 * renaming and deleting both. The sticker menu, the pack menu and the add-to-pack panel are parked
 * off-screen by setting translationY to ScreenDimentionsReader's heigth, so a panel counts as open
 * whenever its translation differs from that value; the touch overlays and onBackPressed close the
 * panels in a fixed order. Shared selection state lives in mainActivityConfig: the current sticker
 * path, the current pack path and position, changingEmojiIndex (-1 while adding a new sticker) and
 * several one-shot flags. New images come back through onActivityResult, pass through
 * showChooseCropDialog and loadNextActivityFromChooseDialog to an editor screen, and a sticker
 * made for a pack comes back as a "webp_path" extra read in onCreate and acted on in onPostResume.
 */
package com.example.federico.stickercreator30

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.andexert.library.RippleView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.example.federico.stickercreator30.adapters.GridAdapterPreviewStickers
import com.example.federico.stickercreator30.adapters.ImageItem
import com.example.federico.stickercreator30.adapters.NestedPackAdapter
import com.example.federico.stickercreator30.adapters.NestedStickersAdapter
import com.example.federico.stickercreator30.adapters.PackItemWhatsApp
import com.example.federico.stickercreator30.adapters.StickersMainScreenAdapter
import com.example.federico.stickercreator30.adapters.WhatsappPackAdapter
import com.example.federico.stickercreator30.guide_slides.SharePackGuide
import com.example.federico.stickercreator30.guide_slides.WhatsAppPackGuideActivity
import com.example.federico.stickercreator30.utility.DataGetter
import com.example.federico.stickercreator30.utility.DialogsUtility
import com.example.federico.stickercreator30.utility.FirebaseAnalyticsLogger
import com.example.federico.stickercreator30.utility.GifUtility
import com.example.federico.stickercreator30.utility.LogItem
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.utility.video_trimmer.library.utils.TrimVideo
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.PackSharer
import com.example.federico.stickercreator30.whatsapp_stuff.StickerContentProvider
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.obsez.android.lib.filechooser.ChooserDialog
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Several members are internal rather than private, so the listener classes built with this
 * activity in onCreate (DeleteStickerListener, RippleCompleteListener, PackDeleteCompleteListener,
 * DoneStickerAddClickListener) can reach them.
 */
class MainActivity : AppCompatActivity() {

    // Views
    private lateinit var overlayPackLayout: View
    /**
     * Its alpha doubles as a flag: the bottom navigation swaps the welcome texts only while it is
     * exactly 1, and onPostResume and exportSticker reset it to 1. Snackbars are also attached to
     * it.
     */
    internal lateinit var welcomeLayout: LinearLayout
    /**
     * Grid of the user's standalone stickers, laid out in 3 columns. Its StickersMainScreenAdapter
     * is replaced rather than updated whenever the sticker count read from DataGetter differs from
     * the adapter's count.
     */
    internal lateinit var gridView: RecyclerView
    /**
     * Child view at the tapped position, set in showStickersMenu; getChildAt gives null when that
     * position is not currently laid out.
     */
    internal var convertView: View? = null
    /**
     * Floating button that starts sticker or pack creation; the snackbar helpers slide it up while
     * a snackbar is on screen and back to 0 when it is dismissed.
     */
    internal lateinit var chooseImage: FloatingActionButton
    /**
     * Overlay offering smart cut versus form crop; it is kept clickable only while visible, so a
     * hidden overlay never swallows touches.
     */
    private lateinit var cutChosenView: View
    internal lateinit var bottomAppBar: BottomNavigationView
    /**
     * Backdrop behind the sticker and pack menus; it is tinted black_overlay while a menu is open,
     * and a touch on it closes the menu.
     */
    private lateinit var fabRelative: View
    private lateinit var stickersMenuLayout: View
    private lateinit var galleryStickersLayout: View
    private lateinit var stickerPackMenuLayout: View
    private lateinit var addStickerToPackLayout: View
    /**
     * Lists the user's other packs of the same animated or static kind inside the gallery panel
     * opened by pickStickerToAdd.
     */
    private var nestedPacksListView: ListView? = null
    /**
     * Grid cell of the selected pack, set when the pack menu opens; it can be null when that cell
     * is not laid out.
     */
    internal var convertViewPack: View? = null
    /**
     * Grid of sticker packs backed by WhatsappPackAdapter; whatsAppAdapterData reads its list, and
     * positionPack indexes into it.
     */
    internal lateinit var whatsAppGridView: GridView

    // Renaming file stuff
    private lateinit var currentRenamePath: String

    /**
     * While this snackbar is shown, a sticker deletion is still pending; showStickersMenu commits
     * it by dismissing the snackbar and calling deleteSticker before another sticker is selected.
     */
    internal var snackbar: Snackbar? = null
    /**
     * Same pending-delete role for packs; both pack-menu openers commit the deletion with
     * deleteStickerPack before the current pack path is replaced.
     */
    internal var snackbarPack: Snackbar? = null

    /**
     * Built at the end of onCreate; hideSoftKeyboard and hideAddToStickerPackLayout dereference it
     * with !!, so neither may run before onCreate has finished.
     */
    private var emojiPopup: EmojiPopup? = null

    /**
     * onActivityResult checks these codes together with the literal codes 0, 1, 33 and 51 and
     * TrimVideo.VIDEO_TRIMMER_REQ_CODE in separate if blocks, so all of them must stay distinct or
     * one result would run several branches.
     */
    internal val PICK_GIF_FOR_ANIMATED_STICKER = 234
    internal val PICK_VIDEO_FOR_ANIMATED_STICKER = 235
    internal val WEB_SEARCH = 236
    internal val WEB_SEARCH_STATIC = 237
    internal val CLOUD_SEARCH_STATIC = 238

    /**
     * Holds the state shared with the adapters and listener classes: selected paths and positions,
     * flags, the publisher name and the DataGetter. Everything in onCreate that needs dataGetter
     * runs after this field is assigned.
     */
    internal lateinit var mainActivityConfig: MainActivityConfig

    /**
     * Four-column grid of the stickers in the current pack. Its adapter is a
     * GridAdapterPreviewStickers installed by loadStickerPackPreview, and several methods cast it
     * to that type, so they expect a pack preview to have loaded first. Its itemCount is sent to
     * the editor as "stickers_in_pack".
     */
    internal lateinit var previewStickersGridView: RecyclerView

    private lateinit var firebaseLogger: FirebaseAnalyticsLogger

    companion object {

        /**
         * Checks if the Telegram app is installed.
         * @param context context of activity.
         * @return true if installed.
         */
        private fun isAppAvailable(context: Context): Boolean {
            // getPackageInfo throws NameNotFoundException when the package is not installed, and
            // that exception is turned into false.
            val packageManager = context.packageManager
            return try {
                packageManager.getPackageInfo("org.telegram.messenger", PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        welcomeLayout = findViewById(R.id.linearWelcomeMessage)
        stickersMenuLayout = findViewById(R.id.stickersOptionCardView)
        stickerPackMenuLayout = findViewById(R.id.stickerPackOptionCardView)
        addStickerToPackLayout = findViewById(R.id.addStickerToPackLayout)
        chooseImage = findViewById(R.id.fabNewSticker)
        gridView = findViewById(R.id.gridView)
        // Three columns for the standalone stickers, against four in the pack preview grids.
        gridView.layoutManager = GridLayoutManager(this, 3)
        whatsAppGridView = findViewById(R.id.whatsAppgridView)
        // DataGetter receives the welcome layout and both grids and supplies the data and
        // whatsAppPacks lists the two adapters are built from, so the config must exist before the
        // adapters are created.
        mainActivityConfig = MainActivityConfig(this, dataGetter = DataGetter(this, welcomeLayout, gridView, whatsAppGridView))
        gridView.adapter = StickersMainScreenAdapter(this, R.layout.grid_item, mainActivityConfig.dataGetter!!.data)
        whatsAppGridView.setAdapter(WhatsappPackAdapter(this, R.layout.whatsapp_pack_item, mainActivityConfig.dataGetter!!.whatsAppPacks))
        previewStickersGridView = findViewById(R.id.stickersGridView)
        previewStickersGridView.layoutManager = GridLayoutManager(this, 4)
        galleryStickersLayout = findViewById(R.id.stickerGalleryCardView)
        nestedPacksListView = findViewById(R.id.nestedPacksListView)

        // The title is set directly from a literal string rather than from a resource.
        title = "Stickers Creator"
        // Obtain the FirebaseAnalytics instance
        firebaseLogger = FirebaseAnalyticsLogger(Firebase.analytics)
        bottomAppBar = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Every branch returns true, so any selection is accepted. Switching tabs only toggles
        // which grid is visible, and it retitles the welcome message only while that message is
        // fully shown.
        bottomAppBar.setOnNavigationItemSelectedListener {


            return@setOnNavigationItemSelectedListener when (it.itemId) {

                R.id.bottom_navigation_stickers -> {
                    if (welcomeLayout.alpha == 1f) {
                        findViewById<TextView>(R.id.textViewRow1).setText(R.string.welcome1_label)
                        findViewById<TextView>(R.id.textViewRow2).setText(R.string.welcome2_label)
                    }
                    gridView.visibility = View.VISIBLE
                    whatsAppGridView.visibility = View.GONE
                    true
                }
                R.id.bottom_navigation_packs -> {
                    if (welcomeLayout.alpha == 1f) {
                        findViewById<TextView>(R.id.textViewRow1).setText(R.string.welcome_pack_label)
                        findViewById<TextView>(R.id.textViewRow2).setText(R.string.welcome_label_pack_tap_to_create_new)
                    }
                    gridView.visibility = View.GONE
                    whatsAppGridView.visibility = View.VISIBLE
                    true

                }
                else -> true
            }
        }
        // Storage permissions are requested one at a time, write first (request code 1), then read
        // (request code 0). Work starts only when both are already granted, so a user may need to
        // tap again after granting. The stickers tab then opens the new-sticker source dialog, and
        // the packs tab opens the new-pack dialog.
        chooseImage.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        var myStickerPackShown = false
                        if (bottomAppBar.selectedItemId == R.id.bottom_navigation_stickers) {
                            myStickerPackShown = true
                        }

                        if (myStickerPackShown) {
                            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED
                            ) {
                                ActivityCompat.requestPermissions(mainActivityConfig.activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        1)
                            } else
                                if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED
                                ) {
                                    ActivityCompat.requestPermissions(mainActivityConfig.activity!!, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                            0)
                                } else {
                                    // The app folders are created before the picker or the pack
                                    // dialog, so both can write into them.
                                    StorageUtils.createAppFolders(applicationContext)
                                    pickImage()
                                }

                        } else {
                            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED
                            ) {
                                ActivityCompat.requestPermissions(mainActivityConfig.activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        1)
                            } else
                                if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED
                                ) {
                                    ActivityCompat.requestPermissions(mainActivityConfig.activity!!, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                            0)
                                } else {
                                    StorageUtils.createAppFolders(applicationContext)
                                    // myStickerPackShown is false on this branch, so createNewPack
                                    // builds a fresh pack instead of renaming the current one.
                                    createNewPack(myStickerPackShown)
                                }
                        }
                    }

                }
        )
        // Ripple listeners fire only once the ripple animation has completed. Edit, export and
        // share act on mainActivityConfig.currentStickerPath, which showStickersMenu sets.
        findViewById<RippleView>(R.id.rippleLinearEdit).setOnRippleCompleteListener {

            editSticker(false)
        }
        findViewById<RippleView>(R.id.rippleLinearExport).setOnRippleCompleteListener {
            exportSticker()
        }
        findViewById<RippleView>(R.id.rippleLinearShare).setOnRippleCompleteListener {
            shareSticker()
        }
        findViewById<RippleView>(R.id.rippleLinearDelete).setOnRippleCompleteListener(DeleteStickerListener(this))
        findViewById<RippleView>(R.id.ripplePackLinearCreateSticker).setOnRippleCompleteListener(RippleCompleteListener(this))
        // Opens the gallery panel for filling the selected pack; the 30-sticker limit is checked
        // there.
        findViewById<RippleView>(R.id.ripplePackLinearEdit).setOnRippleCompleteListener {
            pickStickerToAdd()
        }
        findViewById<RippleView>(R.id.ripplePackLinearShare).setOnRippleCompleteListener {

            // childCount counts laid-out child views, not adapter items, so sharing is offered
            // only once the preview grid has drawn at least one sticker.
            if (previewStickersGridView.childCount > 0) {
                sharePack()
            }
        }
        findViewById<RippleView>(R.id.ripplePackLinearDelete).setOnRippleCompleteListener(PackDeleteCompleteListener(this))

        fabRelative = findViewById(R.id.listsOverlayLayout)
        // A menu is open while it is not translated off the bottom of the screen
        fabRelative.setOnTouchListener {
            v, event ->
            if (stickersMenuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    hideStickersMenu()
                    return@setOnTouchListener (true)
                }
            }
            if (stickerPackMenuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    hideStickerPackMenu()
                    return@setOnTouchListener (true)
                }
            }

            return@setOnTouchListener (false)
        }

        overlayPackLayout = findViewById(R.id.overlayMainLayout)
        // The add-to-pack panel, which counts as open at alpha 1, closes first and only on
        // ACTION_DOWN; the gallery panel closes on any touch event while it is visible.
        overlayPackLayout.setOnTouchListener { v, event ->

            if (addStickerToPackLayout.alpha == 1f) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    hideAddToStickerPackLayout()
                    return@setOnTouchListener true
                }
            }
            if (galleryStickersLayout.visibility == View.VISIBLE) {
                hideGalleryStickersLayout()
                return@setOnTouchListener (true)
            }
            return@setOnTouchListener false
        }




        // The menus are parked at the screen height and then made visible; from here on they stay
        // VISIBLE and are opened and closed by translation alone. The add-to-pack panel is parked
        // too, and its alpha decides whether it can be seen.
        stickersMenuLayout.translationY = ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat()
        stickersMenuLayout.visibility = View.VISIBLE
        stickerPackMenuLayout.translationY = ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat()
        stickerPackMenuLayout.visibility = View.VISIBLE
        addStickerToPackLayout.translationY = ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat()

        // The rate dialog needs "dontshowagain" to be set and "dialogShowed" to be absent. Because
        // the flag is set below, after this check, the dialog can first appear on a later
        // onCreate. For example, on a start with 4 stickers the flag is written; the next start
        // shows the dialog.
        val prefs = applicationContext.getSharedPreferences("whatsapp_pref", Context.MODE_PRIVATE)
        if (prefs.contains("dontshowagain")) {
            if (!prefs.contains("dialogShowed")) {
                val editor = prefs.edit()
                DialogsUtility.showRateDialog(editor, this, this)
            }
        }
        if (!prefs.contains("dontshowagain")) {
            // More than 3 stickers means at least 4 before the flag is stored.
            if ((gridView.adapter as StickersMainScreenAdapter).data.size > 3) {
                val editor = prefs.edit()
                editor?.putBoolean("dontshowagain", true)
                editor?.commit()
            }
        }
        // A "webp_path" extra marks a start that follows sticker creation for a pack. onPostResume
        // consumes the flags set here, and "editFromPack" being present distinguishes editing an
        // existing pack sticker from adding a new one.
        if (intent.hasExtra("webp_path")) {
            mainActivityConfig.stickerCreatedFromPack = true
            mainActivityConfig.currentStickerPathPack = intent.getStringExtra("pack_name")!!
            mainActivityConfig.editedSticker = intent.hasExtra("editFromPack")
        }
        // Hides the keyboard before the panel is reset, while the emoji popup state is still
        // current.
        findViewById<View>(R.id.cancelStickerAddTextView).setOnClickListener {
            hideSoftKeyboard()
            hideAddToStickerPackLayout()

        }
        findViewById<View>(R.id.doneStickerAddTextView).setOnClickListener(DoneStickerAddClickListener(this))
        cutChosenView = (findViewById<View>(R.id.chooseCropLayout))
        // A tap anywhere on the crop-choice overlay dismisses it; the two option views inside get
        // their own listeners in showChooseCropDialog.
        cutChosenView.setOnClickListener {
            cutChosenView.isClickable = false
            cutChosenView.visibility = View.GONE
        }
        cutChosenView.isClickable = false
        findViewById<View>(R.id.stickersGalleryOpenGalleryTextView).setOnClickListener {


            // A pack holds at most 30 stickers, counted as .webp files in the current pack folder.
            // Below that, a system image picker opens with request code 51, and its result goes
            // straight to the add-to-pack panel.
            if (PacksUtils.findFileWithExtensions(mainActivityConfig.currentStickerPathPack!!, "webp") < 30) {
                val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
                chooseFile.type = "image/*"
                startActivityForResult(chooseFile, 51)

                overridePendingTransition(
                        R.anim.new_sticker_in,
                        R.anim.none_animation
                )
            } else {
                hideGalleryStickersLayout()
                showInfoSnackBar(R.string.pack_max_size_please_remove, Snackbar.LENGTH_SHORT)
            }
        }
        // Closing the gallery also clears the overlay tint and click capture that pickStickerToAdd
        // set.
        findViewById<View>(R.id.closeGalleryStickersImageView).setOnClickListener {
            galleryStickersLayout.visibility = View.GONE
            overlayPackLayout.isClickable = false
            overlayPackLayout.setBackgroundColor(Color.TRANSPARENT)
        }
        // When the soft keyboard opens while the add-to-pack panel is on screen, the emoji popup
        // is toggled. Dismissing the popup hides the keyboard attached to the emoji edit text.
        emojiPopup = EmojiPopup.Builder.fromRootView(findViewById(R.id.previewStickerToAddLayout)).setOnSoftKeyboardOpenListener { keyBoardHeight ->
            if (addStickerToPackLayout.translationY != ScreenDimentionsReader.getReader(this@MainActivity.applicationContext)!!.heigth) {
                emojiPopup!!.toggle()
            }


        }.setOnEmojiPopupDismissListener {
            val inputManager = (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            val view = findViewById<View>(R.id.emojicon_edit_text)
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }.build(findViewById<EditText>(R.id.emojicon_edit_text))

    }

    /**
     * Back closes the topmost panel in this order: add-to-pack panel, gallery, sticker menu, crop
     * chooser, pack menu. Only when none is open does the activity finish, with the exit
     * transition disabled.
     */
    override fun onBackPressed() {
        if (addStickerToPackLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth)
            hideAddToStickerPackLayout()
         else if (galleryStickersLayout.visibility == View.VISIBLE)
            hideGalleryStickersLayout()
         else if (stickersMenuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth)
            hideStickersMenu()
         else if (cutChosenView.visibility == View.VISIBLE) {
            cutChosenView.visibility = View.GONE
            cutChosenView.isClickable = false
        } else if (stickerPackMenuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth)
            hideStickerPackMenu()
         else {
            super.onBackPressed()
            overridePendingTransition(0, 0)
            finish()
        }
    }

    /**
     * The request codes match the FAB handler: 0 follows a read request and continues straight
     * into pickImage once granted, while 1 follows a write request and only logs, so the user taps
     * again to continue. A denial or an empty result, as when the request is interrupted, shows
     * the storage snackbar.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            0 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage()
            } else {
                alertSnackBar(getText(R.string.need_permission_storage))
            }
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("permission", "granted")
            } else {
                alertSnackBar(getText(R.string.need_permission_storage))
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    //MENUS SECTION
    /////////////////////////////////////////////////////////////////////////////////

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the main_gallery menu, which holds the bot and settings entries handled below.
        menuInflater.inflate(R.menu.main_gallery, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The bot entry opens the Telegram stickers link only when the Telegram app is installed, and
     * shows a snackbar otherwise. Every item, handled or not, returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        //noinspection SimplifiableIfStatement
        if (id == R.id.actionGalleryOpenBot)
            if (isAppAvailable(applicationContext)) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/Stickers")))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else
                alertSnackBar(resources.getText(R.string.no_telegram_app))
        else if (id == R.id.actionSettings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        return true
    }

    /////////////////////////////////////////////////////////////////////////////////
    //ACTIVITY LIFE CYCLE SECTION
    /////////////////////////////////////////////////////////////////////////////////
    override fun onPause() {
        super.onPause()
        // Clearing firstStart makes later onPostResume calls compare the adapters with freshly
        // read data.
        mainActivityConfig.firstStart = false
    }

    /**
     * Runs after every resume. It fixes the publisher name, initialises Fresco, resets the menus
     * and grids, finishes any pending pack sticker and starts the whitelist check for the current
     * pack.
     */
    override fun onPostResume() {
        super.onPostResume()
        var mPrefs = applicationContext.getSharedPreferences("whatsapp_pref", Context.MODE_PRIVATE)
        var prefsEditor: SharedPreferences.Editor
        // A stored name of "me", or no stored name, becomes "me_" plus the current time in whole
        // seconds, and that is saved; for example 12345678 ms gives "me_12345". Later resumes read
        // the saved value and keep it.
        mainActivityConfig.publisherName = mPrefs.getString("author", "me")
        if (mainActivityConfig.publisherName == "me") {
            mainActivityConfig.publisherName = "me_" + Date().time / 1000
            prefsEditor = mPrefs.edit()
            prefsEditor.putString("author", mainActivityConfig.publisherName).commit()
        }

        // Fresco must be ready before any SimpleDraweeView controller is built in
        // showAddStickerToPackLayout.
        if (!Fresco.hasBeenInitialized())
            Fresco.initialize(this)

        if (stickersMenuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth)
            hideStickersMenuNoAnimation()

        welcomeLayout.alpha = 1f
        val dataGetted = mainActivityConfig.dataGetter!!.data
        val whatsAppPacks = mainActivityConfig.dataGetter!!.whatsAppPacks
        // After the first start, the sticker adapter is rebuilt and the pack list reloaded only
        // when either count has changed; a change that keeps both counts equal leaves the grids as
        // they are.
        if (!mainActivityConfig.firstStart) {
            if (dataGetted.size != (gridView.adapter as StickersMainScreenAdapter).data.size
                || (whatsAppGridView.adapter as WhatsappPackAdapter).data.size != whatsAppPacks.size) {
                gridView.adapter = StickersMainScreenAdapter(this, R.layout.grid_item, dataGetted)
                (whatsAppGridView.adapter as WhatsappPackAdapter).addAll(whatsAppPacks)
            }
        }

        // Finishes a sticker created from a pack: switches to the packs tab, reopens that pack's
        // menu without animation, then either shows the new sticker in the add-to-pack panel or,
        // for an edit, refreshes caches and the pack version. Clearing the flags first keeps a
        // later resume from repeating this.
        if (mainActivityConfig.stickerCreatedFromPack) {
            mainActivityConfig.stickerCreatedFromPack = false
            bottomAppBar.selectedItemId = R.id.bottom_navigation_packs
            val packname = intent.getStringExtra("pack_name")!!
            var index = 0
            // index stays 0 when no title matches; when several match, the last match decides, and
            // indexOf gives that title's first position.
            for (pack in whatsAppPacks) {
                if (pack.title == packname)
                    index = whatsAppPacks.indexOf(pack)
            }
            (whatsAppGridView.adapter as WhatsappPackAdapter).addAll(whatsAppPacks)
            showStickerPackMenuNoAnimation(
                packname,
                whatsAppPacks,
                index,
                whatsAppGridView.getChildAt(index)
            )
            if (!mainActivityConfig.editedSticker)
                showAddStickerToPackLayout(Uri.fromFile(File(intent.getStringExtra("webp_path")!!)))
            else {
                // The edited file keeps its path, so it is evicted from Fresco's caches to stop
                // the old image from showing. The pack version is bumped by folder name, and a
                // failure there is only logged.
                val imagePipeline = Fresco.getImagePipeline()
                imagePipeline.evictFromCache(Uri.fromFile(File(intent.getStringExtra("webp_path")!!)))
                imagePipeline.clearCaches()
                try {
                    JsonFileManager(applicationContext).increasePackVersion(File(packname).name)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            mainActivityConfig.editedSticker = false
        }
        // The pack id is looked up by the folder name and handed to the whitelist task; an empty
        // or null current pack skips the check.
        if (mainActivityConfig.currentStickerPathPack != null && mainActivityConfig.currentStickerPathPack != "") {
            val task = PacksUtils.WhiteListCheckAsyncTask(this)
            try {
                // the pack id is looked up by the last segment of the pack path
                task.execute(
                    JsonFileManager(applicationContext).getPackId(
                        mainActivityConfig.currentStickerPathPack!!
                            .substring(mainActivityConfig.currentStickerPathPack!!.lastIndexOf("/") + 1)
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both branches differ only in the flag, so the result matches passing whiteListed straight to
     * changePackUi for the icon, text and background views.
     */
    fun updateStickerPackAddUI(whiteListed: Boolean) {
        if (whiteListed)
            PacksUtils.changePackUi(
                true, findViewById(R.id.addToWhatsapp_Icon),
                findViewById(R.id.addToWhatsapp_textView),
                findViewById(R.id.addToWhatsapp_backgroundView)
            )
        else
            PacksUtils.changePackUi(
                false, findViewById(R.id.addToWhatsapp_Icon),
                findViewById(R.id.addToWhatsapp_textView),
                findViewById(R.id.addToWhatsapp_backgroundView)
            )
    }


    /**
     * Returns the adapter's own list, not a copy; callers that must not change it copy it first,
     * as pickStickerToAdd does.
     */
    internal fun whatsAppAdapterData(): ArrayList<PackItemWhatsApp> {
        return (whatsAppGridView.adapter as WhatsappPackAdapter).data
    }

    /**
     * The snackbar sits above the bottom bar, and the FAB is lifted by 88% of its height while it
     * shows; a 56 px button moves up about 49.3 px and returns to 0 on dismissal.
     */
    internal fun showInfoSnackBar(messageID: Int, visibleLength: Int) {
        val snackbar = Snackbar.make(welcomeLayout, getText(messageID), visibleLength)
            .setAnchorView(bottomAppBar)
            .setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE)
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    chooseImage.animate()
                        .translationY(0f)
                        .setDuration(200)
                }
            })
        snackbar.show()
        chooseImage.animate()
            .translationY(-0.88f * chooseImage.height)
            .setDuration(200)
    }

    /**
     * With renamingPack true, a new folder is created under the new name, the current pack's
     * stickers are moved into it and the pack menu closes. With false, only the empty pack is
     * created. A name that is invalid, already taken or not creatable shows the same snackbar.
     */
    private fun createNewPack(renamingPack: Boolean) {
        val input = EditText(this)
        val animatedSwitch = SwitchMaterial(this)

        val builder: AlertDialog.Builder =
            DialogsUtility.buildCreatePackDialog(
                this,
                renamingPack,
                { hideSoftKeyboard() },
                input,
                animatedSwitch
            )
        builder.setPositiveButton(
            getString(R.string.ok_sticker_rename)
        ) { _, _ ->
            // Here you get inputText
            if (newPackageNameIsValid(input)) {
                // The folder path is the packs storage string with the typed name appended
                // directly.
                val f = File(StorageUtils.getPacksStorage(applicationContext) + input.text)
                if (!f.exists()) {
                    if (f.mkdirs()) {
                        PacksUtils.createStickerPack(
                            f,
                            mainActivityConfig.identifierStickerPackDirectory,
                            if (animatedSwitch.isChecked) mainActivityConfig.animatedPackString else "identifing pack directory"
                        )
                        // A move failure is reported, but the new folder already exists at this
                        // point, so the pack list is still refreshed below.
                        if (renamingPack) try {
                            PacksUtils.moveStickersToNewDirectory(
                                f.absolutePath,
                                mainActivityConfig.currentStickerPathPack!!,
                                applicationContext
                            )
                            hideStickerPackMenuNoAnimation()
                        } catch (ex: IOException) {
                            showInfoSnackBar(R.string.notvalid_sticker_rename, Snackbar.LENGTH_SHORT)
                            ex.printStackTrace()
                        }
                        // refreshPackAdapter reloads the grid after its fade and may open the
                        // WhatsApp guide the first time.
                        refreshPackAdapter()
                    } else {
                        showInfoSnackBar(R.string.notvalid_sticker_rename, Snackbar.LENGTH_SHORT)
                    }
                } else {
                    showInfoSnackBar(R.string.notvalid_sticker_rename, Snackbar.LENGTH_SHORT)
                }
            } else {
                showInfoSnackBar(R.string.notvalid_sticker_rename, Snackbar.LENGTH_SHORT)
            }
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
            dialog.cancel()
        }
        // The dialog is not cancelable, so only its two buttons close it, and both hide the
        // keyboard first.
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.show()
    }
    /**
     * Accepts any non-empty name without '/', '.' or ','; for example "my pack" passes and "a.b"
     * is rejected. Spaces and other characters are allowed.
     */
    private fun newPackageNameIsValid(input: EditText): Boolean {
        val pack = input.text.toString()
        return pack.isNotEmpty() &&
                !pack.contains("/") &&
                !pack.contains(".") &&
                !pack.contains(",")
    }

    /**
     * toggleSoftInput flips the keyboard state, and it is called only while the emoji popup is
     * showing.
     */
    internal fun hideSoftKeyboard() {
        if (emojiPopup!!.isShowing) {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)
        }
    }

    private
    /**
     * Opens the gallery panel for adding stickers to the selected pack. The pack folder is derived
     * from the last segment of the pack title and stored as the current pack. The panel lists
     * other packs of the same kind and, for static packs, the main-screen stickers. When neither
     * list has entries, a static pack jumps straight to the system picker and an animated pack
     * shows an error.
     */
    fun pickStickerToAdd() {
        val path = whatsAppAdapterData()[mainActivityConfig.positionPack]
            .title.substring(
            whatsAppAdapterData()[mainActivityConfig.positionPack].title
                .lastIndexOf("/") + 1
        )
        val packPath = StorageUtils.getPacksStorage(applicationContext) + path
        mainActivityConfig.currentStickerPathPack = packPath
        val stickerCount = PacksUtils.findFileWithExtensions(packPath, "webp")
        if (stickerCount < 30
        ) {
            if (ScreenDimentionsReader.getReader(this.applicationContext)!!.heigth != stickersMenuLayout.translationY) hideStickersMenu()
            val data = ArrayList<PackItemWhatsApp>()
            // The adapter list is copied before removing the selected pack, so the grid's data is
            // untouched; positionPack must be a valid index.
            for (item in ArrayList(whatsAppAdapterData()).apply { removeAt(mainActivityConfig.positionPack) }) {
                if (currentPackIsAnimated() == item.animated)
                    data.add(item)
            }
            if (data.isEmpty()) {
                findViewById<View>(R.id.noPacksLayoutGallery).visibility =
                    View.VISIBLE
            } else {
                findViewById<View>(R.id.noPacksLayoutGallery).visibility =
                    View.GONE
            }
            val adapter = NestedPackAdapter(
                mainActivityConfig.activity!!,
                R.layout.pack_nested_item,
                data,
                mainActivityConfig.dataGetter!!
            )
            nestedPacksListView!!.adapter = adapter

            val nestedStickersGridView = findViewById<RecyclerView>(R.id.stickersNestedGridView)
            nestedStickersGridView.layoutManager = GridLayoutManager(this, 4)
            // The nested grid reuses the main-screen sticker list; for animated packs it is hidden
            // below along with the open-gallery entry.
            val nestedStickersAdapter = NestedStickersAdapter(
                mainActivityConfig.activity!!,
                R.layout.nested_grid_item,
                (this.gridView.adapter as StickersMainScreenAdapter).data,
                false
            )

            if ((this.gridView.adapter as StickersMainScreenAdapter).data.isEmpty()) {
                findViewById<View>(R.id.noStickersGalleryTextView)
                    .visibility = View.VISIBLE
                nestedStickersGridView.visibility = View.GONE
            } else {
                findViewById<View>(R.id.noStickersGalleryTextView)
                        .visibility = View.GONE
                nestedStickersGridView.visibility = View.VISIBLE
            }

            findViewById<View>(R.id.stickersGalleryOpenGalleryTextView)
                .visibility = View.VISIBLE
            if (this.currentPackIsAnimated()){
                findViewById<View>(R.id.noStickersGalleryTextView)
                    .visibility = View.VISIBLE
                nestedStickersGridView.visibility = View.GONE
                findViewById<View>(R.id.stickersGalleryOpenGalleryTextView)
                    .visibility = View.GONE
            }
            nestedStickersGridView.adapter = nestedStickersAdapter

            // adapter.count counts the other matching packs and nestedStickersAdapter.itemCount
            // counts the main-screen stickers, whether or not their grid is visible.
            if(adapter.count < 1 && nestedStickersAdapter.itemCount < 1){
                if (this.currentPackIsAnimated())
                    showInfoSnackBar(R.string.error_message, Snackbar.LENGTH_SHORT)
                else {
                    // Request code 51 routes the pick to the add-to-pack panel in
                    // onActivityResult.
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    startActivityForResult(intent, 51)
                    overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
                    hideGalleryStickersLayout()
                    findViewById<View>(R.id.overlayGalleryStickersView).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<View>(R.id.overlayGalleryStickersView).isClickable = false
                }
            }else {
                // The overlay is tinted and made clickable so a touch outside the panel closes it
                // through overlayPackLayout's touch listener.
                overlayPackLayout.isClickable = true
                overlayPackLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.black_overlay
                    )
                )
                if (adapter.count < 1)
                    nestedPacksListView!!.visibility = View.GONE
                else
                    nestedPacksListView!!.visibility = View.VISIBLE
                galleryStickersLayout.visibility = View.VISIBLE
            }
        } else {
            showInfoSnackBar(R.string.pack_max_size_please_remove, Snackbar.LENGTH_SHORT)
        }
    }


    private fun sharePack(){
        // Shares the folder at the current pack path and then parks the pack menu without
        // animation.
        val packSharer = PackSharer(this)
        packSharer.sharePack(mainActivityConfig.currentStickerPathPack!!)
        hideStickerPackMenuNoAnimation()
    }



    private fun showSharePackGuide(){
        val intent = Intent(this, SharePackGuide::class.java)
        startActivity(intent)

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }



    /**
     * The loading layout is shown at full opacity and then fades out over 300 ms. Only when the
     * fade ends does it stop taking clicks and the pack grid reload from DataGetter. On the first
     * reload, as the preference defaults to true, the WhatsApp guide opens and the preference is
     * set to false so it is not shown again.
     */
    private fun refreshPackAdapter(){

        findViewById<View>(R.id.mainLoadingLayout).apply {
            isClickable = true
            alpha = 1f
        }
        findViewById<View>(R.id.mainLoadingLayout).animate().alpha(0f).setDuration(300).withEndAction {
            findViewById<View>(R.id.mainLoadingLayout).apply {
                isClickable = false
            }
            (whatsAppGridView.adapter as WhatsappPackAdapter).addAll(mainActivityConfig.dataGetter!!.whatsAppPacks)

            //check guide
            val pref = mainActivityConfig.activity!!.applicationContext.getSharedPreferences("whatsapp_pref", Context.MODE_PRIVATE)
            val showGuide = pref?.getBoolean("showed_wha_guide_pack", true)
            if(showGuide!!){

                pref.edit().putBoolean("showed_wha_guide_pack", false).commit()
                showWhatsAppGuide()
            }
        }

    }


    /**
     * The four lambdas handle the gallery, emoji, web search and cloud sources. The gallery path
     * parks both menus and uses request code 1, which leads into the main-menu crop flow. The web
     * and cloud paths pass "creating_static_sticker" and get their results through
     * WEB_SEARCH_STATIC and CLOUD_SEARCH_STATIC.
     */
    private fun pickImage() {
        DialogsUtility.showNewStickerSource({

            if(ScreenDimentionsReader.getReader(applicationContext)!!.heigth != stickersMenuLayout.translationY){
                hideStickersMenu()
            }
            if(ScreenDimentionsReader.getReader(applicationContext)!!.heigth != stickerPackMenuLayout.translationY){
                hideStickerPackMenu()
            }
            val mIntent = Intent(Intent.ACTION_GET_CONTENT)
            mIntent.type = "image/*"
            startActivityForResult(mIntent, 1)
            overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
        },{
            //emoji
            val emojiIntent = Intent(Intent.ACTION_VIEW)
            emojiIntent.setClass(this, EmojiActivity::class.java)

            // A new ARGB_8888 bitmap starts fully transparent, so the emoji editor gets a blank
            // 512 by 512 canvas saved to the temp folder, and its path is passed as
            // "choosenBitmap".
            val  img =  Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
            val tmp = StorageUtils.saveBitmapToTmpDir(img, "tmp_empty_", this)
            emojiIntent.putExtra("choosenBitmap", tmp.toString())
            startActivity(emojiIntent)
        },{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setClass(this, WebSearchActivity::class.java)
            intent.putExtra("creating_static_sticker", true)
            startActivityForResult(intent, WEB_SEARCH_STATIC)
            overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
        },{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setClass(this, CloudActivity::class.java)
            intent.putExtra("creating_static_sticker", true)
            startActivityForResult(intent, CLOUD_SEARCH_STATIC)
            overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)

        }, this)
    }

    /**
     * loading true shows the blocking overlay with either the GIF card or the spinner. false hides
     * the overlay and puts the spinner back as the default for the next call.
     */
    private fun loadingUi(loading : Boolean, loadingGif : Boolean = false){
        val view = findViewById<View>(R.id.mainLoadingLayout)
        if(loading) {
            view.isClickable = true
            view.alpha = 1f

            if(loadingGif){
                findViewById<View>(R.id.mainLoadingGifCardView).visibility = View.VISIBLE
                findViewById<View>(R.id.progressBarLoading2).visibility = View.GONE
            }else{
                findViewById<View>(R.id.mainLoadingGifCardView).visibility = View.GONE
                findViewById<View>(R.id.progressBarLoading2).visibility = View.VISIBLE
            }

        }else{
            view.isClickable = false
            view.alpha = 0f

            //reset to default values
            findViewById<View>(R.id.mainLoadingGifCardView).visibility = View.GONE
            findViewById<View>(R.id.progressBarLoading2).visibility = View.VISIBLE
        }
    }

    private fun showImageSourceDialog() {
        // Request code 33 is the pack-side code, matching the onActivityResult branch that opens
        // the crop chooser for a pack.
        DialogsUtility.showImageSourceDialog(33,mainActivityConfig.activity!!, supportFragmentManager, { loading ->
            loadingUi(loading, false)
        }) { resultType, uri, isTemp ->
            loadNextActivityFromChooseDialog(resultType, uri, isTemp)
        }
    }

    /**
     * Opens CropActivity for smart cut or CropFormActivity for form crop, passing the image URI as
     * a string; nothing pack-related is added.
     */
    private fun startEditorImage(imageUri : Uri, cutChosen : Boolean) {

        val intent = Intent(Intent.ACTION_VIEW)

        if(cutChosen){
            intent.setClass(this, CropActivity::class.java)
        }else{
            intent.setClass(this, CropFormActivity::class.java)
        }



        intent.putExtra("imagePath", imageUri.toString())
        startActivity(intent)

        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }
    /**
     * Same choice of editor as startEditorImage, plus the pack's sticker count and its path, so
     * currentStickerPathPack must be set before this runs.
     */
    private fun createStickerWithInPack(imageUri : Uri, cutChosen : Boolean) {

        val intent = Intent(Intent.ACTION_VIEW)


        if(cutChosen){
            intent.setClass(this, CropActivity::class.java)
        }else{
            intent.setClass(this, CropFormActivity::class.java)
        }

        intent.putExtra("imagePath", imageUri.toString())
        // The pack editor also gets the pack's sticker count (the preview adapter's) and the pack
        // name; currentStickerPathPack must be set here.
        intent.putExtra("stickers_in_pack", previewStickersGridView.adapter?.itemCount ?: 0)
        intent.putExtra("pack_name", mainActivityConfig.currentStickerPathPack!!)

        startActivity(intent)

        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    /**
     * GIFs skip the cut choice and go to the GIF crop dialog with cropMode. For other images, the
     * crop chooser overlay is shown and both options forward fromMainMenu, which chooses between
     * the main-screen and in-pack editors. A null URI or stream throws at the !! operators.
     */
    @Throws(IOException::class)
    private fun showChooseCropDialog(imageUri : Uri?, fromMainMenu : Boolean, cropMode : Int){

        val stream = contentResolver.openInputStream(imageUri!!)!!
        val gifUtility = GifUtility()
        if(gifUtility.uriIsGif(stream)){
            DialogsUtility.showGifCrop(this, imageUri, cropMode, { resultType, uri, isTemp ->
                loadNextActivityFromChooseDialog(resultType, uri, isTemp)
            })
            return
        }
        cutChosenView.visibility = View.VISIBLE
        cutChosenView.isClickable = true

        findViewById<View>(R.id.smartCutChooseLayout).setOnClickListener {
            //start cut activity
            loadNextActivityFromChooseDialog(fromMainMenu, imageUri, true)
        }
        findViewById<View>(R.id.formCropChooseLayout).setOnClickListener {
            //start form crop layout
            loadNextActivityFromChooseDialog(fromMainMenu, imageUri, false)
        }

    }


    /**
     * The chooser is hidden and the loading overlay covers the screen while the editor starts. A
     * main-thread coroutine clears the overlay 600 ms later, so it is gone when the user returns.
     */
    private fun loadNextActivityFromChooseDialog(fromMainMenu : Boolean, imageUri : Uri, cutChosen : Boolean){
        cutChosenView.visibility = View.GONE
        cutChosenView.isClickable = false
        //show loading overlay
        findViewById<View>(R.id.mainLoadingLayout).apply {
            isClickable = true
            alpha = 1f
        }

        if(fromMainMenu){
            startEditorImage(imageUri, cutChosen)
        }else{
            createStickerWithInPack(imageUri, cutChosen)
        }

        GlobalScope.launch(Dispatchers.Main) {
            delay(600)
            findViewById<View>(R.id.mainLoadingLayout).apply {
                isClickable = false
                alpha = 0f
            }
        }

    }







    // Reacts to results returned by other screens (gallery, GIF, video trimming,
    // web and cloud searches) and continues the sticker creation from there.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // A main-screen gallery pick: the crop chooser opens in main-menu mode with mode 1.
            if (requestCode == 1) {
                if (data==null){
                    overridePendingTransition(R.anim.left_in, R.anim.right_out)
                    return
                }
                else{
                    showChooseCropDialog(data.data, true, 1)
                }

            }
            // A pack gallery pick skips cropping and goes straight to the add-to-pack panel. If
            // the gallery panel is still open, its overlay is tinted and a tap on it closes the
            // add panel.
            if (requestCode == 51) {
                if (data==null){
                    overridePendingTransition(R.anim.none_animation, R.anim.new_sticker_out)
                    return
                }
                else{
                    val selectedImage = data.data
                    if (galleryStickersLayout.visibility != View.GONE) {
                        findViewById<View>(R.id.overlayGalleryStickersView)
                            .setOnClickListener(View.OnClickListener {
                                hideAddToStickerPackLayout()
                            })
                        findViewById<View>(R.id.overlayGalleryStickersView)
                            .setBackgroundColor(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.black_overlay
                                )
                            )
                    }
                    showAddStickerToPackLayout(selectedImage)
                }

            }
            if (requestCode == 33) {
                if (data==null){
                    overridePendingTransition(R.anim.left_in, R.anim.right_out)
                    return
                }else{
                    showChooseCropDialog(data.data, false, 33)
                }
            }
            // The type is checked on one stream and a fresh stream is opened for the conversion,
            // so the conversion does not start from a stream uriIsGif has already read. The 200 ms
            // pauses around the conversion, which runs on the main dispatcher, give the loading
            // overlay time to show before and after. A picked file that is not a GIF is ignored.
            if (requestCode == PICK_GIF_FOR_ANIMATED_STICKER) {
                if (data==null){
                    overridePendingTransition(R.anim.left_in, R.anim.right_out)
                    return
                }else{
                    firebaseLogger.log(LogItem("gif for animated", "creating-sticker"))
                    val selectedImage = data.data
                    if (GifUtility().uriIsGif(contentResolver.openInputStream(selectedImage!!)!!)) {
                        GlobalScope.launch(Dispatchers.Main) {
                            loadingUi(true, true)
                            delay(200)
                            val selectedGif = GifUtility().createAnimatedStickerFromGif(
                                contentResolver.openInputStream(data.data!!)!!,
                                this@MainActivity.applicationContext
                            )
                            delay(200)
                            loadingUi(false)
                            showAddStickerToPackLayout(selectedGif)
                        }
                    }
                }
            }
            if (requestCode == PICK_VIDEO_FOR_ANIMATED_STICKER) {
                if (data==null){
                    overridePendingTransition(R.anim.left_in, R.anim.right_out)
                    return
                }else{
                    Log.d("videotrimmer", "starting trimming activity")
                    // The trimmer writes into the temp directory with its last character, the
                    // trailing separator, removed; for example "/x/tmp/" becomes "/x/tmp". Its
                    // result returns with TrimVideo.VIDEO_TRIMMER_REQ_CODE.
                    TrimVideo.activity(data.data.toString())
                        .setHideSeekBar(false)
                        .setAccurateCut(true)
                        .setMinToMax(1,4)
                        .setDestination(
                            StorageUtils.getTmpDirectory(this)
                                .substring(
                                    0,
                                    StorageUtils.getTmpDirectory(
                                        this
                                    ).length - 1
                                )
                        )
                        .start(this@MainActivity)
                }
            }
            // The trimmed file is found again by joining its last path segment to the temp
            // directory, which ends with a separator, and is then converted into an animated
            // sticker under the loading overlay.
            if (requestCode == TrimVideo.VIDEO_TRIMMER_REQ_CODE) {
                data?.let { it ->
                    firebaseLogger.log(LogItem("video for animated", "creating-sticker"))

                    val uri = Uri.parse(TrimVideo.getTrimmedVideoPath(it))
                    Log.d("videotrimmer", "video trimmed: $uri")
                    Log.d("videotrimmer", "video trimmed: ${uri.lastPathSegment}")
                    val file = "${StorageUtils.getTmpDirectory(this)}${uri.lastPathSegment}"
                    GlobalScope.launch(Dispatchers.Main) {
                        loadingUi(true, true)
                        delay(200)
                        val selectedGif = GifUtility().createAnimatedStickerFromVideo(
                            File(file),
                            this@MainActivity.applicationContext, this@MainActivity.contentResolver)
                        delay(200)
                        loadingUi(false)
                        showAddStickerToPackLayout(selectedGif)
                    }
                }
            }

            // The "selected" extra is a local file path. This branch has no transition for missing
            // data, and a file that is not a GIF is ignored.
            if (requestCode == WEB_SEARCH) {
                if (data != null) {
                    firebaseLogger.log(LogItem("web for animated", "creating-sticker"))

                    val stream = contentResolver.openInputStream(
                        Uri.fromFile(
                            File(data.getStringExtra("selected"))
                        )
                    )!!
                    Log.d(
                        "webgifsearch",
                        "gif path: ${data.getStringExtra("selected")}"
                    )
                    if (GifUtility().uriIsGif(stream)) {
                        GlobalScope.launch(Dispatchers.Main) {
                            loadingUi(true, true)
                            delay(200)
                            val selectedGif = GifUtility().createAnimatedStickerFromGif(
                                contentResolver.openInputStream(
                                    Uri.fromFile(
                                        File(data.getStringExtra("selected"))
                                    )
                                )!!, this@MainActivity.applicationContext
                            )
                            delay(200)
                            loadingUi(false)
                            showAddStickerToPackLayout(selectedGif)
                        }
                    }
                }
            }

            // "creating_from_pack" picks the crop flow: true opens it for the current pack (false,
            // mode 33), and false or a missing extra opens the main-screen flow (true, mode 1).
            if (requestCode == WEB_SEARCH_STATIC) {
                if (data==null){
                    overridePendingTransition(R.anim.left_in, R.anim.right_out)
                    return
                }else{
                    firebaseLogger.log(LogItem("video for static", "creating-sticker"))
                    val selectedImage = Uri.fromFile(File(data.getStringExtra("selected")))

                    if (data.getBooleanExtra("creating_from_pack", false)) {
                        showChooseCropDialog(selectedImage, false, 33)
                    }
                    else {
                        showChooseCropDialog(selectedImage, true, 1)
                    }
                }
            }
            if (requestCode == CLOUD_SEARCH_STATIC) {
                if (data==null){
                    overridePendingTransition(R.anim.left_in, R.anim.right_out)
                    return
                }else{
                    firebaseLogger.log(LogItem("cloud for static", "creating-sticker"))
                    val selectedImage = Uri.fromFile(File(data.getStringExtra("selected")))
                    if (data.getBooleanExtra("creating_from_pack", false)) {
                        showChooseCropDialog(selectedImage, false, 33)
                    }
                    else {
                        showChooseCropDialog(selectedImage, true, 1)
                    }
                }

            }
        } else {
            overridePendingTransition(R.anim.none_animation, R.anim.new_sticker_out)
        }
    }

    /**
     * Called with a sticker file chosen in the gallery panel; it opens the add panel over the
     * gallery overlay only while the pack still has fewer than 30 .webp files.
     */
    fun choosedStickerToAddToPack(filePath: String) {
        // A pack holds at most 30 stickers
        if (PacksUtils.findFileWithExtensions(
                mainActivityConfig.currentStickerPathPack!!,
                "webp"
            ) < 30
        ) {
            findViewById<View>(R.id.overlayGalleryStickersView)
                .setOnClickListener {
                    hideAddToStickerPackLayout()
                }
            findViewById<View>(R.id.overlayGalleryStickersView)
                .setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.black_overlay))
            showAddStickerToPackLayout(Uri.fromFile(File(filePath)))
        } else {
            hideGalleryStickersLayout()
            showInfoSnackBar(R.string.pack_max_size_please_remove, Snackbar.LENGTH_SHORT)
        }
    }

    /**
     * Shows a sticker in the add-to-pack panel and records its URI in addingStickerUri. Animated
     * packs preview through a Fresco drawee with autoplay; static packs use Glide, whose
     * time-based signature forces a fresh load. changingEmojiIndex tells editing an existing pack
     * sticker (an index) from adding a new one (-1).
     */
    private fun showAddStickerToPackLayout(imageUri: Uri) {
        this.mainActivityConfig.addingStickerUri = imageUri

        var options = RequestOptions()
            .signature(ObjectKey(System.currentTimeMillis()))
            .priority(Priority.HIGH)

        val stickerToAddImageView = findViewById<ImageView>(R.id.previewStickerToAddimageView)

        val isAnimatedSticker = (whatsAppAdapterData()).get(
            this.mainActivityConfig.positionPack
        ).animated

        if (isAnimatedSticker) {
            stickerToAddImageView.visibility = View.GONE
            val animatedStickerLayoutImageView =
                findViewById<View>(R.id.previewStickerToAddAnimatedStickerLayout)
            animatedStickerLayoutImageView.visibility = View.VISIBLE
            val animatedStickerSimpleDraweeView =
                findViewById<SimpleDraweeView>(R.id.previewStickerToAddimageViewAnimatedSticker)
            val controller = Fresco.newDraweeControllerBuilder()
                .setUri(imageUri)
                .setAutoPlayAnimations(true)
                .build()
            animatedStickerSimpleDraweeView.setController(controller)
        } else {
            val animatedStickerLayoutImageView =
                findViewById<View>(R.id.previewStickerToAddAnimatedStickerLayout)
            animatedStickerLayoutImageView.visibility = View.GONE
            stickerToAddImageView.visibility = View.VISIBLE
            Glide.with(this)
                .load(imageUri)
                .apply(options)
                .into(stickerToAddImageView)
        }

        val deleteStickerImageView = findViewById<View>(R.id.deleteStickerFromPackImageView)
        val editStickerImageView = findViewById<View>(R.id.editStickerFromPackImageView)

        // Delete and edit show only when an existing sticker is open, and edit is hidden again for
        // animated packs. The views are hidden through alpha alone, so they still receive taps,
        // and their click handlers repeat the checks.
        if (this.mainActivityConfig.changingEmojiIndex != -1) {
            deleteStickerImageView.alpha = 1.0F
            editStickerImageView.alpha = 1.0F
        } else {
            deleteStickerImageView.alpha = 0.0F
            editStickerImageView.alpha = 0.0F
        }

        if ((whatsAppAdapterData()).get(this.mainActivityConfig.positionPack).animated) {
            editStickerImageView.alpha = 0.0F
        }

        deleteStickerImageView.setOnClickListener {
            if (this.mainActivityConfig.changingEmojiIndex != -1) {
                launchRemoveStickerDialog(this.mainActivityConfig.changingEmojiIndex)
            }
        }

        editStickerImageView.setOnClickListener {
            if (editStickerImageView.alpha != 0.0f && this.mainActivityConfig.changingEmojiIndex != -1) {
                this.mainActivityConfig.currentStickerPath =
                    this.mainActivityConfig.addingStickerUri!!.path.toString()
                editSticker(true)
            }
        }

        // The panel is moved into place at once and then fades in over 150 ms; it becomes
        // clickable only after the fade.
        this.addStickerToPackLayout.translationY = 0.0F
        this.addStickerToPackLayout.animate()
            .setDuration(150L)
            .alpha(1.0F)
            .withEndAction {
                this.addStickerToPackLayout.isClickable = true
            }

        this.overlayPackLayout.isClickable = true
        this.overlayPackLayout.setBackgroundColor(
            ContextCompat.getColor(
                applicationContext,
                R.color.black_overlay
            )
        )

        // For an existing sticker, the emoji field is filled from the preview adapter at the same
        // index.
        if (this.mainActivityConfig.changingEmojiIndex != -1) {
            val emojiconEditText = findViewById<EmojiEditText>(R.id.emojicon_edit_text)
            val gridAdapterPreviewStickers = previewStickersGridView.adapter as GridAdapterPreviewStickers
            emojiconEditText.setText(gridAdapterPreviewStickers.getStickerEmoji(this.mainActivityConfig.changingEmojiIndex))
        }
    }

    /**
     * Accepts one or two emoji from the edit text, writes them into the pack JSON for
     * changingEmojiIndex and reloads the preview. Any failure is thrown to the caller as an
     * Exception whose message is "emojis" or "file".
     */
    fun changeStickerEmojis() {
        try {
            val emojiList = PacksUtils.extractEmojiFromString(findViewById(R.id.emojicon_edit_text))
            // Only one or two emoji are accepted. Callers tell the cases apart by message: "emojis"
            // for a bad count, "file" for a failed JSON write or reload.
            if (emojiList.size == 1 || emojiList.size == 2) {
                val jfm =
                    JsonFileManager(applicationContext)
                try {
                    jfm.changeStickerEmojis(
                        this.mainActivityConfig.currentStickerPathPack!!,
                        this.mainActivityConfig.changingEmojiIndex,
                        emojiList
                    )

                    asyncLoadStickersInPack()
                } catch (ex: Exception) {
                    throw Exception("file")
                }
            } else {
                throw Exception("emojis")
            }
        } catch (ex: Exception) {
            throw ex
        }
    }

    fun addStickerToPack(imageUri: Uri) {
        // The new file name is the current time as 14 digits followed by ".webp", so two stickers
        // added within the same second get the same name.
        val sdf = SimpleDateFormat("yyyyMMddHHmmss")
        val currentDate = sdf.format(Date()).lowercase()
        var newFileName = currentDate + ".webp"

        val fileDst =
            File(this.mainActivityConfig.currentStickerPathPack + File.separator + newFileName)

        var fileThumbnail: File? = null

        // PacksUtils writes the image into fileDst and returns a result that jsonStuff uses; the
        // thumbnail argument is passed as null.
        val written = PacksUtils.addStickerToPack(
            this.mainActivityConfig.currentStickerPathPack!!,
            this,
            imageUri,
            fileDst,
            fileThumbnail,
            currentPackIsAnimated()
        )

        refreshPackAdapter()

        // positionPack must still point at the target pack, since its animated flag is read here
        // for the JSON entry.
        val packItem = whatsAppAdapterData().get(this.mainActivityConfig.positionPack)

        // The JSON entry stores the emojis typed in the edit text and the saved publisher name.
        PacksUtils.jsonStuff(
            fileDst,
            written,
            this.mainActivityConfig.activity!!,
            findViewById(R.id.emojicon_edit_text),
            "stickers_creator_packs_info_whatsapp.json",
            this.mainActivityConfig.currentStickerPathPack!!,
            this.mainActivityConfig.publisherName,
            packItem.animated
        )

        asyncLoadStickersInPack()
    }

    /**
     * Parks the panel and resets its state. Whichever overlay was tinted, the main one or the
     * gallery one depending on whether the gallery is open, is cleared and stops capturing clicks.
     * Resetting changingEmojiIndex to -1 makes the next showAddStickerToPackLayout treat its
     * sticker as new, and the done button is made clickable again.
     */
    fun hideAddToStickerPackLayout() {
        this.addStickerToPackLayout.alpha = 0.0F
        this.addStickerToPackLayout.isClickable = false

        if (this.galleryStickersLayout.visibility == View.GONE) {
            this.overlayPackLayout.setBackgroundColor(Color.TRANSPARENT)
        } else {
            findViewById<View>(R.id.overlayGalleryStickersView).setBackgroundColor(Color.TRANSPARENT)
        }

        this.addStickerToPackLayout.translationY =
            ScreenDimentionsReader.getReader(applicationContext)!!.heigth

        findViewById<EmojiEditText>(R.id.emojicon_edit_text).setText("")

        this.emojiPopup!!.dismiss()

        if (this.galleryStickersLayout.visibility == View.GONE) {
            this.overlayPackLayout.isClickable = false
        } else {
            val overlayGalleryStickers = findViewById<View>(R.id.overlayGalleryStickersView)
            overlayGalleryStickers.isClickable = false
        }

        this.mainActivityConfig.changingEmojiIndex = -1
        findViewById<View>(R.id.doneStickerAddTextView).isClickable = true
    }

    private fun hideGalleryStickersLayout() {
        this.galleryStickersLayout.visibility = View.GONE
        this.overlayPackLayout.setBackgroundColor(Color.TRANSPARENT)
        this.overlayPackLayout.isClickable = false
    }

    /**
     * Unlike showInfoSnackBar, the FAB is lifted by the snackbar view's measured height once the
     * snackbar is shown.
     */
    private fun alertSnackBar(text: CharSequence) {
        val snackBar = Snackbar.make(
            this.welcomeLayout,
            text,
            Snackbar.LENGTH_SHORT
        )
        snackBar.setAnchorView(this.bottomAppBar).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
            .setCallback(object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar, event: Int) {
                    super.onDismissed(snackbar, event)
                    chooseImage.animate().translationY(0f).start()
                }

                override fun onShown(snackbar: Snackbar) {
                    super.onShown(snackbar)
                    chooseImage.animate()
                        .translationY(-snackbar.view.height.toFloat())
                }
            }).show()
    }

    private fun showWhatsAppGuide() {
        val intent = Intent(this, WhatsAppPackGuideActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }



    /**
     * Renames a standalone sticker within its folder. Slashes are removed and ".png" is added when
     * missing; for example "cat" gives "cat.png", "a/b" gives "ab.png" and "cat.png" stays as it
     * is. A name matching an existing adapter file name, or an empty input, shows the error
     * snackbar.
     */
    private fun renameSticker(path: String) {
        currentRenamePath = path
        val alertDialog = AlertDialog.Builder(this@MainActivity)
        alertDialog.setTitle(this@MainActivity.getString(R.string.rename_sticker))
        val input = EditText(this@MainActivity)
        input.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                this@MainActivity.hideSoftKeyboard()
        }
        alertDialog.setView(input)
        alertDialog.setPositiveButton(
                this@MainActivity.getString(R.string.ok_sticker_rename)
        ) { _, _ ->
            val sticker_name: String = input.editableText.toString()
            if (sticker_name.isNotEmpty()) {
                var sticker_file_name = sticker_name.replace("/", "")
                if (!sticker_file_name.endsWith(".png"))
                    sticker_file_name += ".png"
                var isFileDuplication = false
                for (fileName in (gridView.adapter as StickersMainScreenAdapter).fileNames) {
                    if (fileName == sticker_file_name) {
                        isFileDuplication = true
                        break
                    }
                }
                if (isFileDuplication) {
                    val message = this@MainActivity.getString(R.string.notvalid_sticker_rename)
                    this@MainActivity.alertSnackBar(message)
                } else {
                    // The folder is the old path up to and including its last '/', so the file
                    // stays in the same directory.
                    val current_folder = currentRenamePath.substring(0, currentRenamePath.lastIndexOf("/") + 1)

                    StorageUtils.moveStickerAndRename(
                            this@MainActivity.applicationContext,
                            currentRenamePath,
                            "$current_folder$sticker_file_name"
                    )
                    // The media scanner broadcast lets gallery apps see the renamed file.
                    this@MainActivity.applicationContext.sendBroadcast(
                            Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(File("$current_folder$sticker_file_name"))
                            )
                    )
                    // The adapter is rebuilt from DataGetter so the grid shows the new name.
                    this@MainActivity.gridView.adapter = this@MainActivity.mainActivityConfig.activity!!.let {
                        StickersMainScreenAdapter(
                                it,
                                R.layout.grid_item, this@MainActivity.mainActivityConfig.dataGetter!!.data
                        )
                    }
                    this@MainActivity.hideStickersMenuNoAnimation()
                }
            } else {
                val message = this@MainActivity.getString(R.string.notvalid_sticker_rename)
                this@MainActivity.alertSnackBar(message)
            }

            val imm = this@MainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
        }
        alertDialog.setNegativeButton(
                this@MainActivity.getString(R.string.cancel_sticker_rename)
        ) { dialog, _ ->
            val imm = this@MainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
            dialog.cancel()
        }

        val dialog = alertDialog.create()
        dialog.setCancelable(false)
        dialog.show()
    }


    /**
     * Opens the sticker menu for a grid item. A pending undoable deletion is committed first, and
     * if that empties the list the welcome message fades back in. The name label renames on tap.
     */
    fun showStickersMenu(path: String, data: ArrayList<ImageItem>, position: Int) {
        if (snackbar != null) {
            if (snackbar!!.isShown) {
                mainActivityConfig.deleteSticker = false
                snackbar!!.dismiss()
                deleteSticker()
                if (data.isEmpty()) {
                    welcomeLayout.animate().alpha(1F).setDuration(250).start()
                }
            }
        }

        fabRelative.setBackgroundColor(ContextCompat.getColor(this.applicationContext, R.color.black_overlay))

        (gridView.adapter as StickersMainScreenAdapter).data = data

        mainActivityConfig.position = position
        convertView = gridView.getChildAt(position)
        mainActivityConfig.currentStickerPath = path
        val stickerPathTextView = findViewById<TextView>(R.id.stickerPathTextView)
        stickerPathTextView.text =
                mainActivityConfig.currentStickerPath!!.substring(mainActivityConfig.currentStickerPath!!.lastIndexOf("/") + 1)
        stickerPathTextView.setOnClickListener {
            renameSticker(mainActivityConfig.currentStickerPath!!)
        }
        val options = RequestOptions()
                .signature(ObjectKey(System.currentTimeMillis())) // to avoid caching in glide
                .priority(Priority.HIGH)

        Glide.with(this)
                .load(Uri.fromFile(File(mainActivityConfig.currentStickerPath!!)))
                .apply(options)
                .into(findViewById<ImageView>(R.id.stickerPreviewImageView))
        val linearLayout = findViewById<View>(R.id.stickersOptionLayoutLinear)
        val height = linearLayout.height
        // The menu slides to the backdrop height minus the option layout height; for example 1800
        // and 600 give a translationY of 1200. Before the options have been laid out their height
        // is 0, and the menu stops at 1800.
        stickersMenuLayout.animate().translationY((-height + fabRelative.height).toFloat())
    }

    internal fun hideStickersMenu() {
        fabRelative.setBackgroundColor(Color.TRANSPARENT)
        stickersMenuLayout.animate().translationY(ScreenDimentionsReader.getReader(this.applicationContext)!!.heigth.toFloat())
    }

    private fun hideStickersMenuNoAnimation() {
        fabRelative.setBackgroundColor(Color.TRANSPARENT)
        stickersMenuLayout.translationY = ScreenDimentionsReader.getReader(this.applicationContext)!!.heigth.toFloat()
    }


    fun showStickerPackMenu(path: String?, data: ArrayList<*>, position: Int, currentView: View?) {
        if (snackbarPack != null) {
            if (snackbarPack!!.isShown) {
                mainActivityConfig.deletePack = false
                snackbarPack!!.dismiss()
                // The pending pack is deleted using the current pack path before it is replaced
                // below; reversing these steps would delete the newly selected pack instead.
                PacksUtils.deleteStickerPack(mainActivityConfig.currentStickerPathPack!!, this.applicationContext)
                if (data.isEmpty()) {
                    welcomeLayout.animate().alpha(1F).setDuration(250).start()

                }
            }
        }
        fabRelative.setBackgroundColor(ContextCompat.getColor(this.applicationContext, R.color.black_overlay))
        mainActivityConfig.positionPack = position
        convertViewPack = currentView
        mainActivityConfig.currentStickerPathPack = path
        val linearLayout = findViewById<View>(R.id.stickerPackOptionLayoutLinear)
        val height = linearLayout.height
        stickerPackMenuLayout.animate()
                .translationY((-height + fabRelative.height).toFloat()).setDuration(250)
        // Loads the pack's stickers into the preview grid while the menu slides in over 250 ms.
        asyncLoadStickersInPack()
    }




    //show the pack menu
    private fun showStickerPackMenuNoAnimation(path: String,data:ArrayList<*>,position: Int,currentView : View?){


        if(snackbarPack!=null && snackbarPack!!.isShown){
            mainActivityConfig.deletePack = false
            snackbarPack!!.dismiss()
            PacksUtils.deleteStickerPack(mainActivityConfig.currentStickerPathPack!!, applicationContext)

            if(data.isEmpty()){
                welcomeLayout.animate().alpha(1F).setDuration(250).start()
            }
        }

        fabRelative.setBackgroundColor(ContextCompat.getColor(applicationContext,R.color.black_overlay))





        mainActivityConfig.positionPack =  position
        convertViewPack = currentView
        mainActivityConfig.currentStickerPathPack = path

        //populate the grid with the stickers
        asyncLoadStickersInPack()
        GlobalScope.launch (Dispatchers.Main){
            delay(400)
            val height = findViewById<View>(R.id.stickerPackOptionLayoutLinear).height
            stickerPackMenuLayout.translationY = (-height + fabRelative.height).toFloat()
        }

    }

    fun setUpPreviewStickersOnClick(position: Int){
        // The index is stored before the panel opens, so showAddStickerToPackLayout shows delete
        // and edit and prefills that sticker's emojis.
        mainActivityConfig.changingEmojiIndex = position
        val picture = (previewStickersGridView.adapter as GridAdapterPreviewStickers).getItem(position)
        showAddStickerToPackLayout(Uri.fromFile(File(picture)))
    }

    fun currentPackIsAnimated():Boolean{
        // Throws if positionPack is outside the pack list.
        return whatsAppAdapterData()[mainActivityConfig.positionPack].animated
    }

    /**
     * Fills the pack preview with its stickers and emojis, then sets up the name label, the
     * sticker count and the WhatsApp button. A missing pack id makes the button show only
     * messages. A pack already in WhatsApp gets a button that does nothing. Otherwise uploading
     * needs more than 2 stickers, that is at least 3.
     */
    fun loadStickerPackPreview(previewData: ArrayList<ImageItem>){

        // A failed emoji read gives null, which is passed to the adapter unchanged.
        val assignedEmojis = getStickersAssignedEmojis(mainActivityConfig.currentStickerPathPack!!)
        previewStickersGridView.adapter = GridAdapterPreviewStickers(this,R.layout.stickers_item_preview,previewData,assignedEmojis)

        val packName = findViewById<TextView>(R.id.packPreviewtextView)
        packName.text = mainActivityConfig.currentStickerPathPack!!.substring(mainActivityConfig.currentStickerPathPack!!.lastIndexOf("/")+1)
        packName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Tapping the pack name opens the pack dialog in rename mode.
                createNewPack(true)
            }
        })



        val packLength = previewData.size
        val stickerCount = findViewById<TextView>(R.id.previewStickersCountTextView)
        stickerCount.text =  getText(R.string.stickers_string).toString() + " $packLength"

        // The sticker provider is refreshed only for packs large enough to upload, so it serves
        // the current files.
        refreshProvider(previewData.size)

        try {
            val key  = JsonFileManager(applicationContext).getPackId(packName.text.toString())
            if(key != ""){
                if(PacksUtils.packAddedToWhatsApp(mainActivityConfig.activity!!,JsonFileManager(applicationContext).getPackId(packName.text.toString()))){

                    //the pack is already in WhatsApp: the button does nothing
                    findViewById<View>(R.id.uploadToWhatsappBtn).setOnClickListener(AlreadyAddedToWhatsAppListener)
                    PacksUtils.changePackUi(true,
                        findViewById<ImageView>(R.id.addToWhatsapp_Icon),
                        findViewById<TextView>(R.id.addToWhatsapp_textView),
                        findViewById<CardView>(R.id.addToWhatsapp_backgroundView))

                }else{


                    PacksUtils.changePackUi(false,
                        findViewById<ImageView>(R.id.addToWhatsapp_Icon),
                        findViewById<TextView>(R.id.addToWhatsapp_textView),
                        findViewById<CardView>(R.id.addToWhatsapp_backgroundView))

                    //set the button to upload the sticker pack to WhatsApp
                    findViewById<View>(R.id.uploadToWhatsappBtn).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            if(packLength >2){
                                PacksUtils.uploadPackToWhatsApp(mainActivityConfig.activity!!,packName.text.toString(),key)
                                Log.d("uploadingToWhatsApp","done.")
                            }else{
                                showInfoSnackBar(R.string.at_least_three_stickers, Snackbar.LENGTH_SHORT)

                            }
                        }

                    })
                }
            }else{
                Log.d("uploadingToWhatsApp","error.")


                PacksUtils.changePackUi(false,
                    findViewById<ImageView>(R.id.addToWhatsapp_Icon),
                    findViewById<TextView>(R.id.addToWhatsapp_textView),
                    findViewById<CardView>(R.id.addToWhatsapp_backgroundView))
                findViewById<View>(R.id.uploadToWhatsappBtn).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if(packLength <3){
                            showInfoSnackBar(R.string.at_least_three_stickers, Snackbar.LENGTH_SHORT)
                            Log.d("uploadingToWhatsApp","error. showing message...")

                        }else{
                            showInfoSnackBar(R.string.error_with_pack_try_repair, Snackbar.LENGTH_SHORT)
                        }

                    }

                })
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Runs StickerPackPreviewLoader on the main dispatcher so pack changes show in the preview
     * grid.
     */
    private fun asyncLoadStickersInPack(){
        //populate the array with the stickers
        GlobalScope.launch(Dispatchers.Main) { StickerPackPreviewLoader(this@MainActivity).load() }
    }

    /**
     * acquireContentProviderClient returns null for an unknown authority, and localContentProvider
     * is null for a provider in another process. Either case throws here and is only logged.
     */
    private fun refreshProvider(packSize:Int){

        if(packSize>2){
            try {


                (applicationContext.contentResolver.acquireContentProviderClient(BuildConfig.CONTENT_PROVIDER_AUTHORITY)!!.localContentProvider as StickerContentProvider).initResolver()

            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns null when the pack JSON cannot be read.
     */
    private fun getStickersAssignedEmojis(currentStickerPathPack : String): ArrayList<String>? {

        return try {
            JsonFileManager(applicationContext).readAssignedEmojis(currentStickerPathPack)
        }catch (e:Exception){
            e.printStackTrace()
            null
        }
    }


    /**
     * Removes a pack sticker after confirmation. The position is captured as a parameter because
     * hideAddToStickerPackLayout, called first, resets changingEmojiIndex to -1. The JSON entry is
     * removed before the file is deleted, and the preview reloads afterwards. The pack menu stops
     * taking clicks during the work and takes them again when it ends.
     */
    private fun launchRemoveStickerDialog(position: Int){
        // Initialize a new instance of the alert dialog builder
        val builder = AlertDialog.Builder(this@MainActivity)

        // Set the alert dialog title
        builder.setTitle(getString(R.string.sure_to_remove_sticker))

        // Set a positive button and its click listener on alert dialog
        builder.setPositiveButton(getString(R.string.ok_sticker_rename)){dialog, which ->
            // Do something when user press the positive button
            stickerPackMenuLayout.isClickable = false


            hideAddToStickerPackLayout()
            try{
                //delete the picture from the json file and from the storage

                val path = (previewStickersGridView.adapter as GridAdapterPreviewStickers).getItem(position)
                JsonFileManager(applicationContext).removeStickerFromPack(mainActivityConfig.currentStickerPathPack!!,path)
                File(path).delete()

                asyncLoadStickersInPack()

            }catch (e:Exception){
                e.printStackTrace()
                Toast.makeText(mainActivityConfig.activity!!.applicationContext,"Error, please try again",Toast.LENGTH_SHORT).show()
            }
            stickerPackMenuLayout.isClickable = true
            dialog.cancel()
        }



        // Set the neutral/cancel button click listener
        builder.setNegativeButton(getString(R.string.cancel), RemoveStickerCancelListener)

        val dialog = builder.create()
        //avoid to close the window
        dialog.setCancelable(false)
        // Display the alert dialog on interface
        dialog.show()

    }

    /**
     * Animated counterpart of hideStickerPackMenuNoAnimation; the backdrop tint is removed at
     * once, before the slide.
     */
    fun hideStickerPackMenu(){
        //undo the background

        fabRelative.setBackgroundColor(Color.TRANSPARENT)


        stickerPackMenuLayout.animate().translationY(ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat())


    }






    private fun hideStickerPackMenuNoAnimation() {
        // Fully transparent, so the backdrop behind the menu disappears.
        fabRelative.setBackgroundColor(Color.TRANSPARENT)
        stickerPackMenuLayout.setTranslationY(ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat())
    }

    /**
     * Shares the current sticker through the app's FileProvider. The authority string must match
     * the provider declared for this package, or getUriForFile throws. The read grant lets the
     * receiving app open the content URI.
     */
    private fun shareSticker() {

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/png"
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        shareIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                applicationContext,
                applicationContext.packageName + ".my.package.name.provider",
                File(mainActivityConfig.currentStickerPath!!)
            )
        )
        startActivity(
            Intent.createChooser(
                shareIntent,
                applicationContext.getText(R.string.share_intent)
            )
        )
        hideStickersMenuNoAnimation()
    }

    /**
     * Tries the canonical path first. If the file is still there, Context.deleteFile runs with the
     * bare name, which only reaches the app's private files folder. The media scan broadcast lets
     * gallery apps drop the removed file.
     */
    internal fun deleteSticker() {

        val file = File(mainActivityConfig.currentStickerPath!!)
        try {
            file.getCanonicalFile().delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (file.exists()) {
            applicationContext.deleteFile(file.name)
        }
        applicationContext.sendBroadcast(
            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
        )

    }

    /**
     * A copy of the current sticker is saved to the temp folder and its path is passed with the
     * bitmap size and screen width. The pack extras are added only when editing from a pack. The
     * sticker menu is parked only when editing a standalone sticker. An IOException shows a toast,
     * and other exceptions are not caught here.
     */
    private fun editSticker(fromPack: Boolean) {

        val intentEditor = Intent(this, EraseActivity::class.java)

        try {
            val uri = Uri.fromFile(File(mainActivityConfig.currentStickerPath!!))
            var bitmap = StorageUtils.loadBitmap(
                mainActivityConfig.activity!!,
                uri
            )
            intentEditor.putExtra(
                "choosenBitmap", StorageUtils.saveBitmapToTmpDir(
                    bitmap,
                    "crop",
                    applicationContext
                )
                    .toString()
            )
            intentEditor.putExtra("widthscreen", bitmap.width)
            intentEditor.putExtra("heightscreen", bitmap.height)
            intentEditor.putExtra("Wscreen", ScreenDimentionsReader.getReader(applicationContext)!!.width)
            intentEditor.putExtra("editing", 1)

            if (fromPack) {
                intentEditor.putExtra("editFromPack", 1)
                intentEditor.putExtra("stickers_in_pack", previewStickersGridView.adapter?.itemCount ?: 0)
                intentEditor.putExtra("pack_name", mainActivityConfig.currentStickerPathPack!!)

            }
            intentEditor.putExtra("fileName", mainActivityConfig.currentStickerPath!!)
            startActivity(intentEditor)
            overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)


        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(
                mainActivityConfig.activity!!.applicationContext,
                "Error, please try again",
                Toast.LENGTH_SHORT
            )
                .show()
        }





        if (!fromPack)
            hideStickersMenuNoAnimation()

    }


    /**
     * Copies the current sticker into a folder chosen in a file chooser dialog. An existing file
     * of the same name is not overwritten and shows an error snackbar. The scan broadcast and the
     * grid refresh run in both cases.
     */
    private fun exportSticker() {
        try {
            val chooserDialog = ChooserDialog(this@MainActivity)
                .withFilter(true, false)
                .withResources(R.string.move_sticker_linear, R.string.select_folder, R.string.cancel)
                .withIcon(R.drawable.folder_material)
                .cancelOnTouchOutside(true)
                // to handle the result(s)
                .withChosenListener { path, pathFile ->
                    var stickerFileName = mainActivityConfig.currentStickerPath!!.let { it.substring(it.lastIndexOf("/")) }

                    if (!File(path + stickerFileName).exists())
                        StorageUtils.exportSticker(
                            applicationContext,
                            path + stickerFileName,
                            mainActivityConfig.currentStickerPath!!
                        )
                    else
                        alertSnackBar(getString(R.string.choose_a_directory_error))
                    applicationContext.sendBroadcast(
                        Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(File(path + stickerFileName))
                        )
                    )
                    welcomeLayout.setAlpha(1f)
                    gridView.visibility = View.VISIBLE
                    val data = mainActivityConfig.dataGetter!!.data

                    // The grid is rebuilt only when the sticker count changed.
                    if (data.size != (gridView.adapter as StickersMainScreenAdapter).data.size)
                        gridView.adapter = (StickersMainScreenAdapter(mainActivityConfig.activity!!, R.layout.grid_item, data))
                    hideStickersMenuNoAnimation()
                    Toast.makeText(this@MainActivity, "" + path, Toast.LENGTH_SHORT).show()
                }
            chooserDialog.build()
                .show()

        } catch (ex: Exception) {
            // Failures while building or showing the chooser end in the generic error snackbar.
            showInfoSnackBar(R.string.error_message, Snackbar.LENGTH_SHORT)
        }


    }

}
