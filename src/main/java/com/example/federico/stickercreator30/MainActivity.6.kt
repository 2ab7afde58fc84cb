package com.example.federico.stickercreator30

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.federico.stickercreator30.utility.FirebaseAnalyticsLogger
import com.example.federico.stickercreator30.utility.GifUtility
import com.example.federico.stickercreator30.utility.LogItem
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.utility.video_trimmer.library.utils.TrimVideo
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var galleryStickersLayout: View
    private lateinit var firebaseLogger: FirebaseAnalyticsLogger
    lateinit var mainActivityConfig: MainActivityConfig
    val PICK_GIF_FOR_ANIMATED_STICKER: Int
    val PICK_VIDEO_FOR_ANIMATED_STICKER: Int
    val WEB_SEARCH: Int
    val WEB_SEARCH_STATIC: Int
    val CLOUD_SEARCH_STATIC: Int

    // Reacts to results returned by other screens (gallery, GIF, video trimming,
    // web and cloud searches) and continues the sticker creation from there.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Each request code is tested with a separate if, not else-if, so one result can reach
            // several branches if constants share a value.
            if (requestCode == 1) {
                if (data==null){
                    overridePendingTransition(R.anim.left_in, R.anim.right_out)
                    return
                }
                else{
                    showChooseCropDialog(data.data, true, 1)
                }

            }
            if (requestCode == 51) {
                if (data==null){
                    overridePendingTransition(R.anim.none_animation, R.anim.new_sticker_out)
                    return
                }
                else{
                    val selectedImage = data.data
                    // The overlay becomes a dismiss target and is darkened only while the gallery
                    // stickers layout is not GONE.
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
                            // delay suspends on the main dispatcher, so the loading UI can draw
                            // before the sticker is created on the same thread.
                            delay(200)
                            // A second stream is opened here because the one passed to uriIsGif
                            // has already been read. A file that is not a GIF is ignored and
                            // nothing is shown.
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
                    // The destination drops the last character of the tmp directory path, so
                    // "cache/tmp/" is passed as "cache/tmp". The result comes back under
                    // TrimVideo.VIDEO_TRIMMER_REQ_CODE.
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
                        .start(this@MainActivity as Activity)
                }
            }
            if (requestCode == TrimVideo.VIDEO_TRIMMER_REQ_CODE) {
                // A trimmer result with null data is dropped without the exit transition.
                data?.let { it ->
                    firebaseLogger.log(LogItem("video for animated", "creating-sticker"))

                    // Only the last path segment of the trimmed path is used, in the line after
                    // the logs.
                    val uri = Uri.parse(TrimVideo.getTrimmedVideoPath(it))
                    Log.d("videotrimmer", "video trimmed: $uri")
                    Log.d("videotrimmer", "video trimmed: ${uri.lastPathSegment}")
                    // The trimmer was told to write into the tmp directory, so the result is
                    // looked up there by file name alone. This relies on getTmpDirectory ending
                    // with a separator, which the concatenation needs.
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

            if (requestCode == WEB_SEARCH) {
                // Null data is ignored here, with no exit transition, unlike the other request
                // codes.
                if (data != null) {
                    firebaseLogger.log(LogItem("web for animated", "creating-sticker"))

                    val stream = contentResolver.openInputStream(
                        Uri.fromFile(
                            File(data.getStringExtra("selected"))
                        )
                    )!!
                    android.util.Log.d(
                        "webgifsearch",
                        "gif path: ${data.getStringExtra("selected")}"
                    )
                    if (GifUtility().uriIsGif(stream)) {
                        GlobalScope.launch(Dispatchers.Main) {
                            loadingUi(true, true)
                            delay(200)
                            // This reopens the same file, because the stream used for the GIF
                            // check has already been read.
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

            if (requestCode == WEB_SEARCH_STATIC) {
                if (data==null){
                    overridePendingTransition(R.anim.left_in, R.anim.right_out)
                    return
                }else{
                    firebaseLogger.log(LogItem("video for static", "creating-sticker"))
                    val selectedImage = Uri.fromFile(File(data.getStringExtra("selected")))

                    // These argument pairs match the direct gallery requests: from a pack behaves
                    // like request 33, otherwise like request 1.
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
                    // This uses the same pack and non-pack mapping as the web search result above.
                    if (data.getBooleanExtra("creating_from_pack", false)) {
                        showChooseCropDialog(selectedImage, false, 33)
                    }
                    else {
                        showChooseCropDialog(selectedImage, true, 1)
                    }
                }

            }
        } else {
            // Any cancelled or failed result plays the exit animation, whatever the request code.
            overridePendingTransition(R.anim.none_animation, R.anim.new_sticker_out)
        }
    }

    /**
     * The pack path must be non-null, since the !! throws otherwise. Only .webp files are counted,
     * so a pack with 29 accepts one more sticker and a pack with 30 shows the snackbar.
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
            // The gallery layout is closed before the snackbar appears, so the user is returned to
            // the pack view.
            hideGalleryStickersLayout()
            showInfoSnackBar(R.string.pack_max_size_please_remove, Snackbar.LENGTH_SHORT)
        }
    }
}
