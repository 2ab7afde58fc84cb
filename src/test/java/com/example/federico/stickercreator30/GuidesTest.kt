/*
 * Drives one MainActivity twice through the new-sticker flow and then twice through pack creation.
 * The new-sticker flow is the FAB, the gallery, a picked PNG and smart cut. After each round the
 * test collects the guide activities that were started and expects a guide in the first round and
 * none in the second. Picked images come back through the shadow's receiveResult. Every started
 * guide is built and set up, so its own start-up work runs before the next round. Both rounds
 * share the activity and the application's storage, so the second round sees what the first one
 * left.
 */
package com.example.federico.stickercreator30

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.example.federico.stickercreator30.guide_slides.CropGuide
import com.example.federico.stickercreator30.guide_slides.WhatsAppPackGuideActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(NativeLibsTestRunner::class)
class GuidesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper in 100 ms steps of virtual time while real time passes too, so work
     * posted back from other threads can land; the do-while runs at least one step even when ms is
     * 0.
     */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Depth-first search that returns the view itself if it is an EditText, otherwise the first
     * EditText found among its children in child order, or null when there is none.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /** The guides that this activity started, each started as Android starts it. */
    private fun startedGuides(from: Activity): List<String> =
        generateSequence { shadowOf(from).nextStartedActivity }.filter { it.component != null }.map { next ->
            val guide = Class.forName(next.component!!.className) as Class<Activity>
            // Setting the guide up runs its create, start and resume as the framework would, so
            // anything it does on start happens before the next round is checked.
            Robolectric.buildActivity(guide, next).setup()
            guide.name
        }.toList()

    @Test
    fun theCropGuideShowsOnTheFirstSmartCutAndTheWhatsAppGuideOnTheFirstPackOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val png = File(app.cacheDir, "subject.png")
        FileOutputStream(png).use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Two identical rounds; the expected result pairs CropGuide with the first and an empty
        // list with the second.
        val guides = (1..2).map {
            main.findViewById<View>(R.id.fabNewSticker).performClick()
            main.findViewById<View>(R.id.imageSorceForStickerGalleryButton).performClick()
            val pick = shadowOf(main).nextStartedActivityForResult
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            main.findViewById<View>(R.id.smartCutChooseLayout).performClick()
            val crop = Robolectric.buildActivity(CropActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            startedGuides(crop)
        }
        assertEquals(listOf(listOf(CropGuide::class.java.name), emptyList()), guides)

        main.bottomAppBar.selectedItemId = R.id.bottom_navigation_packs
        val packGuides = listOf("Cats", "Dogs").map {
            main.chooseImage.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            editText(dialog.window!!.decorView)!!.setText(it)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Gives work that comes back to the main thread 600 ms of real time to land before the
            // started activities are read.
            idle(600)
            startedGuides(main)
        }
        assertEquals(listOf(listOf(WhatsAppPackGuideActivity::class.java.name), emptyList()), packGuides)
    }
}
