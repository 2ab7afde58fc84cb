/*
 * Builds the app's dialogs as views on the host activity: a rating prompt, two image-source
 * pickers, a GIF frame picker, a sticker-source chooser and the create/rename pack dialog. The
 * picker methods do not inflate anything; they find overlay views already in the activity's
 * layout, attach click and seek listeners, and toggle visibility and alpha. A chosen GIF frame is
 * read back from the frame ImageView, saved through cropGifFrame, and passed to a caller-supplied
 * launchCrop callback. showImageSourceDialog and the two GIF methods attach listeners to the same
 * view ids, so whichever runs last owns those clicks.
 */
package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.FragmentManager
import com.example.federico.stickercreator30.CropActivity
import com.example.federico.stickercreator30.CropFormActivity
import com.example.federico.stickercreator30.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import pl.droidsonroids.gif.GifDrawable

object DialogsUtility {

    /**
     * Builds the layout in code: a centred description above a horizontal row holding the rate
     * button, two padded empty TextViews as a gap, and the decline button. When editor is
     * non-null, the "dialogShowed" flag is written whichever button is later pressed.
     */
    fun showRateDialog(editor: SharedPreferences.Editor?, activity: Activity, context: Context?) {
        val alertDialog = AlertDialog.Builder(context).create()

        // Not cancelable, so back and outside touches do nothing and only the two buttons close
        // the dialog.
        alertDialog.setCancelable(false)

        alertDialog.setTitle(activity.getString(R.string.rate_app_title))

        val contentLayout = LinearLayout(activity)
        val contentLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        contentLayout.orientation = LinearLayout.VERTICAL
        contentLayout.layoutParams = contentLayoutParams

        val rateButton = Button(activity.applicationContext)
        rateButton.text = activity.getString(R.string.rate_app_button)
        rateButton.setOnClickListener {
            try {
                // Opens the store listing for this package through the market scheme; the dismiss
                // below runs whether or not an activity handled the intent.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
            } catch (e: ActivityNotFoundException) {
                // no app store on the device
                e.printStackTrace()
            }
            alertDialog.dismiss()
        }
        val noThanksButton = Button(activity.applicationContext)
        noThanksButton.text = activity.getString(R.string.rate_app_negative)
        noThanksButton.setOnClickListener {
            alertDialog.dismiss()
        }
        val textDescription = TextView(activity.applicationContext)
        textDescription.setTextColor(Color.BLACK)
        textDescription.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textDescription.text = activity.getString(R.string.rate_app_description)
        textDescription.setPadding(0, 0, 0, 10)

        //spazi vuoti
        val spaceText1 = TextView(activity.applicationContext)
        spaceText1.textAlignment = View.TEXT_ALIGNMENT_CENTER
        spaceText1.setPadding(10, 10, 10, 10)
        val spaceText2 = TextView(activity.applicationContext)
        spaceText2.textAlignment = View.TEXT_ALIGNMENT_CENTER
        spaceText2.setPadding(10, 10, 10, 10)


        rateButton.setBackgroundColor(Color.TRANSPARENT)
        noThanksButton.setBackgroundColor(Color.TRANSPARENT)
        rateButton.setTextColor(Color.GREEN)
        noThanksButton.setTextColor(Color.RED)
        rateButton.textAlignment = View.TEXT_ALIGNMENT_CENTER
        noThanksButton.textAlignment = View.TEXT_ALIGNMENT_CENTER

        //setting up bottom buttons layout
        val bottomLayout = LinearLayout(activity)
        val bottomLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        bottomLayout.gravity = Gravity.CENTER
        bottomLayout.orientation = LinearLayout.HORIZONTAL
        bottomLayout.layoutParams = bottomLayoutParams

        contentLayout.addView(textDescription)

        bottomLayout.addView(rateButton)
        bottomLayout.addView(spaceText1)
        bottomLayout.addView(spaceText2)
        bottomLayout.addView(noThanksButton)

        contentLayout.addView(bottomLayout)

        //setting margins
        val left = 10
        val top = 50
        val right = 10
        val bottom = 10

        // The four integers are the spacing around the custom view inside the dialog frame; the
        // larger top value separates the content from the title row.
        alertDialog.setView(contentLayout, left, top, right, bottom)

        alertDialog.setIcon(R.mipmap.ic_launcher)
        alertDialog.show()

        // commit writes synchronously, so the flag is stored by the time this method returns, even
        // if the user never taps a button.
        if (editor != null) {
            editor.putBoolean("dialogShowed", true)
            editor.commit()
        }
    }


    /**
     * Shows the overlay and card and wires the buttons. Gallery and GIF both fire
     * ACTION_GET_CONTENT with the same requestCode, so the activity's result handler must tell a
     * GIF from a still image by the returned content. launchCrop receives requestCode == 1 as its
     * first argument.
     */
    fun showImageSourceDialog(requestCode: Int, activity: Activity, fragmentManager: FragmentManager, showLoading: (Boolean) -> Unit, launchCrop: (Boolean, Uri, Boolean) -> Unit) {
        val fileImageFromGif: String? = null

        // overlay is the dimmed background, mainView the source card, and innerGifFrameView the
        // frame-picker panel, which is hidden with alpha and clickability rather than visibility.
        val overlay = activity.findViewById<View>(R.id.chooseImageSourceLayout)
        val mainView = activity.findViewById<View>(R.id.chooseImageSourceCardView)
        val innerGifFrameView = activity.findViewById<View>(R.id.chooseImageSourceCropDialog)

        //setting up dialog with onClick listeners
        overlay.setOnClickListener {
            overlay.visibility = View.GONE
            mainView.visibility = View.GONE
            innerGifFrameView.alpha = 0f
            innerGifFrameView.isClickable = false
        }

        activity.findViewById<View>(R.id.imageSorceGalleryButton).setOnClickListener {
            overlay.visibility = View.GONE
            mainView.visibility = View.GONE
            innerGifFrameView.alpha = 0f
            innerGifFrameView.isClickable = false
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
            activity.startActivityForResult(intent, requestCode)
        }
        // Unlike the gallery branch, this leaves the frame panel's alpha unchanged, because the
        // GIF result leads to showGifCrop, which reuses that panel.
        activity.findViewById<View>(R.id.imageSourceGifButton).setOnClickListener {
            overlay.visibility = View.GONE
            mainView.visibility = View.GONE
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/gif" }
            activity.startActivityForResult(intent, requestCode)
        }
        // These two listeners are replaced by the ones set in showGifCrop or showGifCropSplash,
        // because setOnClickListener keeps only the last listener set on a view.
        activity.findViewById<View>(R.id.smartCutFrameChooseLayout).setOnClickListener {
            overlay.visibility = View.GONE
            innerGifFrameView.alpha = 0f
            innerGifFrameView.isClickable = false

            if (fileImageFromGif != null) {
                val imageViewFrame = activity.findViewById<ImageView>(R.id.chooseFrameImageView)
                launchCrop(requestCode == 1, cropGifFrame(imageViewFrame, activity), true)
            }
        }
        activity.findViewById<View>(R.id.formCropFrameChooseLayout).setOnClickListener {
            overlay.visibility = View.GONE
            innerGifFrameView.alpha = 0f
            innerGifFrameView.isClickable = false

            if (fileImageFromGif != null) {
                val imageViewFrame = activity.findViewById<ImageView>(R.id.chooseFrameImageView)
                launchCrop(requestCode == 1, cropGifFrame(imageViewFrame, activity), false)
            }
        }

        //showing dialog
        overlay.visibility = View.VISIBLE
        mainView.visibility = View.VISIBLE
    }

    /**
     * Captures whatever frame the ImageView is showing at the moment of the tap, so the saved
     * image matches the seek bar position. toBitmap copies the drawable into an ARGB_8888 bitmap,
     * which keeps transparency. The Uri returned by saveBitmapToTmpDir is what launchCrop
     * receives.
     */
    private fun cropGifFrame(imageView: ImageView, context: Context): Uri {
        val bitmap = imageView.drawable.toBitmap(config = Bitmap.Config.ARGB_8888)
        return StorageUtils.saveBitmapToTmpDir(bitmap, "from_gif", context)
    }

    /**
     * Precondition: the overlay views from showImageSourceDialog must be in the activity layout. A
     * null stream from the content resolver fails at the !! with a NullPointerException before any
     * view is touched.
     */
    @Throws(IOException::class)
    fun showGifCrop(activity: Activity, gifUri: Uri, requestCode: Int, launchCrop: (Boolean, Uri, Boolean) -> Unit) {

        val inputStream = activity.contentResolver.openInputStream(gifUri)
        var fileImageFromGif: String? = null
        val gifUtl = GifUtility()
        //save gif on sd card
        fileImageFromGif = gifUtl.saveAnimatedGifToTMP(inputStream!!, activity)


        // Declared before the listeners and assigned further down. The lambdas capture the
        // variable itself, not its value, so once it is set they use the loaded drawable.
        var gifDrawable: GifDrawable? = null

        val overlay = activity.findViewById<View>(R.id.chooseImageSourceLayout)
        val innerGifFrameView = activity.findViewById<View>(R.id.chooseImageSourceCropDialog)

        //setting up dialog with onClick listeners
        overlay.setOnClickListener { _ ->
            overlay.visibility = View.GONE

            innerGifFrameView.alpha = 0f
            innerGifFrameView.isClickable = false
            gifDrawable?.recycle()
        }

        //setting seekbar listener
        activity.findViewById<SeekBar>(R.id.chooseFrameSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires for both user drags and the programmatic progress set below, which is how the
            // middle frame appears when the panel opens.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fileImageFromGif != null) {
                    val imageViewFrame = activity.findViewById<ImageView>(R.id.chooseFrameImageView)
                    try {
                        // Progress runs from 0 to max, the last frame's index; the guard keeps
                        // the seek within the frames.
                        if (gifDrawable?.numberOfFrames!! > progress) {
                            imageViewFrame.setImageBitmap(gifDrawable?.seekToFrameAndGet(progress)!!)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })


        // The file must exist before GifDrawable reads it. On failure only a Snackbar is shown;
        // the panel stays hidden, and the frame buttons further down are still rebound.
        if (fileImageFromGif != null && File(fileImageFromGif).exists()) {
            Log.d("gif", "path $fileImageFromGif")
            gifDrawable = GifDrawable(File(fileImageFromGif))
            val seekBar = activity.findViewById<SeekBar>(R.id.chooseFrameSeekBar)
            // Max is set before progress so the progress is not clamped to an older, smaller max.
            // For example, 9 frames gives max 8, the last frame's index, and a starting progress
            // of 4 (integer division).
            seekBar.max = gifDrawable?.numberOfFrames!! - 1
            // The progress assignment triggers onProgressChanged only when it differs from the
            // bar's current value. If the bar already sits at that index, the ImageView keeps its
            // previous content.
            seekBar.progress = gifDrawable?.numberOfFrames!! / 2
            overlay.visibility = View.VISIBLE
            innerGifFrameView.alpha = 1f
            innerGifFrameView.isClickable = true
        } else {
            Log.d("gif", "can't load gif...")
            // The Snackbar is anchored to linearWelcomeMessage, so that view must exist in the
            // calling activity's layout.
            Snackbar.make(activity.findViewById(R.id.linearWelcomeMessage), activity.getText(R.string.generic_error), Snackbar.LENGTH_SHORT).show()
        }

        activity.findViewById<View>(R.id.smartCutFrameChooseLayout).setOnClickListener {
            overlay.visibility = View.GONE

            innerGifFrameView.alpha = 0f
            innerGifFrameView.isClickable = false

            if (fileImageFromGif != null) {
                val imageViewFrame = activity.findViewById<ImageView>(R.id.chooseFrameImageView)
                // The frame is saved before gifDrawable is recycled below, so the bitmap is read
                // while the drawable is still live.
                val croppedFrameUri = cropGifFrame(imageViewFrame, activity)
                // The third argument selects the crop mode: true here for the smart-cut button,
                // false for the form-crop button below.
                launchCrop(requestCode == 1, croppedFrameUri, true)
            }
            gifDrawable?.recycle()
        }

        activity.findViewById<View>(R.id.formCropFrameChooseLayout).setOnClickListener {
            overlay.visibility = View.GONE

            innerGifFrameView.alpha = 0f
            innerGifFrameView.isClickable = false

            if (fileImageFromGif != null) {
                val imageViewFrame = activity.findViewById<ImageView>(R.id.chooseFrameImageView)
                val croppedFrameUri = cropGifFrame(imageViewFrame, activity)
                launchCrop(requestCode == 1, croppedFrameUri, false)
            }
            gifDrawable?.recycle()
        }
    }

    /**
     * Same flow as showGifCrop, but without a request code. launchCrop receives the frame Uri
     * together with the activity class to open, CropActivity for smart cut and CropFormActivity
     * for form crop.
     */
    @Throws(FileNotFoundException::class)
    fun showGifCropSplash(activity: Activity, imageUri: Uri, launchCrop: (Uri, Class<*>) -> Unit) {

        val inputStream = activity.contentResolver.openInputStream(imageUri)
        var fileImageFromGif: String? = null
        val gifUtl = GifUtility()
        //save gif on sd card
        fileImageFromGif = gifUtl.saveAnimatedGifToTMP(inputStream!!, activity)


        var gifDrawable: GifDrawable? = null

        val overlay = activity.findViewById<View>(R.id.chooseImageSourceLayout)
        val innerGifFrameView = activity.findViewById<View>(R.id.chooseImageSourceCropDialog)

        //setting up dialog with onClick listeners
        overlay.setOnClickListener { _ ->
            overlay.visibility = View.GONE

            innerGifFrameView.alpha = 0f
            innerGifFrameView.isClickable = false
            gifDrawable?.recycle()
        }

        //setting seekbar listener
        activity.findViewById<SeekBar>(R.id.chooseFrameSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fileImageFromGif != null) {
                    val imageViewFrame = activity.findViewById<ImageView>(R.id.chooseFrameImageView)
                    try {
                        if (gifDrawable?.numberOfFrames!! > progress) {
                            imageViewFrame.setImageBitmap(gifDrawable?.seekToFrameAndGet(progress)!!)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })


        // Example: a GIF with 1 frame gives max 0 and progress 0, so the only frame is both the
        // range and the start.
        if (fileImageFromGif != null && File(fileImageFromGif).exists()) {
            Log.d("gif", "path $fileImageFromGif")
            gifDrawable = GifDrawable(File(fileImageFromGif))
            val seekBar = activity.findViewById<SeekBar>(R.id.chooseFrameSeekBar)
            seekBar.max = gifDrawable?.numberOfFrames!! - 1
            seekBar.progress = gifDrawable?.numberOfFrames!! / 2
            overlay.visibility = View.VISIBLE
            innerGifFrameView.alpha = 1f
            innerGifFrameView.isClickable = true
        } else {
            Log.d("gif", "can't load gif...")
            Snackbar.make(activity.findViewById(R.id.linearWelcomeMessage), activity.getText(R.string.generic_error), Snackbar.LENGTH_SHORT).show()
        }

        activity.findViewById<View>(R.id.smartCutFrameChooseLayout).setOnClickListener {
            overlay.visibility = View.GONE

            innerGifFrameView.alpha = 0f
            innerGifFrameView.isClickable = false

            // With fileImageFromGif null, nothing is launched, but the overlay is still hidden and
            // the drawable recycled.
            if (fileImageFromGif != null) {
                val imageViewFrame = activity.findViewById<ImageView>(R.id.chooseFrameImageView)
                launchCrop(cropGifFrame(imageViewFrame, activity), CropActivity::class.java)
            }
            gifDrawable?.recycle()
        }

        activity.findViewById<View>(R.id.formCropFrameChooseLayout).setOnClickListener {
            overlay.visibility = View.GONE

            innerGifFrameView.alpha = 0f
            innerGifFrameView.isClickable = false

            if (fileImageFromGif != null) {
                val imageViewFrame = activity.findViewById<ImageView>(R.id.chooseFrameImageView)
                launchCrop(cropGifFrame(imageViewFrame, activity), CropFormActivity::class.java)
            }
            gifDrawable?.recycle()
        }
    }

    /**
     * The layout is made visible first and the listeners attached afterwards. Each source button
     * hides the layout before calling its callback, so a callback that opens another view does not
     * have this one covering it. A background tap closes it without calling anything.
     */
    fun showNewStickerSource(galleryFunction: () -> Unit, emptyFunction: () -> Unit, webFunction: () -> Unit, cloudFunction: () -> Unit, activity: Activity) {

        //setting up dialog with onClick listeners
        val sourceLayout = activity.findViewById<View>(R.id.chooseSourceFromStickerLayout)
        //showing dialog
        sourceLayout.visibility = View.VISIBLE

        // The view is looked up again by id in each listener instead of using sourceLayout; it
        // resolves to the same view.
        activity.findViewById<View>(R.id.chooseSourceFromStickerLayout).setOnClickListener {
            activity.findViewById<View>(R.id.chooseSourceFromStickerLayout).visibility = View.GONE
        }

        activity.findViewById<View>(R.id.imageSorceForStickerGalleryButton).setOnClickListener {
            activity.findViewById<View>(R.id.chooseSourceFromStickerLayout).visibility = View.GONE
            galleryFunction()
        }

        activity.findViewById<View>(R.id.imageSourceForEmptyStickerButton).setOnClickListener {
            activity.findViewById<View>(R.id.chooseSourceFromStickerLayout).visibility = View.GONE
            emptyFunction()
        }

        activity.findViewById<View>(R.id.staticStickerFromWebButton).setOnClickListener {
            activity.findViewById<View>(R.id.chooseSourceFromStickerLayout).visibility = View.GONE
            webFunction()
        }

        activity.findViewById<View>(R.id.staticStickerFromCloudButton).setOnClickListener {
            activity.findViewById<View>(R.id.chooseSourceFromStickerLayout).visibility = View.GONE
            cloudFunction()
        }

    }

    /**
     * Build an Alert Dialog with:
     * - input to write the title
     * - switch to create animated from cloud sticker pack if enabled
     * - warn user about animated import if enabled
     */
    fun buildCreatePackDialog(activity: Activity, renamingPack: Boolean,
                              hideSoftKeyboard: () -> Unit,
                              input: EditText,
                              animatedSwitch: SwitchMaterial): androidx.appcompat.app.AlertDialog.Builder {
        // Only configures and returns the builder. The caller adds the buttons and shows the
        // dialog, and reads the title from input and the choice from animatedSwitch, which is why
        // those views are passed in.
        val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
        builder.setTitle(if (renamingPack) activity.getString(R.string.rename) else activity.getString(R.string.new_pack))
        with(input) {
            hint = activity.getString(R.string.create_new_pack_title)
            // The callback runs each time the field gains focus; losing focus does nothing here.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) hideSoftKeyboard()
            }
            // Padding values are in pixels, not dp, so the spacing shrinks on denser screens.
            setPadding(30, 60, 30, 50)
        }
        with(animatedSwitch) {
            text = activity.getString(R.string.creating_animated_pack)
            setPadding(30, 60, 30, 50)
        }

        val layout = LinearLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
        }
        // input must not already have a parent, because addView throws IllegalStateException for a
        // view that is still attached elsewhere. Reusing the same EditText across dialogs
        // therefore needs it detached first.
        layout.addView(input)
        // When renaming, only the title field is shown, since the animated choice applies only
        // when a pack is first created.
        if (!renamingPack) {
            val sp = activity.getSharedPreferences("stickers_settings_cloud", Context.MODE_PRIVATE)
            // Add the switch to create animated from cloud download only if enabled
            if (sp.getBoolean("anim_fully_enabled", false)) {
                layout.addView(animatedSwitch)

                // Warn user about the import
                val warningText = TextView(activity).apply {
                    text = activity.getString(R.string.animated_warning_importing)
                    setPadding(30, 4, 30, 50)
                    setTextColor(activity.getColor(R.color.text_warning_color))
                    textSize = 13f
                }
                layout.addView(warningText)
            }
        }
        // The switch is added only inside the branch above, so callers reading
        // animatedSwitch.isChecked get whatever state it held before this call when it was not
        // shown.
        builder.setView(layout)
        return builder
    }
}
