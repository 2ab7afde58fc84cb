package com.example.federico.stickercreator30

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import com.example.federico.stickercreator30.adapters.StickersMainScreenAdapter
import com.example.federico.stickercreator30.utility.StorageUtils
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** A new sticker from a picture: the FAB's sources, smart cut or shape crop, and the editor chain. */
@RunWith(NativeLibsTestRunner::class)
class NewStickerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } while (System.currentTimeMillis() < end)
    }

    /** A red square on white, as a PNG file. */
    private fun picture(w: Int, h: Int): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        for (x in w / 3 until w * 2 / 3) for (y in h / 3 until h * 2 / 3) bmp.setPixel(x, y, Color.RED)
        return File(app.cacheDir, "picture$w.png").apply { FileOutputStream(this).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** The app started, storage granted, FAB → gallery → the picture picked. */
    private fun pickInMain(file: File): MainActivity {
        val main = LaunchApp.startApp(seconds = 1) as MainActivity
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        main.findViewById<View>(R.id.fabNewSticker).performClick()
        main.findViewById<View>(R.id.imageSorceForStickerGalleryButton).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return main
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    /** The intent a previous screen sends: the picture saved in tmp as choosenBitmap. */
    private fun <T : Activity> screen(type: Class<T>, w: Int, h: Int, vararg extras: Pair<String, String>): T {
        val intent = Intent(app, type).putExtra("choosenBitmap", Uri.fromFile(picture(w, h)).toString()).putExtra("Wscreen", 320)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return start(type, intent)
    }

    private fun stroke(view: View, vararg points: Float) {
        val n = points.size / 2
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, points[0], points[1], 0))
        for (i in 0 until n) view.dispatchTouchEvent(MotionEvent.obtain(0, 400L + i, MotionEvent.ACTION_MOVE, points[2 * i], points[2 * i + 1], 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 500L + n, MotionEvent.ACTION_UP, points[2 * n - 2], points[2 * n - 1], 0))
    }

    private fun views(v: View, id: Int): List<View> =
        (if (v.id == id) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), id) } } ?: emptyList())

    /** Shows the snackbar's text and taps its action. */
    private fun snackbarAction(activity: Activity, text: Int) {
        idle(300)
        assertTrue(LaunchApp.shownTexts(activity.window.decorView).toString(), LaunchApp.shownTexts(activity.window.decorView).contains(activity.getString(text)))
        views(activity.window.decorView, com.google.android.material.R.id.snackbar_action).last { it.isShown }.performClick()
        idle(600)
    }

    @Before
    fun noSnackbarLeftByAnotherTest() =
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager").run { isAccessible = true; set(null, null) }

    private fun sizeOf(intent: Intent, extra: String) = BitmapFactory.decodeFile(Uri.parse(intent.getStringExtra(extra)).path).let { it.width to it.height }

    @Test
    fun smartCutFromTheFabCutsTheSubjectForTheEraser() {
        val main = pickInMain(picture(800, 600))
        main.findViewById<View>(R.id.smartCutChooseLayout).performClick()
        val crop = start(CropActivity::class.java, shadowOf(main).nextStartedActivity)
        // the guide on first use only
        assertEquals(com.example.federico.stickercreator30.guide_slides.CropGuide::class.java.name, shadowOf(crop).nextStartedActivity.component!!.className)
        idle(800)
        val view = crop.myCroppingView
        assertEquals(-1, view.saveFg())
        // background around the edges, foreground across the subject
        crop.findViewById<View>(R.id.backgroundfloatingActionButton).performClick()
        val w = view.width - 3f
        val h = view.height - 3f
        stroke(view, 2f, 2f, w, 2f, w, h, 2f, h, 2f, 2f)
        crop.findViewById<View>(R.id.backgroundfloatingActionButton).performClick()
        assertEquals(2, view.currentMode)
        stroke(view, w * 0.4f, h * 0.4f, w * 0.6f, h * 0.6f, w * 0.4f, h * 0.6f)
        crop.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipForwardButton))
        idle(2000)
        val next = shadowOf(crop).nextStartedActivity
        assertEquals(EraseActivity::class.java.name, next.component!!.className)
        assertEquals(512 to 384, sizeOf(next, "choosenBitmap"))
        assertFalse(next.hasExtra("skipping"))
    }

    @Test
    fun smartCutWarnsOnNoStrokesAndOnASmallCutAndSkipsAhead() {
        val crop = start(CropActivity::class.java, Intent(app, CropActivity::class.java).putExtra("imagePath", Uri.fromFile(picture(300, 200)).toString()))
        shadowOf(crop).clearNextStartedActivities()
        idle(800)
        // no strokes (-1): after the warning the whole picture goes on, here to the skip overlay's rotation
        crop.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipButton))
        crop.findViewById<View>(R.id.nextRotationmageView).performClick()
        idle(800)
        snackbarAction(crop, R.string.bad_quality_stickers)
        val rotation = shadowOf(crop).nextStartedActivity
        assertEquals(RotationActivity::class.java.name, rotation.component!!.className)
        assertTrue(rotation.getBooleanExtra("skipping", false))
        // a cut smaller than 512 (-3) is padded and goes on only when the user proceeds anyway
        val view = crop.myCroppingView
        view.currentMode = 2
        stroke(view, 100f, 90f, 120f, 110f)
        crop.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipButton))
        crop.findViewById<View>(R.id.nextBordermageView).performClick()
        idle(1500)
        assertNull(shadowOf(crop).nextStartedActivity)
        snackbarAction(crop, R.string.big_crop_please)
        snackbarAction(crop, R.string.bad_quality_stickers)
        assertEquals(WhiteBorderActivity::class.java.name, shadowOf(crop).nextStartedActivity.component!!.className)
    }

    @Test
    fun gifFramePickerKeepsASquareFrameSquare() {
        val gif = File(app.cacheDir, "anim.gif")
        val writer = ImageIO.getImageWritersByFormatName("gif").next()
        ImageIO.createImageOutputStream(gif).use { out ->
            writer.output = out
            writer.prepareWriteSequence(null)
            for (c in listOf(java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE)) {
                val frame = java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB)
                frame.createGraphics().apply { color = c; fillOval(50, 50, 200, 200) }
                writer.writeToSequence(IIOImage(frame, null, null), null)
            }
            writer.endWriteSequence()
        }
        val main = pickInMain(gif)
        assertEquals(1f, main.findViewById<View>(R.id.chooseImageSourceCropDialog).alpha)
        main.findViewById<View>(R.id.smartCutFrameChooseLayout).performClick()
        val frame = shadowOf(main).nextStartedActivity
        assertEquals(300 to 300, sizeOf(frame, "imagePath"))
        val crop = start(CropActivity::class.java, frame)
        idle(200)
        assertEquals(256, crop.myCroppingView.width)
        assertEquals(256, crop.myCroppingView.height)
        // the empty sticker goes straight to the emoji editor with a blank 512 square
        main.findViewById<View>(R.id.fabNewSticker).performClick()
        main.findViewById<View>(R.id.imageSourceForEmptyStickerButton).performClick()
        val empty = shadowOf(main).nextStartedActivity
        assertEquals(EmojiActivity::class.java.name, empty.component!!.className)
        assertEquals(512 to 512, sizeOf(empty, "choosenBitmap"))
    }

    @Test
    fun shapeCropFreeHandFromTheFabGoesToTheEraser() {
        val main = pickInMain(picture(800, 600))
        main.findViewById<View>(R.id.formCropChooseLayout).performClick()
        val form = start(CropFormActivity::class.java, shadowOf(main).nextStartedActivity)
        val view = form.myCroppingView!!
        // a loop of 16 points round the subject, closed on lift
        val loop = (0 until 16).flatMap { val a = it * Math.PI / 8; listOf(140f + 120f * Math.cos(a).toFloat(), 105f + 90f * Math.sin(a).toFloat()) }
        stroke(view, *loop.toFloatArray())
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        form.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipForwardButton))
        val next = shadowOf(form).nextStartedActivity
        assertEquals(EraseActivity::class.java.name, next.component!!.className)
        assertEquals(512 to 384, sizeOf(next, "choosenBitmap"))
    }

    @Test
    fun shapeCropRefusesFewPointsAndOffImageAndStretchesATooSmallCircle() {
        val form = start(CropFormActivity::class.java, Intent(app, CropFormActivity::class.java).putExtra("imagePath", Uri.fromFile(picture(800, 600)).toString()))
        idle(600)
        val view = form.myCroppingView!!
        stroke(view, 10f, 10f, 50f, 10f, 50f, 50f)
        form.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipForwardButton))
        snackbarAction(form, R.string.surround_please_message)
        form.findViewById<View>(R.id.rectCropFab).performClick()
        stroke(view, 140f, 105f, 440f, 105f)
        form.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipForwardButton))
        idle(300)
        assertTrue(LaunchApp.shownTexts(form.window.decorView).contains(form.getString(R.string.generic_crop_error)))
        assertNull(shadowOf(form).nextStartedActivity)
        // the circle (a quarter of the short side) is under 512 px: proceeding stretches it, here to the emoji editor
        form.findViewById<View>(R.id.circleCropFab).performClick()
        form.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipButton))
        form.findViewById<View>(R.id.nextEmojimageViewFormCrop).performClick()
        snackbarAction(form, R.string.big_crop_please)
        snackbarAction(form, R.string.bad_quality_stickers)
        val next = shadowOf(form).nextStartedActivity
        assertEquals(EmojiActivity::class.java.name, next.component!!.className)
        assertEquals(512 to 512, sizeOf(next, "choosenBitmap"))
    }

    @Test
    fun eraserErasesThenGoesToRotationOrSkipsToTheEmojiEditor() {
        val erase = screen(EraseActivity::class.java, 400, 300, "fileName" to "old.png")
        idle(800)
        // 400x300 shown 240x180 with a 20 px border: erasing the top rows shortens the sticker
        erase.findViewById<View>(R.id.erasefloatingActionButton).performClick()
        val dv = erase.findViewById<ViewGroup>(R.id.layoutButtons).run { getChildAt(childCount - 1) }
        stroke(dv, 0f, 25f, 280f, 25f)
        erase.onOptionsItemSelected(RoboMenuItem(R.id.actionBarForwardOffsetButton))
        idle(800)
        val rotation = shadowOf(erase).nextStartedActivity
        assertEquals(RotationActivity::class.java.name, rotation.component!!.className)
        assertEquals("old.png", rotation.getStringExtra("fileName"))
        assertFalse(rotation.hasExtra("skipping"))
        val (w, h) = sizeOf(rotation, "choosenBitmap")
        assertEquals(512, w)
        assertTrue(h < 384)
        erase.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipOffsetButton))
        erase.findViewById<View>(R.id.nextEmojimageView1).performClick()
        idle(800)
        val emoji = shadowOf(erase).nextStartedActivity
        assertEquals(EmojiActivity::class.java.name, emoji.component!!.className)
        assertTrue(emoji.getBooleanExtra("skipping", false))
    }

    @Test
    fun rotationTurnsTheStickerAndGoesToTheEmojiEditor() {
        val rotation = screen(RotationActivity::class.java, 512, 384, "fileName" to "old.png")
        fun touch(action: Int, vararg p: Float) = rotation.onTouchEvent(MotionEvent.obtain(0, 0, action, p.size / 2,
            Array(p.size / 2) { MotionEvent.PointerProperties().apply { id = it } },
            Array(p.size / 2) { MotionEvent.PointerCoords().apply { x = p[2 * it]; y = p[2 * it + 1] } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 200f, 100f)
        touch(MotionEvent.ACTION_MOVE, 100f, 100f, 100f, 250f)
        rotation.onOptionsItemSelected(RoboMenuItem(R.id.actionBarForwardButton))
        val emoji = shadowOf(rotation).nextStartedActivity
        assertEquals(EmojiActivity::class.java.name, emoji.component!!.className)
        assertEquals("old.png", emoji.getStringExtra("fileName"))
        assertTrue(File(Uri.parse(emoji.getStringExtra("choosenBitmap")).path!!).exists())
    }

    @Test
    fun emojiTextAndAnImportedImageGoOnTheStickerForTheBorder() {
        val cloud = File(app.cacheDir, "cloud").apply { File(this, "data").mkdirs(); File(this, "data/memes.json").writeText("{\"files\": []}") }
        System.setProperty("stickercreator.cloud.dir", cloud.path)
        try {
            val emoji = screen(EmojiActivity::class.java, 400, 300)
            idle(1000)
            emoji.findViewById<GridView>(R.id.emojisLayout).run { performItemClick(null, 0, 0) }
            emoji.findViewById<EditText>(R.id.emojiTextInput).setText("Hi")
            emoji.findViewById<ViewGroup>(R.id.fontsLinearLayout).getChildAt(0).performClick()
            emoji.findViewById<View>(R.id.fabColor3).performClick()
            emoji.findViewById<View>(R.id.imageViewAddText).performClick()
            emoji.findViewById<View>(R.id.flipEmojiImageFab).performClick()
            emoji.findViewById<View>(R.id.duplicateEmojiImageFab).performClick()
            emoji.onOptionsItemSelected(RoboMenuItem(R.id.actionBarAddEmojiFromGallery))
            val pick = shadowOf(emoji).nextStartedActivityForResult
            shadowOf(emoji).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(900, 600))))
            idle(500)
            // the imported image is kept (at most 512) for later stickers
            val imported = StorageUtils.getImportedEmojisDirectory(app).listFiles { f -> f.name.endsWith(".png") }!!
            assertEquals(1, imported.size)
            assertEquals(512 to 341, BitmapFactory.decodeFile(imported[0].path).let { it.width to it.height })
            emoji.onOptionsItemSelected(RoboMenuItem(R.id.actionEmojiBarForwardButton))
            val border = shadowOf(emoji).nextStartedActivity
            assertEquals(WhiteBorderActivity::class.java.name, border.component!!.className)
            assertTrue(File(Uri.parse(border.getStringExtra("choosenBitmap")).path!!).exists())
        } finally {
            System.clearProperty("stickercreator.cloud.dir")
        }
    }

    @Test
    fun borderSavesThePngStickerThatMainShowsAndAFourthBringsTheRateDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val stickers = StorageUtils.getStickersDirectory(app).apply { mkdirs() }
        for (n in 1..3) picture(512, 512).copyTo(File(stickers, "sticker_$n.png"))
        val border = screen(WhiteBorderActivity::class.java, 400, 300)
        idle(600)
        // nothing chosen: the previews shake and nothing is saved
        border.onOptionsItemSelected(RoboMenuItem(R.id.actionBarWhiteBorderDoneButton))
        assertNull(shadowOf(border).nextStartedActivity)
        border.findViewById<View>(R.id.imageViewStickerBorderd).performClick()
        border.onOptionsItemSelected(RoboMenuItem(R.id.actionBarInvertBorderColorButton))
        border.onOptionsItemSelected(RoboMenuItem(R.id.actionBarWhiteBorderDoneButton))
        val saved = stickers.listFiles()!!.single { !it.name.matches(Regex("sticker_\\d.png")) }
        assertTrue(saved.name.endsWith(".png"))
        assertEquals(512 to 384, BitmapFactory.decodeFile(saved.path).let { it.width to it.height })
        val end = start(EndActivity::class.java, shadowOf(border).nextStartedActivity)
        idle(400)
        val main = start(MainActivity::class.java, shadowOf(end).nextStartedActivity)
        assertTrue((main.gridView.adapter as StickersMainScreenAdapter).data.any { it.title == saved.absolutePath })
        assertNull(ShadowDialog.getLatestDialog())
        start(MainActivity::class.java, Intent(app, MainActivity::class.java))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
