/*
 * Reacts to a finished ripple on the new-sticker control by checking whether the pack at
 * `mainActivityConfig.positionPack` in `whatsAppAdapterData()` is animated. Animated packs get an
 * in-layout dialog view whose source buttons are wired to listeners that each receive this object.
 * Static packs go through `PacksUtils.createNewStickerFromPack`, whose callback opens a source
 * chooser backed by four lambdas. Any `CustomException` along the way becomes an info snackbar.
 */
package com.example.federico.stickercreator30

import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import com.andexert.library.RippleView
import com.example.federico.stickercreator30.utility.CustomException
import com.example.federico.stickercreator30.utility.DialogsUtility
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.StorageUtils

internal class RippleCompleteListener(private val mainActivity: MainActivity) : RippleView.OnRippleCompleteListener {
    /**
     * Lets the listener objects created below, which are given this instance, reach the same
     * activity.
     */
    internal val activity: MainActivity get() = mainActivity
    override fun onComplete(rippleView: RippleView) {
        try {
            // Only CustomException is caught below; a bad index here propagates to the caller.
            val animated = mainActivity.whatsAppAdapterData()[mainActivity.mainActivityConfig.positionPack].animated
            if (animated) {
                // The dialog is a view in the activity's layout that is shown by switching its
                // visibility, and a click on that view itself goes to `DismissDialogListener`.
                val dialog = mainActivity.findViewById<View>(R.id.newAnimatedStickerDialog)
                dialog.visibility = View.VISIBLE
                mainActivity.findViewById<View>(R.id.newAnimatedStickerDialog).setOnClickListener(DismissDialogListener(this))
                mainActivity.findViewById<View>(R.id.animatedStickerFromFramesButton).setOnClickListener(AnimatedStickerListener(this))
                mainActivity.findViewById<View>(R.id.animatedStickerFromGifButton).setOnClickListener(PickGifListener(this))
                mainActivity.findViewById<View>(R.id.animatedStickerFromVideoButton).setOnClickListener(PickVideoListener(this))
                mainActivity.findViewById<View>(R.id.animatedStickerFromWebButton).setOnClickListener(WebSearchListener(this))

            } else {
                val packName = mainActivity.whatsAppAdapterData()[mainActivity.mainActivityConfig.positionPack].title
                // Requires `mainActivityConfig.activity` to be non-null; a null here throws
                // `NullPointerException`, which the `CustomException` handler below does not
                // catch.
                PacksUtils.createNewStickerFromPack(packName, mainActivity.mainActivityConfig.activity!!, {
                    Log.d("mainactivity", "creating for not animated")
                    // The four lambdas are handed over in this order: gallery image pick, blank
                    // canvas, web search and cloud search.
                    DialogsUtility.showNewStickerSource({
                        val pickImageIntent = Intent(Intent.ACTION_GET_CONTENT)
                        pickImageIntent.type = "image/*"
                        // The picked image comes back through the activity's result callback with
                        // request code 33, so that handler must match this number.
                        mainActivity.mainActivityConfig.activity!!.startActivityForResult(pickImageIntent, 33)
                        mainActivity.mainActivityConfig.activity!!.overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
                    }, {
                        Log.d("mainActivity", "creating from empty sticker")
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setClass(mainActivity, EmojiActivity::class.java)
                        // `ARGB_8888` gives a fully transparent 512×512 canvas, which is saved to
                        // the temp directory so that only its path string travels in the intent.
                        val fileName = StorageUtils
                                .saveBitmapToTmpDir(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888), "tmp_empty_", mainActivity)
                        intent.putExtra("choosenBitmap", fileName.toString())
                        // Passes how many stickers the preview grid currently shows, or 0 when the
                        // grid has no adapter.
                        intent.putExtra("stickers_in_pack", mainActivity.previewStickersGridView.adapter?.itemCount ?: 0)
                        intent.putExtra("pack_name", mainActivity.mainActivityConfig.currentStickerPathPack!!)
                        mainActivity.startActivity(intent)
                    }, {
                        Log.d("mainActivity", "creating from web search")
                        val webSearchIntent = Intent(Intent.ACTION_VIEW)
                        webSearchIntent.setClass(mainActivity, WebSearchActivity::class.java)
                        webSearchIntent.putExtra("creating_from_pack", true)
                        webSearchIntent.putExtra("creating_static_sticker", true)
                        // `WEB_SEARCH_STATIC` and `CLOUD_SEARCH_STATIC` let the result handler
                        // tell these two sources apart, while both send the same
                        // `creating_from_pack` and `creating_static_sticker` extras.
                        mainActivity.startActivityForResult(webSearchIntent, mainActivity.WEB_SEARCH_STATIC)
                        mainActivity.overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
                    }, {
                        val cloudSearchIntent = Intent(Intent.ACTION_VIEW)
                        cloudSearchIntent.setClass(mainActivity, CloudActivity::class.java)
                        cloudSearchIntent.putExtra("creating_from_pack", true)
                        cloudSearchIntent.putExtra("creating_static_sticker", true)
                        mainActivity.startActivityForResult(cloudSearchIntent, mainActivity.CLOUD_SEARCH_STATIC)
                        mainActivity.overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
                    }, mainActivity)
                })
           }
        } catch (e: CustomException) {
            // The exception supplies both the message code and the snackbar duration, so each
            // thrower decides how long its message stays visible.
            mainActivity.showInfoSnackBar(e.messageCode, e.snackBarDuration)
        }
    }
}
