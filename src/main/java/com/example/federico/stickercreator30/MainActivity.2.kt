package com.example.federico.stickercreator30

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.andexert.library.RippleView
import com.example.federico.stickercreator30.adapters.StickersMainScreenAdapter
import com.example.federico.stickercreator30.adapters.WhatsappPackAdapter
import com.example.federico.stickercreator30.utility.DataGetter
import com.example.federico.stickercreator30.utility.DialogsUtility
import com.example.federico.stickercreator30.utility.FirebaseAnalyticsLogger
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.ktx.analytics
import com.vanniktech.emoji.EmojiPopup
import java.io.File

class MainActivity : AppCompatActivity() {


    private lateinit var mainActivityConfig: MainActivityConfig

    lateinit var gridView: androidx.recyclerview.widget.RecyclerView
    lateinit var welcomeLayout: android.widget.LinearLayout
    private lateinit var stickersMenuLayout: android.view.View
    private lateinit var stickerPackMenuLayout: android.view.View
    lateinit var chooseImage: com.google.android.material.floatingactionbutton.FloatingActionButton
    private lateinit var galleryStickersLayout: android.view.View
    lateinit var bottomAppBar: com.google.android.material.bottomnavigation.BottomNavigationView
    private lateinit var fabRelative: android.view.View
    private var emojiPopup: com.vanniktech.emoji.EmojiPopup? = null
    private lateinit var firebaseLogger: FirebaseAnalyticsLogger
    lateinit var whatsAppGridView: android.widget.GridView
    private lateinit var cutChosenView: android.view.View
    lateinit var previewStickersGridView: androidx.recyclerview.widget.RecyclerView
    private lateinit var addStickerToPackLayout: android.view.View
    private lateinit var overlayPackLayout: android.view.View
    private var nestedPacksListView: android.widget.ListView? = null

    companion object {
        // Tells whether the Telegram app is installed
        private fun isAppAvailable(context: Context): Boolean {
            val packageManager = context.packageManager
            return try {
                // getPackageInfo reports a missing package by throwing NameNotFoundException
                // rather than returning null, so the catch is the "not installed" path.
                packageManager.getPackageInfo("org.telegram.messenger", PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // Every view passed to DataGetter below has to be looked up first, because the config is
        // built from them in the next few lines.
        welcomeLayout = findViewById(R.id.linearWelcomeMessage) as android.widget.LinearLayout
        stickersMenuLayout = findViewById(R.id.stickersOptionCardView) as android.view.View
        stickerPackMenuLayout = findViewById(R.id.stickerPackOptionCardView) as android.view.View
        addStickerToPackLayout = findViewById(R.id.addStickerToPackLayout) as android.view.View
        chooseImage = findViewById(R.id.fabNewSticker) as com.google.android.material.floatingactionbutton.FloatingActionButton
        gridView = findViewById(R.id.gridView) as RecyclerView
        // Three columns for the user's stickers, against four for the pack preview grid below.
        gridView.layoutManager = GridLayoutManager(this, 3)
        whatsAppGridView = findViewById(R.id.whatsAppgridView) as GridView
        mainActivityConfig = MainActivityConfig(this, dataGetter = DataGetter(this, welcomeLayout, gridView, whatsAppGridView))
        // The adapters read dataGetter's lists, so mainActivityConfig must be created before
        // either adapter is set.
        gridView.adapter = StickersMainScreenAdapter(this, R.layout.grid_item, mainActivityConfig.dataGetter!!.data)
        whatsAppGridView.setAdapter(WhatsappPackAdapter(this, R.layout.whatsapp_pack_item, mainActivityConfig.dataGetter!!.whatsAppPacks))
        previewStickersGridView = findViewById(R.id.stickersGridView) as RecyclerView
        previewStickersGridView.layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, 4)
        galleryStickersLayout = findViewById(R.id.stickerGalleryCardView)
        nestedPacksListView = findViewById(R.id.nestedPacksListView) as ListView?

        title = "Stickers Creator"
        // Obtain the FirebaseAnalytics instance
        firebaseLogger = FirebaseAnalyticsLogger(com.google.firebase.ktx.Firebase.analytics)
        bottomAppBar = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        bottomAppBar.setOnNavigationItemSelectedListener {


            // Both tabs and any other item return true, so the bottom bar always accepts the
            // selection.
            return@setOnNavigationItemSelectedListener when (it.itemId) {

                R.id.bottom_navigation_stickers -> {
                    // The welcome texts are only swapped while the welcome layout is fully opaque,
                    // that is, while it is actually shown.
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
        chooseImage.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // On the stickers tab a tap picks an image for a new sticker; on any other
                        // tab it creates a new pack.
                        var myStickerPackShown = false
                        if (bottomAppBar.selectedItemId == R.id.bottom_navigation_stickers) {
                            myStickerPackShown = true
                        }

                        if (myStickerPackShown) {
                            // Write permission is asked for first (request code 1), then read
                            // permission (code 0). Each tap makes at most one request, so the user
                            // taps again after granting to go on.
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
                                    // App folders are created only once both permissions are
                                    // granted, and before the image picker opens.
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
                                    // myStickerPackShown is always false in this branch.
                                    createNewPack(myStickerPackShown)
                                }
                        }
                    }

                }
        )
        findViewById<RippleView>(R.id.rippleLinearEdit).setOnRippleCompleteListener {

            editSticker(false)
        }
        findViewById<RippleView>(R.id.rippleLinearExport).setOnRippleCompleteListener {
            exportSticker()
        }
        findViewById<RippleView>(R.id.rippleLinearShare).setOnRippleCompleteListener {
            shareSticker()
        }
        findViewById<RippleView>(R.id.rippleLinearDelete).setOnRippleCompleteListener(StickerDeleteListener(this))
        findViewById<RippleView>(R.id.ripplePackLinearCreateSticker).setOnRippleCompleteListener(PackCreateStickerListener(this))
        findViewById<RippleView>(R.id.ripplePackLinearEdit).setOnRippleCompleteListener {
            pickStickerToAdd()
        }
        findViewById<RippleView>(R.id.ripplePackLinearShare).setOnRippleCompleteListener {

            // Sharing needs at least one sticker view in the preview grid; with none the tap does
            // nothing.
            if (previewStickersGridView.childCount > 0) {
                sharePack()
            }
        }
        findViewById<RippleView>(R.id.ripplePackLinearDelete).setOnRippleCompleteListener(PackDeleteListener(this))

        fabRelative = findViewById(R.id.listsOverlayLayout) as android.view.View
        // A menu is open while it is not translated off the bottom of the screen
        fabRelative.setOnTouchListener {
            v, event ->
            if (stickersMenuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth) {
                // Only ACTION_DOWN is consumed; other events fall through and return false.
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

        overlayPackLayout = findViewById(R.id.overlayMainLayout) as android.view.View
        overlayPackLayout.setOnTouchListener { v, event ->

            if (addStickerToPackLayout.alpha == 1f) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    hideAddToStickerPackLayout()
                    return@setOnTouchListener true
                }
            }
            // Unlike the check above, this one consumes every touch action, not only ACTION_DOWN.
            if (galleryStickersLayout.visibility == View.VISIBLE) {
                hideGalleryStickersLayout()
                return@setOnTouchListener (true)
            }
            return@setOnTouchListener false
        }




        // Menus start parked one screen height below, which is the "closed" value the touch
        // handlers compare against. They are only made visible after being moved, so they never
        // appear on screen at start.
        stickersMenuLayout.translationY = ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat()
        stickersMenuLayout.visibility = View.VISIBLE
        stickerPackMenuLayout.translationY = ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat()
        stickerPackMenuLayout.visibility = View.VISIBLE
        addStickerToPackLayout.translationY = ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat()

        val prefs = applicationContext.getSharedPreferences("whatsapp_pref", Context.MODE_PRIVATE)
        // The rate dialog appears on a launch after "dontshowagain" was written, as long as
        // "dialogShowed" is absent. The flag is written only below, so the dialog never shows on
        // the launch that first sets it.
        if (prefs.contains("dontshowagain")) {
            if (!prefs.contains("dialogShowed")) {
                val editor = prefs.edit()
                DialogsUtility.showRateDialog(editor, this, this)
            }
        }
        if (!prefs.contains("dontshowagain")) {
            // The flag is set once there are more than 3 stickers, for example when the 4th
            // exists.
            if ((gridView.adapter as StickersMainScreenAdapter).data.size > 3) {
                val editor = prefs.edit()
                editor?.putBoolean("dontshowagain", true)
                // commit writes synchronously, so the flag is on disk before onCreate goes on.
                editor?.commit()
            }
        }
        // A "webp_path" extra marks a return from creating a sticker for a pack. In that case
        // "pack_name" must be present, and the mere presence of "editFromPack" marks an edit.
        if (intent.hasExtra("webp_path")) {
            mainActivityConfig.stickerCreatedFromPack = true
            mainActivityConfig.currentStickerPathPack = intent.getStringExtra("pack_name")!!
            mainActivityConfig.editedSticker = intent.hasExtra("editFromPack")
        }
        findViewById<View>(R.id.cancelStickerAddTextView).setOnClickListener {
            hideSoftKeyboard()
            hideAddToStickerPackLayout()

        }
        findViewById<View>(R.id.doneStickerAddTextView).setOnClickListener(DoneStickerAddListener(this))
        cutChosenView = (findViewById<View>(R.id.chooseCropLayout))
        // A click hides the crop chooser and makes it unclickable again. It also starts
        // unclickable, below.
        cutChosenView.setOnClickListener {
            cutChosenView.isClickable = false
            cutChosenView.visibility = View.GONE
        }
        cutChosenView.isClickable = false
        findViewById<View>(R.id.stickersGalleryOpenGalleryTextView).setOnClickListener {


            // A pack takes new images only while it holds fewer than 30 webp files. At 30 the
            // gallery closes and a snackbar asks the user to remove some.
            if (PacksUtils.findFileWithExtensions(mainActivityConfig.currentStickerPathPack!!, "webp") < 30) {
                val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
                chooseFile.type = "image/*"
                // Request code 51 identifies this picker's result.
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
        findViewById<View>(R.id.closeGalleryStickersImageView).setOnClickListener {
            galleryStickersLayout.visibility = View.GONE
            overlayPackLayout.isClickable = false
            overlayPackLayout.setBackgroundColor(Color.TRANSPARENT)
        }
        // When the soft keyboard opens, the emoji popup toggles only if the add-to-pack layout is
        // not parked off the bottom of the screen.
        emojiPopup = EmojiPopup.Builder.fromRootView(findViewById(R.id.previewStickerToAddLayout)).setOnSoftKeyboardOpenListener { keyBoardHeight ->
            if (addStickerToPackLayout.translationY != ScreenDimentionsReader.getReader(this@MainActivity.applicationContext)!!.heigth) {
                emojiPopup!!.toggle()
            }


        }.setOnEmojiPopupDismissListener {
            // Dismissing the emoji popup also hides the keyboard opened for the emoji text field.
            val inputManager = (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            val view = findViewById<View>(R.id.emojicon_edit_text)
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }.build(findViewById<EditText>(R.id.emojicon_edit_text))

    }

    /**
     * Deletes the selected sticker from the open pack behind a modal progress dialog. It returns
     * early when no activity is held.
     */
    private class StickerDeleteListener(mainActivity: MainActivity) : RippleView.OnRippleCompleteListener {

        private var mActivity: MainActivity? = null

        init {
            mActivity = mainActivity

        }

        override fun onComplete(rippleView: RippleView) {


            if (mActivity == null) return
            class DeleteStickerThread constructor(
                    var activity: MainActivity
            ) : android.os.AsyncTask<Any, Int, Any?>() {

                /**
                 * The dialog is built when the task is constructed, which happens on the UI
                 * thread.
                 */
                internal var dialog = android.app.ProgressDialog(activity, R.style.DialogCustomTheme)

                override fun onPreExecute() {
                    dialog.setMessage(activity.getString(R.string.delete_sticker_progress))
                    // A non-cancelable dialog keeps the user from acting on the pack while files
                    // are removed.
                    dialog.setCancelable(false)
                    dialog.show()
                }

                override fun doInBackground(vararg params: Any): Any? {
                    (mActivity!!.previewStickersGridView.adapter as StickersPreviewAdapter).removeAt(mActivity!!.previewStickersGridView.currentSelectedPosition)
                    (mActivity!!.previewStickersGridView.adapter as StickersPreviewAdapter).notifyDataSetChanged()
                    IndexFileReader.removeStickerFromIndexFile(mActivity!!.mainActivityConfig.currentStickerPathPack!!, java.lang.Long.toString(mActivity!!.previewStickersGridView.currentSelectedStickerOptimizedName))
                    // Each sticker has variants 0 to 3. For each one the WhatsApp-extension file
                    // is deleted first, and because of && the webp file is tried only when that
                    // delete fails.
                    for (i in 0..3) {
                        if (!File(mActivity!!.mainActivityConfig.currentStickerPathPack + Constants.ROOT_PACKS + mActivity!!.previewStickersGridView.currentSelectedStickerOptimizedName + "_" + i + Constants.WHATSAPP_EXTENSION).delete()
                            && !File(mActivity!!.mainActivityConfig.currentStickerPathPack + Constants.ROOT_PACKS + mActivity!!.previewStickersGridView.currentSelectedStickerOptimizedName + "_" + i + Constants.WEBP_EXTENSION).delete()
                        ) {
                            try {
                                // Throwing and catching here only prints a stack trace when both
                                // deletes fail; nothing leaves the loop and the remaining variants
                                // are still tried.
                                throw Exception("sticker delete error")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                    return null
                }

                override fun onPostExecute(result: Any?) {
                    val editor = mActivity!!.getSharedPreferences("whatsapp_pref", Context.MODE_PRIVATE).edit()
                    editor?.putInt("current_sticker_selected", 4)
                    editor?.commit()
                    ((mActivity!!
                            .previewStickersGridView
                            .adapter) as StickersPreviewAdapter).notifyDataSetChanged()
                    dialog.dismiss()


                }
            }
            DeleteStickerThread(mActivity!!).execute()
        }
    }

    private class PackCreateStickerListener(mainActivity: MainActivity) : RippleView.OnRippleCompleteListener {

        private var mActivity: MainActivity? = null

        init {
            mActivity = mainActivity
        }

        override fun onComplete(rippleView: RippleView) {

            if (mActivity == null) return
            // Reusing the FAB click gives the same permission checks and tab-based branch as
            // tapping the button.
            mActivity!!.chooseImage.performClick()
        }


    }

    private class PackDeleteListener(mainActivity: MainActivity) : RippleView.OnRippleCompleteListener {

        private var mActivity: MainActivity? = null

        init {
            mActivity = mainActivity
        }

        override fun onComplete(rippleView: RippleView) {

            if (mActivity == null) return
            // The pack is deleted only after the positive button; the negative button does
            // nothing.
            MaterialAlertDialogBuilder(mActivity!!, R.style.Theme_MaterialComponents_Light_Dialog)
                    .setTitle(R.string.delete_pack_message)
                    .setPositiveButton(R.string.ok) { dialogInterface, j ->
                        try {
                            val pack = IndexFileReader.getPack(mActivity!!.mainActivityConfig.currentStickerPathPack!!)
                            val whatsapp = mActivity!!.applicationContext.getSharedPreferences("whatsapp_pref", android.content.Context.MODE_PRIVATE)
                            val editor = whatsapp?.edit()
                            if (File(mActivity!!.filesDir.toString() + android.content.Context.MODE_PRIVATE + "/" + java.lang.Long.toString(mActivity!!.previewStickersGridView.currentSelectedStickerOptimizedName) + ".png").exists()) {
                                File(mActivity!!.filesDir.toString() + android.content.Context.MODE_PRIVATE + "/" + java.lang.Long.toString(mActivity!!.previewStickersGridView.currentSelectedStickerOptimizedName) + ".png").delete()
                            }
                            // The hashed preference entry and the exported PNG are removed only
                            // when the pack's authors equal the current pack path.
                            if (pack!!.authors.equals(mActivity!!.mainActivityConfig.currentStickerPathPack)) {
                                editor?.remove(getHashedNameFromPackName(mActivity!!.mainActivityConfig.currentStickerPathPack!!))
                                File(WA_PATH + java.io.File.separator + mActivity!!.mainActivityConfig.currentStickerPathPack + ".png").delete()
                            }
                            WA_STICKER_PACKS.remove(pack)
                            File((mActivity!!.mainActivityConfig.currentStickerPathPack!!) + Constants.instance.localStickersDirectory + pack.STICKERS_PACK_NAME)
                                    .delete()

                        } catch (e: java.io.IOException) {
                            e.printStackTrace()
                            try {
                                throw java.lang.Exception("Exception while deleting pack exported: $e")
                            } catch (e1: Exception) {
                                e1.printStackTrace()
                            }

                        }

                        // The screen returns to the pack list whether or not the deletion threw an
                        // IOException.
                        mActivity!!.backToPacks()
                    }
                    .setNegativeButton(R.string.cancel, object : android.content.DialogInterface.OnClickListener {
                        override fun onClick(dialog: android.content.DialogInterface, which: Int) {
                        }
                    }).show()
        }

    }

    private class DoneStickerAddListener(mainActivity: MainActivity) : View.OnClickListener {

        private var mActivity: MainActivity? = null

        init {
            mActivity = mainActivity
        }

        override fun onClick(v: View) {

            if (mActivity == null) return


            // An empty text field shows the "cannot be empty" hint and adds nothing.
            if (android.text.TextUtils.isEmpty(mActivity!!.findViewById<android.widget.EditText>(R.id.emojicon_edit_text).getText().toString())) {
                mActivity!!.findViewById<View>(R.id.add_sticker_cannot_be_empty_text_view).visibility = View.VISIBLE
            } else {
                var toAdd: ArrayList<String>? = ArrayList()
                val lastUri = android.app.Activity.RESULT_OK

                object : android.os.AsyncTask<Any, Int, Any?>() {

                    override fun doInBackground(vararg params: Any): Any {
                        var i = 1
                        // i is shared by the loop and every task. It grows only in each task's
                        // onPostExecute.
                        while (i < lastUri) {
                            class StickerImageViewHandler : android.os.AsyncTask<Int, Int, Int?>() {


                                override fun onPreExecute() {
                                    // Progress UI setup and the gallery path lookup happen only
                                    // for the first image.
                                    if (i == 1) {
                                        mActivity!!.importedFromGalleryImage = getPathFromUri(lastUri, mActivity!!)
                                        mActivity!!.findViewById<View>(R.id.stickersGalleryCardView).visibility = View.GONE
                                        mActivity!!.findViewById<View>(R.id.progress_bar).background = android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
                                        mActivity!!.progressBar.visibility = View.VISIBLE

                                    }
                                }

                                override fun doInBackground(vararg params: Int?): Int {

                                    // Images that need resizing go through resizeAndCompressImage;
                                    // all others are decoded at full size below.
                                    if (StorageUtils.shouldResizeImage(lastUri, mActivity)) {
                                        toAdd!!.add(
                                                com.example.federico.stickercreator30.utility.StorageUtils.resizeAndCompressImage(
                                                        mActivity!!, lastUri
                                                )!!
                                        )

                                    } else {
                                        var mBitmap: Bitmap? = null
                                        try {
                                            val parcelFileDescriptor = mActivity!!.contentResolver.openFileDescriptor(lastUri, "r")
                                            val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
                                            mBitmap = android.graphics.BitmapFactory.decodeFileDescriptor(fileDescriptor)
                                            // The descriptor is closed right after decoding, since
                                            // the bitmap no longer needs it.
                                            parcelFileDescriptor.close()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                        // A failed decode leaves mBitmap null, and that image is
                                        // skipped without saving or adding a sticker.
                                        if (mBitmap != null) {

                                            // Rotation is applied before saving, so the PNG and
                                            // the converted sticker share the same orientation.
                                            mBitmap = com.example.federico.stickercreator30.utility.ImageUtility.rotateImageIfRequired(
                                                    mActivity!!, mBitmap, lastUri
                                            )
                                            val currentSize = (mActivity!!.previewStickersGridView.adapter as StickersPreviewAdapter).data.size
                                            // The current millisecond count names both the saved
                                            // PNG and the Sticker entry, tying the two together.
                                            val currentTimeStamp = java.lang.Long.toString(System.currentTimeMillis())
                                            val os: java.io.OutputStream
                                            try {
                                                os = java.io.FileOutputStream(mActivity!!.mainActivityConfig.currentStickerPathPack + "/" + currentTimeStamp + ".png")
                                                // PNG ignores the quality value, so 100 only fills
                                                // the parameter.
                                                mBitmap!!.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os)

                                                os.flush()
                                                os.close()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }

                                            // Adapter changes and view updates must run on the
                                            // main thread, not in doInBackground.
                                            mActivity!!.runOnUiThread(Runnable {
                                                if (i == 1) {
                                                    mActivity!!.progressBar.visibility = View.GONE
                                                }

                                                var sticker = Sticker(currentTimeStamp) //add passed sticker to data
                                                (mActivity!!.previewStickersGridView.adapter as StickersPreviewAdapter).add(sticker)
                                                if (mActivity != null) {
                                                    (mActivity!!.previewStickersGridView.adapter as StickersPreviewAdapter).notifyDataSetChanged()

                                                }


                                                val path = mActivity!!.mainActivityConfig.currentStickerPathPack + "/" + currentTimeStamp.toString() + "bm.png"
                                                // The position comes after the existing stickers:
                                                // with 5 in the preview and i = 2, order is 6.
                                                val order = currentSize + (i - 1)
                                                WAStickerConverter().convertAsync(mBitmap!!, path, mActivity!!.findViewById<EditText>(R.id.emojicon_edit_text)
                                                        .text.toString(), mActivity!!.mainActivityConfig.currentStickerPathPack, order)


                                                if (mActivity != null) {
                                                    // Only after the last image is the form reset, the
                                                    // add-to-pack layout parked off screen and the
                                                    // keyboard hidden.
                                                    if (i >= lastUri) {
                                                        mActivity!!.findViewById<EditText>(R.id.emojicon_edit_text).setText("")
                                                        mActivity!!.findViewById<View>(R.id.add_sticker_cannot_be_empty_text_view).visibility = View.GONE
                                                        mActivity!!.findViewById<View>(R.id.buttonsOverlayLayout).isClickable = false
                                                        mActivity!!.findViewById<View>(R.id.buttonsOverlayLayout).setBackgroundColor(Color.TRANSPARENT)
                                                        mActivity!!.findViewById<View>(R.id.addStickerToPackLayout).translationY = ScreenDimentionsReader.getReader(mActivity!!.applicationContext)!!.heigth.toFloat()
                                                        mActivity!!.findViewById<View>(R.id.addStickerToPackLayout).alpha = 0f
                                                        mActivity!!.findViewById<View>(R.id.add_sticker_cannot_be_empty_text_view).visibility = View.GONE

                                                        mActivity!!.hideSoftKeyboard()
                                                        mActivity!!.findViewById<View>(R.id.previewStickerToAddLayout).visibility = View.INVISIBLE
                                                        mActivity!!.importedFromGalleryImage = null
                                                        // Setting i to lastUri ends the outer loop.
                                                        i = lastUri

                                                    }
                                                }

                                                // This restores the white progress bar background,
                                                // which was made transparent for the first image.
                                                mActivity!!.findViewById<View>(R.id.progress_bar).background = android.graphics.drawable.ColorDrawable(Color.WHITE)
                                            })
                                        }
                                    }
                                    return 0
                                }


                                override fun onPostExecute(result: Int?) {
                                    // The counter moves on only after a task finishes, so the next
                                    // image's order and first-image checks see the new value.
                                    i = i + 1

                                }
                            }

                            StickerImageViewHandler().execute()
                        }

                        return -1
                    }
                }.execute()




            }
        }
    }
}
