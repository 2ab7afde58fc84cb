/*
 * Drives the animated sticker flows end to end under Robolectric. openNewAnimatedStickerDialog
 * must run first: it creates an animated pack, stores its folder in pack and opens the chooser.
 * Input clips and frames come from the ffmpeg binary, which must be on the path. awaitAddSheet
 * waits for the add sheet to take each result, and webp then parses the output's chunks to check
 * canvas, loop count and frame count. The last test feeds a missing frame straight to
 * FinalizeAnimatedActivity.
 */
package com.example.federico.stickercreator30

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import com.andexert.library.RippleView
import com.example.federico.stickercreator30.guide_slides.AnimatedStickersGuide
import com.example.federico.stickercreator30.guide_slides.AnimatedStickersGuide2
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Animated stickers made from a GIF, a video or frames, from an animated pack's "new sticker". */
@RunWith(NativeLibsTestRunner::class)
class AnimatedStickerTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var pack: String

    /**
     * Appends -y and the output path to the arguments, so an earlier file of the same name is
     * overwritten. A non-zero exit fails the test.
     */
    private fun ffmpeg(name: String, vararg args: String): File = tmp.root.resolve(name).also {
        assertEquals(0, ProcessBuilder(listOf("ffmpeg", "-loglevel", "error") + args + listOf("-y", it.path)).inheritIO().start().waitFor())
    }

    /**
     * Advances the paused main looper by ms of fake time and runs whatever falls due. Work on
     * other threads needs real time, which is why the wait loops also sleep.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the finger's ripple end: the library calls its listener when the animation is drawn out. */
    private fun ripple(view: RippleView) = RippleView::class.java.getDeclaredField("onCompletionListener")
        .apply { isAccessible = true }.let { (it.get(view) as RippleView.OnRippleCompleteListener).onComplete(view) }

    /** With the cloud's animated setting, creates an animated pack from the packs tab, opens it and taps "new sticker". */
    private fun openNewAnimatedStickerDialog() {
        // commit writes synchronously, so the setting is stored before MainActivity is built.
        app.getSharedPreferences("stickers_settings_cloud", Context.MODE_PRIVATE).edit().putBoolean("anim_fully_enabled", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.bottom_navigation_packs
        main.findViewById<View>(R.id.fabNewSticker).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = views(dialog.window!!.decorView)
        fields.filterIsInstance<EditText>().first().setText("Moving")
        // single fails unless the form has exactly one switch; checking it makes the pack
        // animated.
        fields.filterIsInstance<SwitchMaterial>().single().isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(500)
        val grid = main.findViewById<GridView>(R.id.whatsAppgridView)
        // Takes the grid's first item as the new pack.
        ripple(grid.adapter.getView(0, null, grid).findViewById(R.id.ripplePackItem))
        pack = main.mainActivityConfig.currentStickerPathPack!!
        ripple(main.findViewById(R.id.ripplePackLinearCreateSticker))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.newAnimatedStickerDialog).visibility)
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * addingStickerUri is lateinit, so reading it before any sticker exists throws. That case maps
     * to null.
     */
    private fun adding(activity: MainActivity) =
        try { activity.mainActivityConfig.addingStickerUri } catch (e: UninitializedPropertyAccessException) { null }

    /** Waits for the add sheet to show a new sticker and returns it. */
    private fun awaitAddSheet(activity: MainActivity, before: Uri? = null): File {
        val sheet = activity.findViewById<View>(R.id.addStickerToPackLayout)
        val end = System.currentTimeMillis() + 15_000
        // Loops until the URI differs from before, or for at most 15 s. With before null, it waits
        // for any URI; passing the previous URI makes it wait for a second sticker.
        while (System.currentTimeMillis() < end && (adding(activity) ?: before) == before) { idle(); Thread.sleep(50) }
        idle(300)
        // Alpha 1 means the sheet is fully shown.
        assertEquals(1f, sheet.alpha)
        return File(adding(activity)!!.path!!)
    }

    /** The webp's canvas size, loop count and number of frames, from its RIFF chunks. */
    private fun webp(file: File): Triple<String, Int, Int> {
        val bytes = file.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes 0-3 and 8-11 must read RIFF and WEBP. Bytes 4-7 hold the RIFF size and are
        // skipped, so the first chunk starts at 12.
        assertEquals("RIFFWEBP", String(bytes, 0, 4) + String(bytes, 8, 4))
        var size = ""; var loop = -1; var frames = 0; var i = 12
        while (i + 8 <= b.limit()) {
            // Each chunk is a four-letter id followed by a little-endian payload size n.
            val id = String(bytes, i, 4); val n = b.getInt(i + 4)
            // VP8X stores width and height minus one in three bytes each, at payload offsets 4 and
            // 7 (i + 12 and i + 15); the code masks them out of an int read and adds one, so a
            // stored 511 gives 512. ANIM's loop count is at payload offset 4, where 0 means loop
            // forever. Each ANMF chunk is one frame.
            when (id) {
                "VP8X" -> size = "${(b.getInt(i + 12) and 0xffffff) + 1}x${(b.getInt(i + 15) and 0xffffff) + 1}"
                "ANIM" -> loop = b.getShort(i + 12).toInt()
                "ANMF" -> frames++
            }
            // Payloads are padded to an even length: n = 13 moves i by 8 + 13 + 1 = 22.
            i += 8 + n + (n and 1)
        }
        return Triple(size, loop, frames)
    }

    @Test
    fun gifFromTheGalleryOrTheWebBecomesALooping512WebpInThePack() {
        openNewAnimatedStickerDialog()
        main.findViewById<View>(R.id.animatedStickerFromGifButton).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals("image/gif", pick.intent.type)
        val png = ffmpeg("still.png", "-f", "lavfi", "-i", "testsrc=size=64x64", "-frames:v", "1")
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        idle(600)
        // The still PNG offered to the GIF picker is not accepted, so no sticker reaches the add
        // sheet.
        assertEquals(null, adding(main))

        // One second at 10 fps gives a 10-frame source on a 320x160 canvas, which must come out as
        // 512x512.
        val gif = ffmpeg("clip.gif", "-f", "lavfi", "-i", "testsrc=size=320x160:rate=10", "-t", "1")
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gif)))
        val sticker = awaitAddSheet(main)
        // the sheet shows it playing: its picture changes from frame to frame
        val preview = main.findViewById<View>(R.id.previewStickerToAddimageViewAnimatedSticker)
        val shown = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)
        // Clears the bitmap, lets 150 ms pass in both fake and real time, draws the preview and
        // returns its pixels.
        fun frame() = shown.also { it.eraseColor(0); idle(150); Thread.sleep(150); preview.draw(Canvas(it)) }.let { IntArray(it.width * it.height).apply { it.getPixels(this, 0, it.width, 0, 0, it.width, it.height) } }
        // The first frame with any non-transparent pixel, within 40 tries, becomes the reference.
        // One of the next 20 draws must differ from it.
        val first = generateSequence { frame() }.take(40).first { it.any { p -> p != 0 } }
        assertTrue((1..20).any { !frame().contentEquals(first) })
        val (size, loop, frames) = webp(sticker)
        // Loop count 0 means the animation repeats forever.
        assertEquals("512x512" to 0, size to loop)
        // More than 5 of the source's 10 frames must survive conversion.
        assertTrue(frames > 5)

        main.findViewById<EditText>(R.id.emojicon_edit_text).setText("😺")
        main.findViewById<View>(R.id.doneStickerAddTextView).performClick()
        idle(300)
        // single fails unless the pack folder holds exactly one webp, and that file's bytes must
        // equal the previewed sticker's.
        val stored = File(pack).listFiles { f -> f.name.endsWith(".webp") }!!.single()
        assertTrue(stored.readBytes().contentEquals(sticker.readBytes()))
        assertEquals(listOf("😺"), JsonFileManager(app).readAssignedEmojis(pack))

        main.findViewById<View>(R.id.animatedStickerFromWebButton).performClick()
        val web = shadowOf(main).nextStartedActivityForResult
        assertEquals(WebSearchActivity::class.java.name, web.intent.component!!.className)
        shadowOf(main).receiveResult(web.intent, Activity.RESULT_OK, Intent().putExtra("selected", gif.path))
        // Passing the first sticker's URI makes the wait hold out for the new one.
        assertEquals("512x512" to 0, webp(awaitAddSheet(main, Uri.fromFile(sticker))).let { it.first to it.second })
    }

    @Test
    fun videoIsTrimmedToFourSecondsIntoAnAnimatedWebp() {
        openNewAnimatedStickerDialog()
        main.findViewById<View>(R.id.animatedStickerFromVideoButton).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals("video/*", pick.intent.type)
        lateinit var trim: Intent
        // Makes a clip of the given length, hands it back as the picker result and builds the
        // activity MainActivity starts next, keeping that activity's intent in trim.
        fun trimmer(seconds: String): Activity {
            val video = ffmpeg("clip$seconds.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", seconds)
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
            trim = shadowOf(main).nextStartedActivityForResult.intent
            return Robolectric.buildActivity(Class.forName(trim.component!!.className) as Class<Activity>, trim).setup().get()
        }
        // a clip under a second is refused
        val short = trimmer("0.5")
        assertEquals(listOf("The clip is shorter than 1 s", "Done"), LaunchApp.shownTexts(short.window.decorView))
        // Done stays disabled, so a clip that is too short can't be sent on.
        assertFalse(views(short.window.decorView).filterIsInstance<Button>().single().isEnabled)

        val trimmer = trimmer("6")
        views(trimmer.window.decorView).filterIsInstance<Button>().single().performClick()
        val end = System.currentTimeMillis() + 15_000
        // Waits up to 15 s for the trimmer to finish itself after conversion.
        while (!trimmer.isFinishing && System.currentTimeMillis() < end) { idle(); Thread.sleep(50) }
        // Forwards the trimmer's result code and intent to MainActivity as the answer to trim.
        shadowOf(main).receiveResult(trim, shadowOf(trimmer).resultCode, shadowOf(trimmer).resultIntent)

        val (size, loop, frames) = webp(awaitAddSheet(main))
        assertEquals("512x512" to 0, size to loop)
        // At the source's 10 fps, a four-second cut has 40 frames; the check accepts 30 to 60.
        assertTrue("$frames frames", frames in 30..60)
    }

    @Test
    fun framesAreAdjustedPreviewedAndHandedBackToThePack() {
        openNewAnimatedStickerDialog()
        main.findViewById<View>(R.id.animatedStickerFromFramesButton).performClick()
        val start = shadowOf(main).nextStartedActivity
        assertEquals(pack, start.getStringExtra("pack_path"))
        val collect = Robolectric.buildActivity(AnimatedStickerActivity::class.java, start).setup().get()
        assertEquals(AnimatedStickersGuide::class.java.name, shadowOf(collect).nextStartedActivity.component!!.className)
        for (color in listOf("red", "blue", "green")) {
            collect.findViewById<View>(R.id.framesFromGalleryButton).performClick()
            val pick = shadowOf(collect).nextStartedActivityForResult
            // Three solid 300x200 frames, red, blue and green, are picked one at a time.
            val frame = ffmpeg("$color.png", "-f", "lavfi", "-i", "color=c=$color:s=300x200", "-frames:v", "1")
            shadowOf(collect).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(frame)))
        }
        collect.onOptionsItemSelected(RoboMenuItem(R.id.actionBarDoneButton))
        val adjust = shadowOf(collect).nextStartedActivity
        assertEquals(3, adjust.getStringArrayListExtra("frames_list")!!.size)

        val finalize = Robolectric.buildActivity(FinalizeAnimatedActivity::class.java, adjust).setup().get()
        assertEquals(AnimatedStickersGuide2::class.java.name, shadowOf(finalize).nextStartedActivity.component!!.className)
        idle(800)
        // Selects the second frame, index 1, for the drag and the mirror.
        finalize.frameSeekBar.progress = 1
        val gestures = finalize.findViewById<View>(R.id.finalizeAnimatedGestureLayout)
        // A drag from x 100 to x 140 at a fixed y of 100.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 140f, MotionEvent.ACTION_UP to 140f))
            gestures.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
        // toList copies the list but not its entries, so the checks below still see entry 1 after
        // mirroring.
        val placed = finalize.adjustFramesView!!.bitmapsCoordinates.toList()
        val second = placed[1].bitmap
        finalize.findViewById<View>(R.id.mirrorFrameButton).performClick()
        // The 40 px drag (140 - 100) moved only the selected frame, leaving frames 1 and 0 that
        // far apart.
        assertEquals(40f, placed[1].x - placed[0].x)
        assertTrue(placed[1].bitmap !== second)
        finalize.onOptionsItemSelected(RoboMenuItem(R.id.actionBarDoneButton))
        val end = System.currentTimeMillis() + 15_000
        // Building the webp takes real time; the loop waits at most 15 s for the preview barrier
        // to show.
        while (finalize.findViewById<View>(R.id.previewFinalizeBarrierLayout).visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            idle(); Thread.sleep(50)
        }
        assertEquals(View.VISIBLE, finalize.findViewById<View>(R.id.previewFinalizeBarrierLayout).visibility)
        finalize.findViewById<View>(R.id.doneFinalizePreviewButton).performClick()
        val back = shadowOf(finalize).nextStartedActivity
        assertEquals(pack, back.getStringExtra("pack_name"))

        val returned = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        val sticker = awaitAddSheet(returned)
        assertEquals(File(back.getStringExtra("webp_path")!!), sticker)
        // red, blue and green: three frames that differ
        assertEquals("512x512" to 3, webp(sticker).let { it.first to it.third })
    }

    @Test
    fun aFrameThatCannotBeReadShowsAnErrorInsteadOfLoadingForever() {
        // The only frame points at a file that was never written, and there are no gallery temp
        // files.
        val adjust = Intent(app, FinalizeAnimatedActivity::class.java).putStringArrayListExtra("frames_list", arrayListOf(File(tmp.root, "gone.png").path))
            .putStringArrayListExtra("gallery_tmp_list", arrayListOf())
        val finalize = Robolectric.buildActivity(FinalizeAnimatedActivity::class.java, adjust).setup().get()
        idle(800)
        assertEquals(View.GONE, finalize.findViewById<View>(R.id.animatedFinalizeStickerLoadingLayout).visibility)
        assertTrue(LaunchApp.shownTexts(finalize.window.decorView).contains(finalize.getString(R.string.generic_error)))
    }
}
