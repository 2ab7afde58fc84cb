/*
 * Walks the new-sticker pipeline screen by screen and checks its failure paths. The screens are: a
 * pick from the main screen, smart cut and shape crop, the eraser, rotation, the emoji editor, the
 * white border and the end screen. Most tests start a single screen directly with the extras the
 * previous screen sends: choosenBitmap or imagePath as a file Uri string, Wscreen 720 and
 * fileName. They drive it with synthetic touch strokes, RoboMenuItem menu presses and snackbar
 * actions, then read the next started intent and decode the bitmap it points to. Pictures come
 * from picture(), a red square in the middle third on a chosen background. Assertions can
 * therefore check red centre pixels, transparent corners and the 512 px width. A @Before drops
 * SnackbarManager's static instance, so no snackbar state carries over between tests.
 */
package com.example.federico.stickercreator30

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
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
import java.time.Duration
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(NativeLibsTestRunner::class)
class NewStickerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reflection on the material library's SnackbarManager: setting its static field to null
     * discards the manager an earlier test used.
     */
    @Before
    fun noSnackbarLeftByAnotherTest() =
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager").run { isAccessible = true; set(null, null) }

    /**
     * Uses 20 ms virtual steps and 20 ms real sleeps; runs at least one step even for ms = 0.
     */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } while (System.currentTimeMillis() < end)
    }

    /** A red square on white (or on another background). */
    private fun picture(w: Int, h: Int, background: Int = Color.WHITE): File {
        // The red square spans w/3 until 2w/3 in each axis; for 1600×1200 that is x 533..1065 and
        // y 400..799.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(background)
        for (x in w / 3 until w * 2 / 3) for (y in h / 3 until h * 2 / 3) bmp.setPixel(x, y, Color.RED)
        // The file name holds the width and background but not the height.
        return File(app.cacheDir, "picture$w$background.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** The app started, storage granted, FAB → gallery → the file picked. */
    private fun pickInMain(file: File): MainActivity {
        // Starts the app for 1 s, then grants storage. The gallery button starts an activity for
        // result, which is answered with RESULT_OK and the file's Uri.
        val main = LaunchApp.startApp(seconds = 1) as MainActivity
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        main.findViewById<View>(R.id.fabNewSticker).performClick()
        main.findViewById<View>(R.id.imageSorceForStickerGalleryButton).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return main
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    /** Started with the picture as the previous screen sends it. */
    private fun <T : Activity> screen(type: Class<T>, w: Int, h: Int, extra: String = "choosenBitmap"): T =
        start(type, Intent(app, type).putExtra(extra, Uri.fromFile(picture(w, h)).toString()).putExtra("Wscreen", 720).putExtra("fileName", "old.png"))

    /**
     * Sends DOWN at the first point, a MOVE at each of the n = size/2 points, and UP at the last
     * point, with rising event times. For the ten values (2,2,w,2,w,h,2,h,2,2), n is 5: DOWN and
     * UP both land at (2,2). An odd trailing value is ignored.
     */
    private fun stroke(view: View, vararg p: Float) {
        val n = p.size / 2
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0))
        for (i in 0 until n) view.dispatchTouchEvent(MotionEvent.obtain(0, 400L + i, MotionEvent.ACTION_MOVE, p[2 * i], p[2 * i + 1], 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 500L + n, MotionEvent.ACTION_UP, p[2 * n - 2], p[2 * n - 1], 0))
    }

    /**
     * True when the screen's visible text views include the resource's text, read through
     * LaunchApp.shownTexts.
     */
    private fun shows(activity: Activity, text: Int) = LaunchApp.shownTexts(activity.window.decorView).contains(activity.getString(text))

    /**
     * Waits 300 ms for the snackbar and asserts its message. It then presses the action button and
     * idles 600 ms so the reaction runs.
     */
    private fun snackbarAction(activity: Activity, text: Int) {
        idle(300)
        assertTrue(shows(activity, text))
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idle(600)
    }

    /**
     * Pops the next started intent and fails unless it targets the type; with nothing started,
     * reading the component of null throws.
     */
    private fun next(activity: Activity, type: Class<*>) = shadowOf(activity).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }

    /**
     * The extra holds a Uri string, and its path is decoded as a file; BitmapFactory.decodeFile
     * returns null when the file can't be decoded.
     */
    private fun bitmapOf(intent: Intent, extra: String = "choosenBitmap") = BitmapFactory.decodeFile(Uri.parse(intent.getStringExtra(extra)).path)

    private fun sizeOf(intent: Intent, extra: String = "choosenBitmap") = bitmapOf(intent, extra).let { it.width to it.height }

    @Test
    fun smartCutFromTheFabCutsTheSubjectForTheEraser() {
        // Picks a 1600×1200 picture from the main screen.
        val main = pickInMain(picture(1600, 1200))
        main.findViewById<View>(R.id.smartCutChooseLayout).performClick()
        val crop = start(CropActivity::class.java, shadowOf(main).nextStartedActivity)
        // CropActivity starts CropGuide first; popping it here leaves the cut's result as the next
        // intent.
        next(crop, com.example.federico.stickercreator30.guide_slides.CropGuide::class.java)
        idle(800)
        val view = crop.myCroppingView
        // background round the edges, then foreground across the subject
        crop.findViewById<View>(R.id.backgroundfloatingActionButton).performClick()
        // w and h sit 3 px inside the view, so the border loop (2,2)→(w,2)→(w,h)→(2,h)→(2,2) stays
        // on it.
        val w = view.width - 3f
        val h = view.height - 3f
        stroke(view, 2f, 2f, w, 2f, w, h, 2f, h, 2f, 2f)
        crop.findViewById<View>(R.id.backgroundfloatingActionButton).performClick()
        stroke(view, w * 0.4f, h * 0.4f, w * 0.6f, h * 0.6f, w * 0.4f, h * 0.6f)
        // Skip forward runs the cut; 2 s of idling let its result reach the main thread.
        crop.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipForwardButton))
        idle(2000)
        val erase = next(crop, EraseActivity::class.java)
        // the red subject, cut out of its white background, at most 512 px
        val cut = bitmapOf(erase)
        // 1600×1200 scaled to width 512 gives 1200·512/1600 = 384 in height, with 8 px allowed for
        // the cut's edges. The centre is red, the corner fully transparent, and no skipping extra
        // is set.
        assertEquals(512, cut.width)
        assertEquals(384f, cut.height.toFloat(), 8f)
        assertEquals(Color.RED, cut.getPixel(256, cut.height / 2))
        assertEquals(0, Color.alpha(cut.getPixel(0, 0)))
        assertFalse(erase.hasExtra("skipping"))
    }

    @Test
    fun smartCutWarnsOnNoStrokesAndOnASmallCutAndSkipsAhead() {
        // a shared picture: its full size is kept apart for the next step
        val crop = start(CropActivity::class.java, Intent(app, CropActivity::class.java).putExtra("imagePath", Uri.fromFile(picture(300, 200)).toString()).putExtra("uriparsed", true))
        // Clears CropGuide and any other start-up intents so the next read is the step's result.
        shadowOf(crop).clearNextStartedActivities()
        idle(800)
        // no strokes (-1): after the warning the whole picture goes on, to the skip overlay's rotation
        crop.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipButton))
        crop.findViewById<View>(R.id.nextRotationmageView).performClick()
        idle(800)
        // After the warning's action, RotationActivity receives skipping = true.
        snackbarAction(crop, R.string.bad_quality_stickers)
        assertTrue(next(crop, RotationActivity::class.java).getBooleanExtra("skipping", false))
        // a cut under 512 (-3) is padded and goes on only when the user proceeds anyway
        crop.myCroppingView.currentMode = 2
        stroke(crop.myCroppingView, 100f, 90f, 120f, 110f)
        crop.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipButton))
        crop.findViewById<View>(R.id.nextBordermageView).performClick()
        idle(1500)
        // Nothing starts before the warnings are answered; the view is drawn once on an off-screen
        // canvas before they are read, and the two actions must be taken in this order.
        assertNull(shadowOf(crop).nextStartedActivity)
        crop.myCroppingView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }
        snackbarAction(crop, R.string.big_crop_please)
        snackbarAction(crop, R.string.bad_quality_stickers)
        next(crop, WhiteBorderActivity::class.java)
    }

    @Test
    fun gifFramePickerKeepsASquareFrameSquareAndTheEmptyStickerIsBlank() {
        // Three 300×300 frames, each a filled circle in a different colour.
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
        // After the GIF pick, the crop-choice dialog is at full opacity.
        assertEquals(1f, main.findViewById<View>(R.id.chooseImageSourceCropDialog).alpha)
        main.findViewById<View>(R.id.smartCutFrameChooseLayout).performClick()
        val frame = next(main, CropActivity::class.java)
        // The frame handed to CropActivity keeps the GIF's 300×300.
        assertEquals(300 to 300, sizeOf(frame, "imagePath"))
        val crop = start(CropActivity::class.java, frame)
        idle(200)
        // A square frame gives a square 576×576 cropping view.
        assertEquals(576 to 576, crop.myCroppingView.run { width to height })
        main.findViewById<View>(R.id.fabNewSticker).performClick()
        // The empty-sticker source sends EmojiActivity a 512×512 bitmap.
        main.findViewById<View>(R.id.imageSourceForEmptyStickerButton).performClick()
        assertEquals(512 to 512, sizeOf(next(main, EmojiActivity::class.java)))
    }

    @Test
    fun shapeCropFreeHandFromTheFabGoesToTheEraser() {
        val main = pickInMain(picture(800, 600))
        main.findViewById<View>(R.id.formCropChooseLayout).performClick()
        val form = start(CropFormActivity::class.java, shadowOf(main).nextStartedActivity)
        val view = form.myCroppingView!!
        // a loop of 16 points round the subject, closed on lift; then one that comes back to its start,
        // closed there, replaces it and is drawn
        val (w, h) = view.width / 2f to view.height / 2f
        // Gives points at angles k·π/8, for k from 0 to last, on an ellipse about the view's
        // centre with radii 0.86 of the half-sizes. loop(15) gives 16 points, stopping one step
        // short of the start, while loop(16) adds a 17th at 2π, back on the first point.
        fun loop(last: Int) = (0..last).flatMap { val a = it * Math.PI / 8; listOf(w + w * 0.86f * Math.cos(a).toFloat(), h + h * 0.86f * Math.sin(a).toFloat()) }.toFloatArray()
        stroke(view, *loop(15))
        // After the first loop, flgPathDraw is false.
        assertFalse(view.flgPathDraw)
        stroke(view, *loop(16))
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        form.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipForwardButton))
        // the loop's inside: the subject and the white round it; outside it is transparent
        val cut = bitmapOf(next(form, EraseActivity::class.java))
        // 800×600 scaled to 512 gives 384 in height, with a 4 px tolerance. Near the top, at
        // (256,4), the cut lies inside the ellipse but above the red square, so it is white. The
        // corner lies outside the ellipse and is transparent.
        assertEquals(512, cut.width)
        assertEquals(384f, cut.height.toFloat(), 4f)
        assertEquals(Color.RED, cut.getPixel(256, cut.height / 2))
        assertEquals(Color.WHITE, cut.getPixel(256, 4))
        assertEquals(0, Color.alpha(cut.getPixel(0, 0)))
    }

    @Test
    fun shapeCropRefusesFewPointsAndOffImageAndStretchesATooSmallCircle() {
        val form = screen(CropFormActivity::class.java, 800, 600, "imagePath")
        idle(600)
        // Three points near the corner are refused with surround_please_message.
        stroke(form.myCroppingView!!, 10f, 10f, 50f, 10f, 50f, 50f)
        form.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipForwardButton))
        snackbarAction(form, R.string.surround_please_message)
        // The rectangle dragged from the centre to 1.6 view widths reaches past the image. It
        // gives generic_crop_error, and nothing starts.
        form.findViewById<View>(R.id.rectCropFab).performClick()
        val view = form.myCroppingView!!
        stroke(view, view.width / 2f, view.height / 2f, view.width * 1.6f, view.height / 2f)
        form.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipForwardButton))
        idle(300)
        assertTrue(shows(form, R.string.generic_crop_error))
        assertNull(shadowOf(form).nextStartedActivity)
        // the circle (a quarter of the short side) is under 512 px: proceeding stretches it, here to the emoji editor
        form.findViewById<View>(R.id.circleCropFab).performClick()
        // Skip, then the emoji target: the two warnings come in order, and EmojiActivity receives
        // 512×512.
        form.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipButton))
        form.findViewById<View>(R.id.nextEmojimageViewFormCrop).performClick()
        snackbarAction(form, R.string.big_crop_please)
        snackbarAction(form, R.string.bad_quality_stickers)
        assertEquals(512 to 512, sizeOf(next(form, EmojiActivity::class.java)))
    }

    @Test
    fun eraserErasesThenGoesToRotationOrSkipsToTheEmojiEditor() {
        val erase = screen(EraseActivity::class.java, 400, 300)
        idle(800)
        // shown 400x300 with an 80 px border: erasing the top rows shortens the sticker
        erase.findViewById<View>(R.id.erasefloatingActionButton).performClick()
        // Strokes the last child of layoutButtons along y = 85 from x 0 to 560, which lies inside
        // the top rows of the picture shown with its 80 px border.
        stroke(erase.findViewById<ViewGroup>(R.id.layoutButtons).run { getChildAt(childCount - 1) }, 0f, 85f, 560f, 85f)
        erase.onOptionsItemSelected(RoboMenuItem(R.id.actionBarForwardOffsetButton))
        idle(800)
        val rotation = next(erase, RotationActivity::class.java)
        assertEquals("old.png", rotation.getStringExtra("fileName"))
        assertFalse(rotation.hasExtra("skipping"))
        // 400×300 scaled to width 512 would be 384 high; the erased rows leave less.
        assertEquals(512, sizeOf(rotation).first)
        assertTrue(sizeOf(rotation).second < 384)
        // Skip-offset, then the emoji target, reaches EmojiActivity with skipping = true.
        erase.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipOffsetButton))
        erase.findViewById<View>(R.id.nextEmojimageView1).performClick()
        idle(800)
        assertTrue(next(erase, EmojiActivity::class.java).getBooleanExtra("skipping", false))
    }

    @Test
    fun rotationTurnsTheStickerAndGoesToTheEmojiEditor() {
        val rotation = screen(RotationActivity::class.java, 512, 384)
        // Builds an event with pointer ids 0..n-1 at the given coordinates and passes it straight
        // to the activity's onTouchEvent.
        fun touch(action: Int, vararg p: Float) = rotation.onTouchEvent(MotionEvent.obtain(0, 0, action, p.size / 2,
            Array(p.size / 2) { MotionEvent.PointerProperties().apply { id = it } },
            Array(p.size / 2) { MotionEvent.PointerCoords().apply { x = p[2 * it]; y = p[2 * it + 1] } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        // POINTER_DOWN with index 1 shifted into the action's index bits, for the second finger.
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        // a quarter turn
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // The second finger starts at (200,100), east of the first, and moves to (100,250), south
        // of it: the line between the fingers turns 90°.
        touch(second, 100f, 100f, 200f, 100f)
        touch(MotionEvent.ACTION_MOVE, 100f, 100f, 100f, 250f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 100f, 250f)
        touch(MotionEvent.ACTION_UP, 100f, 100f)
        // a pinch to 0.7, then the fingers closer than the detector follows: the 0.7 stays
        touch(MotionEvent.ACTION_DOWN, 100f, 500f)
        touch(second, 100f, 500f, 900f, 500f)
        touch(MotionEvent.ACTION_MOVE, 0f, 500f, 1000f, 500f)
        touch(MotionEvent.ACTION_MOVE, 150f, 500f, 850f, 500f)
        touch(MotionEvent.ACTION_MOVE, 450f, 500f, 550f, 500f)
        rotation.onOptionsItemSelected(RoboMenuItem(R.id.actionBarForwardButton))
        val emoji = next(rotation, EmojiActivity::class.java)
        assertEquals("old.png", emoji.getStringExtra("fileName"))
        // the 512x384 picture filled 576 px of the screen's square: turned and scaled, 302x403
        val (w, h) = sizeOf(emoji)
        // The 512×384 picture shown 576 wide is 576×432; turned, it is 432×576, and at 0.7 that is
        // 302.4×403.2, checked within 3 px.
        assertEquals(302f, w.toFloat(), 3f)
        assertEquals(403f, h.toFloat(), 3f)
    }

    @Test
    fun emojiTextAndAnImportedImageGoOnTheStickerForTheBorder() {
        // A cloud folder with an empty memes list is chosen through the property; the finally
        // clears the property even when an assertion fails.
        val cloud = File(app.cacheDir, "cloud").apply { File(this, "data").mkdirs(); File(this, "data/memes.json").writeText("{\"files\": []}") }
        System.setProperty("stickercreator.cloud.dir", cloud.path)
        try {
            val emoji = screen(EmojiActivity::class.java, 400, 300)
            idle(1000)
            // Picks the first emoji and the first font, types "Hi", then presses colour, add-text,
            // flip and duplicate.
            emoji.findViewById<GridView>(R.id.emojisLayout).performItemClick(null, 0, 0)
            emoji.findViewById<EditText>(R.id.emojiTextInput).setText("Hi")
            emoji.findViewById<ViewGroup>(R.id.fontsLinearLayout).getChildAt(0).performClick()
            for (id in listOf(R.id.fabColor3, R.id.imageViewAddText, R.id.flipEmojiImageFab, R.id.duplicateEmojiImageFab)) emoji.findViewById<View>(id).performClick()
            emoji.onOptionsItemSelected(RoboMenuItem(R.id.actionBarAddEmojiFromGallery))
            val pick = shadowOf(emoji).nextStartedActivityForResult
            shadowOf(emoji).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(900, 600))))
            idle(500)
            // the imported image is kept, at most 512, for later stickers
            val imported = StorageUtils.getImportedEmojisDirectory(app).listFiles { f -> f.name.endsWith(".png") }!!.single()
            // The 900×600 import is kept at 512×341, since 600·512/900 = 341.3.
            assertEquals(512 to 341, BitmapFactory.decodeFile(imported.path).let { it.width to it.height })
            // Forward reaches WhiteBorderActivity, still with fileName old.png.
            emoji.onOptionsItemSelected(RoboMenuItem(R.id.actionEmojiBarForwardButton))
            assertEquals("old.png", next(emoji, WhiteBorderActivity::class.java).getStringExtra("fileName"))
        } finally {
            System.clearProperty("stickercreator.cloud.dir")
        }
    }

    @Test
    fun borderSavesThePngStickerThatMainShowsAndAFourthBringsTheRateDialog() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        val stickers = StorageUtils.getStickersDirectory(app).apply { mkdirs() }
        // Three stickers already exist, so the one saved here is the fourth.
        for (n in 1..3) picture(512, 512).copyTo(File(stickers, "sticker_$n.png"))
        // A transparent background leaves only the red square opaque.
        val border = start(WhiteBorderActivity::class.java, Intent(app, WhiteBorderActivity::class.java).putExtra("choosenBitmap", Uri.fromFile(picture(400, 300, Color.TRANSPARENT)).toString()))
        idle(600)
        // nothing chosen: the previews shake and nothing is saved
        border.onOptionsItemSelected(RoboMenuItem(R.id.actionBarWhiteBorderDoneButton))
        assertNull(shadowOf(border).nextStartedActivity)
        // Chooses the bordered preview, inverts the border colour, then presses done.
        border.findViewById<View>(R.id.imageViewStickerBorderd).performClick()
        border.onOptionsItemSelected(RoboMenuItem(R.id.actionBarInvertBorderColorButton))
        border.onOptionsItemSelected(RoboMenuItem(R.id.actionBarWhiteBorderDoneButton))
        // "sticker_1.png" has 13 characters, so requiring a longer .png name leaves only the newly
        // saved file.
        val saved = stickers.listFiles()!!.single { it.name.length > 13 && it.name.endsWith(".png") }
        // the red subject in a black glow that fades out to transparent
        val sticker = BitmapFactory.decodeFile(saved.path)
        assertEquals(512, sticker.width)
        // On the middle row, the pixel 6 px left of the first red one must be black with alpha
        // over 128, and the row's first pixel fully transparent.
        val row = IntArray(512) { sticker.getPixel(it, sticker.height / 2) }
        val subject = row.indexOf(Color.RED)
        assertEquals(0, row[subject - 6] and 0xffffff)
        assertTrue(Color.alpha(row[subject - 6]) > 128)
        assertEquals(0, Color.alpha(row[0]))
        val end = start(EndActivity::class.java, next(border, EndActivity::class.java))
        idle(400)
        // EndActivity leads to MainActivity, whose adapter lists the saved file's absolute path,
        // with no dialog shown.
        val main = start(MainActivity::class.java, next(end, MainActivity::class.java))
        assertTrue((main.gridView.adapter as StickersMainScreenAdapter).data.any { it.title == saved.absolutePath })
        assertNull(ShadowDialog.getLatestDialog())
        // Starting MainActivity again shows the dialog.
        start(MainActivity::class.java, Intent(app, MainActivity::class.java))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun editorsCloseOnAPictureThatCannotBeRead() {
        // gone.png is never written, so the Uri names no file.
        val gone = Uri.fromFile(File(app.cacheDir, "gone.png")).toString()
        for (type in listOf(EraseActivity::class.java, WhiteBorderActivity::class.java))
            // EraseActivity and WhiteBorderActivity are each finishing after create alone.
            assertTrue(Robolectric.buildActivity(type, Intent(app, type).putExtra("choosenBitmap", gone).putExtra("Wscreen", 720)).create().get().isFinishing)
        // an image picked for the sticker that can't be read
        val emoji = screen(EmojiActivity::class.java, 400, 300)
        emoji.onOptionsItemSelected(RoboMenuItem(R.id.actionBarAddEmojiFromGallery))
        // Answering the gallery pick with the missing file leaves EmojiActivity finishing.
        shadowOf(emoji).receiveResult(shadowOf(emoji).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(gone)))
        assertTrue(emoji.isFinishing)
    }
}
