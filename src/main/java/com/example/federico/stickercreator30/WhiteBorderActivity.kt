/*
 * Lets the user pick one of three versions of a loaded image (unchanged, with a blurred glow
 * outline, or with a solid outline), tint the outline, and save the chosen version as a sticker
 * before EndActivity is opened. onCreate loads the image from the "choosenBitmap" URI extra into
 * intentBitmap. Each later color change, from the seek bar or the invert menu item, rebuilds both
 * outlined previews from that same bitmap through addWhiteBorder and the stroke chain. Tapping a
 * preview sets one of three flags, and saveSticker reads the bitmap back from that preview's
 * ImageView. saveSticker passes the bitmap to the 512-pixel helpers and then to saveBitmapPNG,
 * which writes the file and records its path before EndActivity starts.
 */
package com.example.federico.stickercreator30

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.example.federico.stickercreator30.utility.BitmapResiser
import com.example.federico.stickercreator30.utility.BitmapStretcherToDims
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.google.android.material.snackbar.Snackbar
import com.rtugeek.android.colorseekbar.ColorSeekBar

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Objects

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WhiteBorderActivity : AppCompatActivity() {


    private lateinit var imageSolid: ImageView
    private lateinit var colorSeekBar: ColorSeekBar
    private lateinit var imageChoosen: ImageView
    private lateinit var imageWithBorder: ImageView
    /**
     * Color used by both outline builders. It starts as white, the seek bar sets it to any color,
     * and the invert menu item switches it between white and black.
     */
    private var borderColor: Int = 0
    /**
     * Source image for every preview rebuild. Its pixels are never drawn onto directly: each
     * rebuild starts from a scaled copy of it or from a fresh bitmap.
     */
    private lateinit var intentBitmap: Bitmap
    /**
     * Glow preview, the result of three addWhiteBorder passes. It is replaced, not edited, each
     * time the color changes.
     */
    private lateinit var borderdBitmap: Bitmap
    private lateinit var attentionRequiredAnimation:Animation
    /**
     * Absolute path of the last file written by saveBitmapPNG. saveSticker reads it afterwards for
     * the "webp_path" extra, so it must be set before that read.
     */
    private var webpImageFilePath: String? = null
    /**
     * Target side length in pixels for a saved sticker. The padded WEBP in saveBitmapPNG is
     * centered on half of this value.
     */
    private val STANDARD_DIMENSION = 512
    /**
     * Scale for the selected preview. deselectedAnimScale below is the scale for the other two
     * previews and for all three at start.
     */
    private val selectedAnimScale = 1.23f
    private val deselectedAnimScale = 0.65f
    /**
     * At most one of these three flags is true after a tap. Each click listener sets all three,
     * and saveSticker treats "none set" as "nothing chosen yet".
     */
    private var borderChoosen = false
    private var solidChoosen = false
    private var normalChoosen = false
    /**
     * Tracks which color the invert menu item applies next. It is not updated when the seek bar
     * picks a color.
     */
    private var isWhite = true

    /**
     * Builds all three previews from one loaded bitmap and wires the selection and color
     * listeners. The order matters: intentBitmap must be loaded before any preview is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        attentionRequiredAnimation=
            AnimationUtils.loadAnimation(application,
                R.anim.shake
            )

        title = getText(R.string.select_title)
        hidebars()
        var bitmap: Bitmap? = null
        val imageView = ImageView(this)
        try {
            // The later steps read intentBitmap directly, so on failure the activity is finished.
            bitmap = StorageUtils.loadBitmap(
                applicationContext,
                Uri.parse(intent.getStringExtra("choosenBitmap"))
            )
            intentBitmap = bitmap
        } catch (error: IOException) {
            error.printStackTrace()
            finish()
            return
        }

        imageView.setImageBitmap(bitmap)

        imageSolid = findViewById<ImageView>(R.id.imageViewSolidBorder)
        // Selects the solid-outline preview. The selected view is scaled up, the other two are
        // scaled down, and the color bar slides back into view at translationY 0.
        imageSolid.setOnClickListener {
            borderChoosen = false
            solidChoosen = true
            normalChoosen = false
            imageChoosen.animate().scaleX(deselectedAnimScale).scaleY(deselectedAnimScale)
                .start()
            imageWithBorder.animate().scaleX(deselectedAnimScale).scaleY(deselectedAnimScale)
                .start()
            imageSolid.animate().scaleX(selectedAnimScale).scaleY(selectedAnimScale).start()
            colorSeekBar.animate().translationY(0F).start()
        }

        borderColor = Color.WHITE
        // Each of the three previews is sized to the full screen width and a quarter of the screen
        // height, as read from ScreenDimentionsReader.
        val layoutParamsSolidDimentions = imageSolid.layoutParams
        layoutParamsSolidDimentions.width = ScreenDimentionsReader.getReader(applicationContext)!!.width
        layoutParamsSolidDimentions.height = ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toInt() / 4

        imageChoosen = findViewById<ImageView>(R.id.imageViewGalleryChoosen)
        imageWithBorder = findViewById<ImageView>(R.id.imageViewStickerBorderd)
        val layoutParamsChoosenDimentions = imageChoosen.layoutParams
        layoutParamsChoosenDimentions.width = ScreenDimentionsReader.getReader(applicationContext)!!.width
        layoutParamsChoosenDimentions.height = ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toInt() / 4
        val layoutParamsBorderedDimentions = imageWithBorder.layoutParams
        layoutParamsBorderedDimentions.width = ScreenDimentionsReader.getReader(applicationContext)!!.width
        layoutParamsBorderedDimentions.height = ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toInt() / 4
        imageChoosen.setImageBitmap(intentBitmap)

        // Starting point for the glow preview, at the same size as the source. The three
        // addWhiteBorder passes below replace this reference rather than drawing on it.
        borderdBitmap = Bitmap.createScaledBitmap(
            intentBitmap,
            intentBitmap.width,
            intentBitmap.height,
            true
        )

        val paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        // Solid preview with radius 5 and feather 0. For a 100×80 source the result is 110×90: the
        // outline adds radius pixels on each side.
        imageSolid.setImageBitmap(
            stroke(
                Bitmap.createScaledBitmap(
                    intentBitmap,
                    intentBitmap.width,
                    intentBitmap.height,
                    true),
                paint,
                5F,
                RectF(
                    0F,
                    0F,
                    intentBitmap.width.toFloat(),
                    intentBitmap.height.toFloat()
                ),
                borderColor,  //int borderColor,
                0F,  //float feather,
                0f,  //float bloat,
                true,  //boolean fill,
                Canvas()
            )
        )
        // Each pass extracts the alpha of the previous result, including its glow. So the glow
        // spreads further outward with every one of the three passes.
        for (i in 0..2) borderdBitmap = addWhiteBorder(borderdBitmap)

        imageWithBorder.setImageBitmap(borderdBitmap)
        imageWithBorder.setOnClickListener {
            borderChoosen = true
            solidChoosen = false
            normalChoosen = false
            imageSolid.animate().scaleX(deselectedAnimScale).scaleY(deselectedAnimScale).start()
            imageChoosen.animate().scaleX(deselectedAnimScale).scaleY(deselectedAnimScale).start()
            imageWithBorder.animate().scaleX(selectedAnimScale).scaleY(selectedAnimScale).start()
            colorSeekBar.animate().translationY(0F).start()
        }


        imageChoosen.setOnClickListener {
            borderChoosen = false
            solidChoosen = false
            normalChoosen = true
            imageSolid.animate().scaleX(deselectedAnimScale).scaleY(deselectedAnimScale).start()
            imageWithBorder.animate().scaleX(deselectedAnimScale).scaleY(deselectedAnimScale).start()
            imageChoosen.animate().scaleX(selectedAnimScale).scaleY(selectedAnimScale).start()
            // Choosing the unchanged image slides the color bar down by four times its height, out
            // of sight, because no outline color applies to that choice.
            colorSeekBar.animate().translationY((4*colorSeekBar.height).toFloat()).start()
        }

        // The color bar is assigned after the click listeners above use it. This works only
        // because those listeners run on later taps, not during onCreate.
        colorSeekBar = findViewById(R.id.colorSeekBarBorderSticker)
        colorSeekBar.maxPosition = 600
        colorSeekBar.setColorSeeds(R.array.colorBarColorTextEmoji)
        colorSeekBar.colorBarPosition = 0
        colorSeekBar.alphaBarPosition = 0
        colorSeekBar.setShowAlphaBar(false)
        colorSeekBar.setBarHeight(5f)
        colorSeekBar.setThumbHeight(35f)
        colorSeekBar.setBarMargin(5f)

        // Each color pick rebuilds both outlined previews from intentBitmap. Feather is 2 here,
        // while the first build in onCreate used 0.
        colorSeekBar.setOnColorChangeListener { _, _, color ->
            borderColor = color

            val paint = Paint()
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            paint.isDither = true

            imageSolid.setImageBitmap(
                stroke(
                    intentBitmap,
                    paint,
                    5F,
                    RectF(
                        0F,
                        0F,
                        intentBitmap.width.toFloat(),
                        intentBitmap.height.toFloat()
                    ),
                    borderColor,  //int borderColor,
                    2F,  //float feather,
                    0f,  //float bloat,
                    true,  //boolean fill,
                    Canvas()
                )
            )


            // The glow preview is restarted from the source rather than from the old
            // borderdBitmap. Otherwise the new color would be layered over the previous glow.
            borderdBitmap =
                Bitmap.createScaledBitmap(intentBitmap, intentBitmap.width, intentBitmap.height, true)
            for (i in 0..2) borderdBitmap = addWhiteBorder(borderdBitmap)

            imageWithBorder.setImageBitmap(borderdBitmap)

        }
        // The bar stays hidden until onResume has moved it off-screen, so it does not flash in its
        // layout position first.
        colorSeekBar.visibility = View.INVISIBLE


        // All three previews start at the deselected scale, since no choice has been made yet.
        imageChoosen.scaleX = deselectedAnimScale
        imageChoosen.scaleY = deselectedAnimScale
        imageSolid.scaleX = deselectedAnimScale
        imageSolid.scaleY = deselectedAnimScale
        imageWithBorder.scaleX = deselectedAnimScale
        imageWithBorder.scaleY = deselectedAnimScale


    }

    /**
     * The closing transition depends on the caller. A "skipping" extra gives a fade, and any other
     * caller gets a slide.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        if (intent.hasExtra("skipping")) {
            overridePendingTransition(
                R.anim.fade_in,
                R.anim.fade_out
            )
        } else {
            overridePendingTransition(
                R.anim.left_in,
                R.anim.right_out
            )
        }

    }

    /**
     * Requests a fullscreen window. A failure is only logged.
     */
    private fun hidebars() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } catch (exc: Exception) {
            Log.d("Exception hideBars", Objects.requireNonNull(exc.message))
        }

    }

    override fun onResume() {
        super.onResume()
        // The 500 ms delay gives layout time to run, since a view's height is 0 before it is
        // measured. After the delay the bar is placed four heights below its spot and made
        // visible.
        GlobalScope.launch(Dispatchers.Main) {
            delay(500)
            colorSeekBar.translationY = (4*colorSeekBar.height).toFloat()
            colorSeekBar.visibility = View.VISIBLE
        }
    }

    /**
     * Adds a glow of borderColor around the opaque parts of bmp and returns a new mutable
     * ARGB_8888 bitmap of the same size. Glow that would fall past the bitmap's edges is lost.
     */
    private fun addWhiteBorder(bmp: Bitmap): Bitmap {
        // The alpha-only mask is drawn with the shadow paint, so the glow takes the paint's color
        // and not the image's colors.
        val alpha = bmp.extractAlpha()
        // An OUTER blur paints only outside the mask's shape, so the image itself stays uncovered.
        val blur = BlurMaskFilter(10F, BlurMaskFilter.Blur.OUTER)
        val shadow = Paint()
        shadow.setMaskFilter(blur)
        shadow.setColor(borderColor)
        // Drawing happens on this mutable ARGB_8888 copy, so bmp is left untouched.
        val mutableBitmap = Bitmap.createBitmap(bmp).copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(mutableBitmap)
        canvas.drawBitmap(alpha, 0F, 0F, shadow)
        return mutableBitmap
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.whiteborder_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Switches the outline between white and black and rebuilds both outlined previews
            // with the same steps the seek bar listener uses.
            R.id.actionBarInvertBorderColorButton -> {
                if (isWhite) {
                    isWhite = false
                    borderColor = Color.BLACK
                    val paint = Paint()
                    paint.isAntiAlias = true
                    paint.isFilterBitmap = true
                    paint.isDither = true
                    imageSolid.setImageBitmap(
                        stroke(
                            intentBitmap,
                            paint,
                            5F,
                            RectF(
                                0F,
                                0F,
                                intentBitmap.width.toFloat(),
                                intentBitmap.height.toFloat()
                            ),
                            borderColor,  //int borderColor,
                            2F,  //float feather,
                            0f,  //float bloat,
                            true,  //boolean fill,
                            Canvas()
                        )
                    )
                    borderdBitmap =
                        Bitmap.createScaledBitmap(intentBitmap, intentBitmap.width, intentBitmap.height, true)
                    for (i in 0..2) borderdBitmap = addWhiteBorder(borderdBitmap)
                    imageWithBorder.setImageBitmap(borderdBitmap)
                } else {
                    isWhite = true
                    borderColor = Color.WHITE
                    val paint = Paint()
                    paint.isDither = true
                    paint.isAntiAlias = true
                    paint.isFilterBitmap = true
                    imageSolid.setImageBitmap(
                        stroke(
                            intentBitmap,
                            paint,
                            5F,
                            RectF(
                                0F,
                                0F,
                                intentBitmap.width.toFloat(),
                                intentBitmap.height.toFloat()
                            ),
                            borderColor,  //int borderColor,
                            2F,  //float feather,
                            0f,  //float bloat,
                            true,  //boolean fill,
                            Canvas()
                        )
                    )
                    borderdBitmap =
                        Bitmap.createScaledBitmap(intentBitmap, intentBitmap.width, intentBitmap.height, true)
                    for (i in 0..2) borderdBitmap = addWhiteBorder(borderdBitmap)
                    imageWithBorder.setImageBitmap(borderdBitmap)
                }
            }
            R.id.actionBarWhiteBorderDoneButton -> {
                // Saving goes ahead only when both the write and the read storage permissions are
                // granted. Otherwise a snackbar asks for them and nothing is saved.
                if (ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {

                    Snackbar.make(findViewById<View>(R.id.activity_gallery), getText(R.string.grant_permission_please), Snackbar.LENGTH_LONG).show()
                } else if (ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {

                    Snackbar.make(findViewById<View>(R.id.activity_gallery), getText(R.string.grant_permission_please), Snackbar.LENGTH_LONG).show()
                } else {
                    saveSticker()
                }
            }
        }
        // Every item, including ones not matched above, is reported as handled.
        return true
    }

    /**
     * Takes the bitmap shown by the selected preview, brings it to sticker size, saves it, and
     * opens EndActivity. If nothing is selected, all three previews shake and the method returns
     * before anything is saved.
     */
    private fun saveSticker() {
        var toSaveBitmap: Bitmap? = null

        if (normalChoosen) {
            val drawable: Drawable = imageChoosen.drawable
            toSaveBitmap = (drawable as BitmapDrawable).bitmap
        }
        else if (borderChoosen) {
            val drawable: Drawable = imageWithBorder.drawable
            toSaveBitmap = (drawable as BitmapDrawable).bitmap
        }
        else if (solidChoosen) {
            val drawable: Drawable = imageSolid.drawable
            toSaveBitmap = (drawable as BitmapDrawable).bitmap
        }
        else {
            imageChoosen.startAnimation(attentionRequiredAnimation)
            imageWithBorder.startAnimation(attentionRequiredAnimation)
            imageSolid.startAnimation(attentionRequiredAnimation)
            return
        }
        // Saving works on a mutable ARGB_8888 copy, so the preview's bitmap is not changed by the
        // resize steps.
        var whiteBoarderedTelegramSticker =
            Bitmap.createBitmap(toSaveBitmap).copy(Bitmap.Config.ARGB_8888, true)

        // Both checks run in sequence. For example, a 300×200 bitmap skips the first check and is
        // stretched by the second. A bitmap larger than 512 is resized first, and then stretched
        // too if the result has both sides under 512.
        if (whiteBoarderedTelegramSticker.width > STANDARD_DIMENSION || whiteBoarderedTelegramSticker.height > STANDARD_DIMENSION) {
            whiteBoarderedTelegramSticker = BitmapResiser.getBitmapResizer()!!
                .createResisedBitmap(whiteBoarderedTelegramSticker, STANDARD_DIMENSION)
        }
        if (whiteBoarderedTelegramSticker.width < STANDARD_DIMENSION && whiteBoarderedTelegramSticker.height < STANDARD_DIMENSION) {
            whiteBoarderedTelegramSticker = BitmapStretcherToDims.getBitmapStretcher()!!.stretch(whiteBoarderedTelegramSticker, STANDARD_DIMENSION)
        }
        // saveBitmapPNG must run before the extras are built, because it sets webpImageFilePath,
        // which is read below.
        saveBitmapPNG(whiteBoarderedTelegramSticker)
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.setClass(applicationContext, EndActivity::class.java)
        // Pack-related extras are forwarded only when the caller supplied "stickers_in_pack". The
        // "editFromPack" value is passed through unchanged.
        if (getIntent().hasExtra("stickers_in_pack")) {
            intent.putExtra("webp_path", webpImageFilePath)
            intent.putExtra("pack_name", this.intent.getStringExtra("pack_name"))
            if (getIntent().hasExtra("editFromPack")) intent.putExtra(
                "editFromPack",
                getIntent().getStringExtra("editFromPack")
            )




        }
        startActivity(intent)
        overridePendingTransition(
            R.anim.fade_in,
            R.anim.fade_out
        )

    }

    /**
     * Writes the bitmap to a file, registers that file with MediaStore and the media scanner, and
     * records its path in webpImageFilePath.
     */
    private fun saveBitmapPNG(mutableBitmap: Bitmap) {
        val savedir = StorageUtils.getStickersDirectory(applicationContext)
        if (!savedir.exists()) {
            if (!savedir.mkdirs()) {
                Log.d("externalStorage", "can't create directories...")
            }
        }
        // The name uses a timestamp accurate to the second, so two saves within the same second
        // share one file name.
        val toSavePNG = "sticker_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + ".png"
        // A "fileName" extra names the target file directly, and that file is written instead of
        // one in the stickers directory.
        val file: File =
            if (intent.hasExtra("fileName")) File(intent.getStringExtra("fileName")) else File(savedir.path + File.separator + toSavePNG)
        var mimeType: String? = null
        Log.d("sticekrFormPack", "" + file.absolutePath)
        try {
            // This stream is opened in both branches, which creates or truncates the file, even on
            // Q and above, where the data goes through a second stream.
            val out = FileOutputStream(file)
            if (this.intent.hasExtra("editFromPack")) {
                // The pack edit path resizes with 505 and then pads the result onto a 512×512
                // canvas.
                val resizedSticker = BitmapResiser.getBitmapResizer()!!.createResisedBitmap(mutableBitmap, 505)
                var paddedSticker: Bitmap? = null
                // Padding centers the sticker on a transparent 512×512 bitmap. For example, a
                // 505×300 result gets left = 256 − 252 = 4 and top = 256 − 150 = 106, with the
                // integer division rounding down.
                if (resizedSticker.width != STANDARD_DIMENSION || resizedSticker.height != STANDARD_DIMENSION) {
                    val paddedCanvasBitmap =
                        Bitmap.createBitmap(STANDARD_DIMENSION, STANDARD_DIMENSION, resizedSticker.config)
                    val midpoint = 256
                    val canvas = Canvas(paddedCanvasBitmap)
                    val left = midpoint - resizedSticker.width / 2
                    val top = midpoint - resizedSticker.height / 2
                    canvas.drawBitmap(resizedSticker, left.toFloat(), top.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG))
                    paddedSticker = paddedCanvasBitmap
                }


                //Se guarda como .webp:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val stream = contentResolver.openOutputStream(Uri.fromFile(file))
                    paddedSticker!!.compress(Bitmap.CompressFormat.WEBP, 100, stream!!)
                    stream.close()
                } else {
                    paddedSticker!!.compress(Bitmap.CompressFormat.WEBP, 100, out)

                }

                // The MIME type follows the format actually written here, not the file's
                // extension.
                mimeType = "image/webp"
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val stream = contentResolver.openOutputStream(Uri.fromFile(file))
                    mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream!!)
                    stream.close()
                } else
                    mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)


                mimeType = "image/png"
            }
            // Below Q the data went through out, so only then is it flushed; it is closed in both.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                out.flush()
            }
            out.close()
        } catch (e: FileNotFoundException) {
            // Write failures are only printed. The method still goes on to register the file and
            // record its path.
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The MediaStore row and the scan make the file show up in gallery apps. mimeType stays
        // null if an exception came before it was set. From Android 11 the provider refuses a
        // row that names a file (_data), as it does for this app-private one: the sticker stays saved.
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "CreatedWithStickersCreator")
        values.put(MediaStore.Images.Media.DESCRIPTION, "A sticker!")
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType)
        values.put(MediaStore.Images.ImageColumns.DATA, file.toString())
        try {
            applicationContext.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            MediaScannerConnection.scanFile(
                this,
                arrayOf(file.toString()),
                arrayOf("image/*")
            ) { s, uri -> }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The path is recorded whether the file was written as WEBP or PNG, and even if writing
        // failed.
        webpImageFilePath = file.absolutePath
    }

    /**
     * Copies src through a color matrix that scales only the alpha channel by alpha. The result is
     * ARGB_8888 when copy is set, else ALPHA_8, and every call in this class passes false. For
     * example, alpha 0.5 turns a pixel alpha of 200 into 100.
     */
    private fun multiplyAlpha(
        src: Bitmap,
        paint: Paint,
        copy: Boolean,
        alpha: Float
    ): Bitmap {
        val p = Paint(paint.flags)
        val dst: Bitmap
        val mtx = ColorMatrix()
        dst = Bitmap.createBitmap(
            src.width,
            src.height,
            if (copy) Bitmap.Config.ARGB_8888 else Bitmap.Config.ALPHA_8
        )
        val tmp = Bitmap.createBitmap(
            src.width,
            src.height,
            Bitmap.Config.ARGB_8888
        )
        var c = Canvas(tmp)
        // src is first drawn into an ARGB_8888 bitmap, so the color filter below works on full
        // color pixels whatever the config of src.
        c.drawBitmap(src, 0f, 0f, p)
        mtx.set(
            floatArrayOf(
                1f, 0f, 0f, 0f, 0f,  //R = R
                0f, 1f, 0f, 0f, 0f,  //G = G
                0f, 0f, 1f, 0f, 0f,  //B = B
                0f, 0f, 0f, alpha, 0f
            )
        ) //A = A * alpha
        // Channel values are clamped to 0 to 255, so a large factor saturates the alpha instead of
        // wrapping around.
        p.colorFilter = ColorMatrixColorFilter(mtx)
        c = Canvas(dst)
        c.drawBitmap(tmp, 0f, 0f, p)
        return dst
    }

    private fun opaque(
        src: Bitmap,
        paint: Paint,
        copy: Boolean
    ): Bitmap {
        // A factor of 255 maps any alpha of 1 or more to 255 and leaves 0 at 0. The result is a
        // hard-edged silhouette of src.
        return multiplyAlpha(src, paint, copy, 255F)
    }

    /**
     * Works on a copy, so the caller's rect is not changed. Negative dx and dy grow the rect.
     */
    private fun inset(rect: RectF, dx: Float, dy: Float): RectF {
        val x = RectF(rect)
        x.inset(dx, dy)
        return x
    }

    /**
     * Also returns a shifted copy. stroke uses it to move the shape into its padded bitmap.
     */
    private fun offset(rect: RectF, dx: Float, dy: Float): RectF {
        val x = RectF(rect)
        x.offset(dx, dy)
        return x
    }

    /**
     * Returns an ALPHA_8 mask of [src] with an inner blur of [radius] cleared away from it;
     * the mask stays empty when [radius] is not positive.
     */
    private fun antialias(src: Bitmap, paint: Paint, radius: Float): Bitmap {
        val dst = Bitmap.createBitmap(
            src.width,
            src.height,
            Bitmap.Config.ALPHA_8
        )
        if (radius > 0) {
            val p = Paint(paint.flags)
            val c = Canvas(dst)
            // The mask first receives the hard silhouette of src. The second draw uses the same
            // silhouette with CLEAR and an inner blur.
            val tmp = opaque(src, p, false)
            c.drawBitmap(tmp, 0f, 0f, p)
            p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            p.maskFilter = BlurMaskFilter(
                radius,
                BlurMaskFilter.Blur.INNER
            )
            c.drawBitmap(tmp, 0f, 0f, p)
        }
        return dst
    }

    /**
     * Builds an ALPHA_8 mask that is radius pixels larger than shape on every side, rounded up. If
     * radius is not positive, the mask is returned empty.
     */
    private fun stroke(
        map: Bitmap,
        paint: Paint,
        radius: Float,
        shape: RectF,
        x: Float,
        y: Float
    ): Bitmap {
        val p = Paint(paint.flags)
        val size = Math.ceil((shape.width() + 2 * radius).toDouble()).toInt()
        val dim = Math.ceil((shape.height() + 2 * radius).toDouble()).toInt()
        val map2 = Bitmap.createBitmap(size, dim, Bitmap.Config.ALPHA_8)
        if (radius > 0) {
            p.maskFilter = BlurMaskFilter(
                radius,
                BlurMaskFilter.Blur.NORMAL
            )
            val c = Canvas(map2)
            val tmp = opaque(map, p, false)
            // Shape is shifted by (−x, −y). With x and y from the nine-argument stroke (left −
            // radius, top − radius), a shape at (0, 0, 100, 80) with radius 5 lands at (5, 5, 105,
            // 85) inside a 110×90 mask. The NORMAL blur spreads its edges outward.
            c.drawBitmap(tmp, null, offset(shape, -x, -y), p)
        }
        return map2
    }

    /**
     * Produces the outlined image. The blurred mask from the six-argument stroke is made opaque,
     * which widens the silhouette into an outline shape. That outline is then drawn in the shader
     * color, and map is drawn on top of it at its shifted position. The result has map's config
     * and the padded size.
     */
    private fun stroke(
        map: Bitmap,
        paint: Paint,
        radius: Float,
        shape: RectF,
        shader: Int,
        feather: Float,
        bloat: Float,
        fill: Boolean,
        x: Float,
        y: Float
    ): Bitmap {
        val p = Paint(paint.flags)
        val canvas = Canvas()
        p.color = shader
        // The blurred, padded mask whose soft edge becomes the outline once it is made opaque.
        var map2 = stroke(map, p, radius, shape, x, y)
        var map3 = Bitmap.createBitmap(
            map2.width,
            map2.height,
            Bitmap.Config.ALPHA_8
        )
        canvas.setBitmap(map3)
        // Making the blurred mask opaque turns every pixel the blur reached into full alpha, which
        // widens the silhouette.
        var tmp = opaque(map2, p, false)
        canvas.drawBitmap(tmp, 0f, 0f, p)
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // With bloat at 0, as every caller here passes, multiplyAlpha zeroes the whole mask.
        tmp = multiplyAlpha(antialias(map2, p, feather), p, false, bloat)
        canvas.drawBitmap(tmp, 0f, 0f, p)
        p.xfermode = null
        // Every caller here passes fill as true, so this step, which clears the original
        // silhouette out of the outline, is skipped.
        if (!fill) {
            p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            tmp = opaque(map, p, false)
            canvas.drawBitmap(tmp, null, offset(shape, -x, -y), p)
            p.xfermode = null
        }
        map2 = map3!!
        // The final bitmap uses map's config, so it can hold the image's colors, unlike the
        // ALPHA_8 masks above.
        val map1 = Bitmap.createBitmap(
            map3.width,
            map2.height,
            map.config
        )
        map3 = map1
        canvas.setBitmap(map1)
        // The shifted shape, grown by radius on each side, covers the whole padded bitmap. For the
        // 100×80 example that is (0, 0, 110, 90). The ALPHA_8 outline is drawn there in the
        // paint's color.
        canvas.drawBitmap(
            map2,
            null,
            inset(offset(shape, -x, -y), -radius, -radius),
            p
        )
        // The original image is drawn over the outline at the same shifted position used for the
        // mask, so it sits centered with radius pixels of outline around it.
        canvas.drawBitmap(map, null, offset(shape, -x, -y), p)
        multiplyAlpha(antialias(map, p, feather), p, false, bloat)
        tmp = antialias(map, p, feather)
        // With bloat at 0 this mask is fully transparent, so drawing it with the paint's default
        // mode leaves the image unchanged.
        tmp = multiplyAlpha(tmp, p, false, bloat)
        canvas.drawBitmap(
            tmp,
            null,
            offset(shape, -x, -y),
            p
        )
        return map3
    }

    /**
     * Places the shape's top-left corner at (radius, radius) in the output by passing x = left −
     * radius and y = top − radius to the ten-argument stroke.
     */
    private fun stroke(
        map: Bitmap,
        paint: Paint,
        radius: Float,
        shape: RectF,
        shader: Int,
        feather: Float,
        bloat: Float,
        fill: Boolean,
        dc: Canvas
    ): Bitmap {
        return stroke(
            map,
            paint,
            radius,
            shape,
            shader,
            feather,
            bloat,
            fill,
            shape.left - radius,
            shape.top - radius
        )
    }

}
