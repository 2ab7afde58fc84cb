package com.example.federico.stickercreator30

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.andexert.library.RippleView
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The packs tab's jobs, from MainActivity's pack menu as a user works it. */
@RunWith(NativeLibsTestRunner::class)
class PacksJobsTest {

    private val app = RuntimeEnvironment.getApplication()

    private var t0 = System.currentTimeMillis()
    private fun idle(ms: Long = 500) {
        println("idle " + (System.currentTimeMillis() - t0) + " " + Throwable().stackTrace[1].lineNumber)
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** A tap on a RippleView: its listener runs once the ripple has been drawn to its end. */
    private fun tap(ripple: RippleView) {
        val t = SystemClock.uptimeMillis()
        ripple.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        ripple.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val canvas = Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        repeat(100) { ripple.draw(canvas) }
        idle(300)
    }

    private fun main(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun png(name: String): File = File(app.cacheDir, name).also { file ->
        FileOutputStream(file).use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Creates a pack from the packs tab's button, as a user does. */
    private fun createPack(main: MainActivity, name: String) {
        main.bottomAppBar.selectedItemId = R.id.bottom_navigation_packs
        main.chooseImage.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editText(dialog.window!!.decorView)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /** Opens the pack menu of the pack shown in the grid at position. */
    private fun openPack(main: MainActivity, position: Int) {
        tap(main.whatsAppGridView.getChildAt(position).findViewById(R.id.ripplePackItem))
        idle()
    }

    /** Types the emojis into the add sheet and taps done. */
    private fun done(main: MainActivity, emojis: String) {
        main.findViewById<EditText>(R.id.emojicon_edit_text).setText(emojis)
        main.findViewById<View>(R.id.doneStickerAddTextView).performClick()
        idle()
    }

    /** The activity that this one started, as Android starts it. */
    private fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().also { idle() }
    }

    @Test
    fun fillAPackFromEachSource() {
        val main = main()
        val pack = File(StorageUtils.getPacksStorage(app) + "Cats")
        createPack(main, "Cats")
        shadowOf(main).nextStartedActivity // the WhatsApp guide, on the first pack
        openPack(main, 0)
        // a new sticker: the empty sticker source, then the editor to the border screen's done
        tap(main.findViewById(R.id.ripplePackLinearCreateSticker))
        main.findViewById<View>(R.id.imageSourceForEmptyStickerButton).performClick()
        val emoji = next(main)
        emoji.onOptionsItemSelected(RoboMenuItem(R.id.actionEmojiBarForwardButton))
        val border = next(emoji)
        border.findViewById<View>(R.id.imageViewGalleryChoosen).performClick()
        border.onOptionsItemSelected(RoboMenuItem(R.id.actionBarWhiteBorderDoneButton))
        val end = next(border)
        idle(500)
        val back = next(end) as MainActivity
        done(back, "😺")
        // the user's sticker (the one just made), then a picture from the gallery
        tap(back.findViewById(R.id.ripplePackLinearEdit))
        val nested = back.findViewById<RecyclerView>(R.id.stickersNestedGridView)
        nested.getChildAt(0).findViewById<View>(R.id.nestedStickerPackImageDrawee).performClick()
        done(back, "🐟🐠")
        tap(back.findViewById(R.id.ripplePackLinearEdit))
        back.findViewById<View>(R.id.stickersGalleryOpenGalleryTextView).performClick()
        val pick = shadowOf(back).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(back).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png("cat.png"))))
        done(back, "🐱")
        println(LaunchApp.shownTexts(back.window.decorView))
        val stickers = pack.listFiles { f -> f.name.endsWith(".webp") }!!.sorted()
        println(stickers.toList())
        println(JsonFileManager(app).readAssignedEmojis(pack.path))
        // a sticker from another pack of the same kind
        createPack(back, "Dogs")
        openPack(back, 1)
        tap(back.findViewById(R.id.ripplePackLinearEdit))
        val packsList = back.findViewById<android.widget.ListView>(R.id.nestedPacksListView)
        println(packsList.childCount)
        val row = packsList.getChildAt(0).findViewById<RecyclerView>(R.id.nestedPackStickersRecycleView)
        row.getChildAt(0).findViewById<View>(R.id.nestedStickerPackImageDrawee).performClick()
        done(back, "🐶")
        println(JsonFileManager(app).readAssignedEmojis(StorageUtils.getPacksStorage(app) + "Dogs"))
    }
}
