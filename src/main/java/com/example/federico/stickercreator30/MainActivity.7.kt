package com.example.federico.stickercreator30

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.example.federico.stickercreator30.adapters.GridAdapterPreviewStickers
import com.example.federico.stickercreator30.guide_slides.WhatsAppPackGuideActivity
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Hosts the sticker pack screen: the add/edit sticker sheet, its dim overlay, emoji entry and the
 * gallery layout.
 */
class MainActivity : AppCompatActivity() {

    private var emojiPopup: EmojiPopup? = null
    private lateinit var mainActivityConfig: MainActivityConfig
    lateinit var previewStickersGridView: RecyclerView
    private lateinit var addStickerToPackLayout: View
    private lateinit var galleryStickersLayout: View
    private lateinit var overlayPackLayout: View
    lateinit var welcomeLayout: LinearLayout
    lateinit var bottomAppBar: BottomNavigationView

    private fun showAddStickerToPackLayout(imageUri: Uri) {
        this.mainActivityConfig.addingStickerUri = imageUri

        var options = RequestOptions()
            .signature(ObjectKey(System.currentTimeMillis()))
            .priority(Priority.HIGH)

        val stickerToAddImageView = findViewById<ImageView>(R.id.previewStickerToAddimageView)

        // positionPack must be a valid index into the adapter data, or get throws.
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

        // An index of -1 means a new sticker is being added; any other value is the position of an
        // existing sticker being edited, which is when delete and edit apply.
        if (this.mainActivityConfig.changingEmojiIndex != -1) {
            deleteStickerImageView.alpha = 1.0F
            editStickerImageView.alpha = 1.0F
        } else {
            // The icons are only made transparent and stay clickable, so each click listener
            // checks the index again.
            deleteStickerImageView.alpha = 0.0F
            editStickerImageView.alpha = 0.0F
        }

        // Stickers in animated packs cannot be edited, so this overrides the alpha set above.
        if ((whatsAppAdapterData()).get(this.mainActivityConfig.positionPack).animated) {
            editStickerImageView.alpha = 0.0F
        }

        deleteStickerImageView.setOnClickListener {
            if (this.mainActivityConfig.changingEmojiIndex != -1) {
                launchRemoveStickerDialog(this.mainActivityConfig.changingEmojiIndex)
            }
        }

        editStickerImageView.setOnClickListener {
            // Alpha is the only thing marking edit as unavailable, so a click on the invisible
            // icon has to be ignored here.
            if (editStickerImageView.alpha != 0.0f && this.mainActivityConfig.changingEmojiIndex != -1) {
                this.mainActivityConfig.currentStickerPath =
                    this.mainActivityConfig.addingStickerUri!!.path.toString()
                editSticker(true)
            }
        }

        this.addStickerToPackLayout.translationY = 0.0F
        // The layout only takes clicks once the 150 ms fade-in has finished.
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

        if (this.mainActivityConfig.changingEmojiIndex != -1) {
            val emojiconEditText = findViewById<EmojiEditText>(R.id.emojicon_edit_text)
            val gridAdapterPreviewStickers = previewStickersGridView.adapter as GridAdapterPreviewStickers
            // In edit mode the field starts with the sticker's current emoji.
            emojiconEditText.setText(gridAdapterPreviewStickers.getStickerEmoji(this.mainActivityConfig.changingEmojiIndex))
        }
    }

    fun changeStickerEmojis() {
        try {
            val emojiList = PacksUtils.extractEmojiFromString(findViewById(R.id.emojicon_edit_text))
            // Only one or two emoji are accepted. Callers tell the cases apart by message: "emoji"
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
                throw Exception("emoji")
            }
        } catch (ex: Exception) {
            throw ex
        }
    }

    fun addStickerToPack(imageUri: Uri) {
        // The name has second resolution, for example 14 digits plus ".webp", so it is unique only
        // for additions made in different seconds.
        val sdf = SimpleDateFormat("yyyyMMddHHmmss")
        val currentDate = sdf.format(Date()).lowercase()
        var newFileName = currentDate + ".webp"

        val fileDst =
            File(this.mainActivityConfig.currentStickerPathPack + File.separator + newFileName)

        var fileThumbnail: File? = null

        val rval = PacksUtils.addStickerToPack(
            this.mainActivityConfig.currentStickerPathPack!!,
            this,
            imageUri,
            fileDst,
            fileThumbnail,
            currentPackIsAnimated()
        )

        refreshPackAdapter()

        val whatsAppAdapterData = whatsAppAdapterData()
        val packItem = (whatsAppAdapterData).get(this.mainActivityConfig.positionPack)

        PacksUtils.jsonStuff(
            fileDst,
            rval,
            this.mainActivityConfig.activity!!,
            findViewById(R.id.emojicon_edit_text),
            "stickers_creator_packs_info_whatsapp.json",
            this.mainActivityConfig.currentStickerPathPack!!,
            this.mainActivityConfig.publisherName,
            packItem.animated
        )

        asyncLoadStickersInPack()
    }

    fun hideAddToStickerPackLayout() {
        this.addStickerToPackLayout.alpha = 0.0F
        this.addStickerToPackLayout.isClickable = false

        // When the gallery is open, its own overlay was dimmed instead of the pack overlay, so
        // that one is cleared.
        if (this.galleryStickersLayout.visibility == View.GONE) {
            this.overlayPackLayout.setBackgroundColor(Color.TRANSPARENT)
        } else {
            findViewById<View>(R.id.overlayGalleryStickersView).setBackgroundColor(Color.TRANSPARENT)
        }

        // Moving the layout down by the full screen height keeps it off screen until
        // showAddStickerToPackLayout resets translationY to 0.
        this.addStickerToPackLayout.translationY =
            ScreenDimentionsReader.getReader(applicationContext)!!.heigth

        findViewById<EmojiEditText>(R.id.emojicon_edit_text).setText("")

        // The popup must have been created before this is called, or the !! throws.
        this.emojiPopup!!.dismiss()

        if (this.galleryStickersLayout.visibility == View.GONE) {
            this.overlayPackLayout.isClickable = false
        } else {
            val overlayGalleryStickers = findViewById<View>(R.id.overlayGalleryStickersView)
            overlayGalleryStickers.isClickable = false
        }

        // Resetting to -1 makes the next opening of the layout start in add mode.
        this.mainActivityConfig.changingEmojiIndex = -1
        findViewById<View>(R.id.doneStickerAddTextView).isClickable = true
    }

    private fun hideGalleryStickersLayout() {
        this.galleryStickersLayout.visibility = View.GONE
        this.overlayPackLayout.setBackgroundColor(Color.TRANSPARENT)
        this.overlayPackLayout.isClickable = false
    }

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
                    // chooseImage was lifted by the snackbar's height in onShown so the snackbar
                    // does not cover it. This moves it back.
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
        // This replaces the default activity transition with a fade.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

}
