/*
 * Drives the settings screen end to end under Robolectric. Each test first seeds app storage
 * through StorageUtils and PacksUtils. It then reaches SettingsActivity from MainActivity's menu
 * or builds it directly, clicks its views, and checks files on disk and the pack index JSON. The
 * first test walks one settings instance through saving the author, deleting an imported image,
 * repairing and resetting the index, and opening the guide and info screens, so each step relies
 * on the state the earlier ones leave. The second test puts a directory at the index path so a
 * repair must fail.
 */
package com.example.federico.stickercreator30

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.guide_slides.WhatsAppPackGuideActivity
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.StorageUtils
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(NativeLibsTestRunner::class)
class SettingsActivityTest {

    /**
     * Selecting the settings item only records an intent in MainActivity's shadow; the activity is
     * then built from that recorded intent, so each call consumes the next started intent and
     * returns a new, set-up SettingsActivity.
     */
    private fun openSettings(main: MainActivity): SettingsActivity {
        main.onOptionsItemSelected(RoboMenuItem(R.id.actionSettings))
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * The latest dialog must be an AlertDialog; idling the main looper afterwards lets work posted
     * by the positive button finish before the caller asserts.
     */
    private fun okLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun authorImportedImagesIndexGuideAndInfoFromTheSettingsScreen() {
        val app = RuntimeEnvironment.getApplication()
        StorageUtils.createAppFolders(app)
        val imported = File(StorageUtils.getImportedEmojisDirectory(app), "imported.png")
        // A real 50x50 PNG gives the imported list exactly one item to show and delete.
        FileOutputStream(imported).use { Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pack = File(StorageUtils.getPacksStorage(app) + "Cats").apply { mkdirs() }
        // The identifier marker file makes Cats a pack that a repair can find among the folders.
        PacksUtils.createStickerPack(pack, MainActivityConfig().identifierStickerPackDirectory, "identifing pack directory")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val first = openSettings(main)
        first.findViewById<EditText>(R.id.authorInputEditText).setText("Ann")
        // Back finishes this instance; the second instance reading Ann below shows the author was
        // stored, not just kept in the view.
        first.onBackPressed()
        assertTrue(first.isFinishing)

        val settings = openSettings(main)
        assertEquals("Ann", settings.findViewById<EditText>(R.id.authorInputEditText).text.toString())
        val importedList = settings.findViewById<RecyclerView>(R.id.importedRecycledView)
        // The list's children exist only after pending main-thread layout runs.
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping the only item asks for confirmation; once confirmed the file is gone, and with
        // no items left the whole card is hidden.
        importedList.getChildAt(0).findViewById<View>(R.id.nestedStickerImage).performClick()
        okLatestDialog()
        assertFalse(imported.exists())
        assertEquals(View.GONE, settings.findViewById<View>(R.id.importedCardView).visibility)

        val index = File(StorageUtils.getPacksStorage(app) + "stickers_creator_packs_info_whatsapp.json")
        // The index is read only after the repair ripple; it then lists Cats with the author saved
        // earlier as publisher.
        settings.findViewById<View>(R.id.repairJsonFab).performClick()
        settings.findViewById<View>(R.id.rippleRepairPacks).performClick()
        val packs = JSONObject(index.readText()).getJSONArray("sticker_packs")
        assertEquals("Cats", packs.getJSONObject(0).getString("name"))
        assertEquals("Ann", packs.getJSONObject(0).getString("publisher"))
        index.writeText("{\"sticker_packs\": [") // cut short: rebuilt from the folders
        settings.findViewById<View>(R.id.rippleRepairPacks).performClick()
        assertEquals("Cats", JSONObject(index.readText()).getJSONArray("sticker_packs").getJSONObject(0).getString("name"))
        // Reset also asks for confirmation; afterwards the index still parses but lists zero
        // packs.
        settings.findViewById<View>(R.id.rippleResetApp).performClick()
        okLatestDialog()
        assertEquals(0, JSONObject(index.readText()).getJSONArray("sticker_packs").length())

        settings.findViewById<View>(R.id.showWhatsAppGuideTextView).performClick()
        // The guide intent is checked by class name, then built to show the guide screen sets up
        // from it.
        val guide = shadowOf(settings).nextStartedActivity
        assertEquals(WhatsAppPackGuideActivity::class.java.name, guide.component!!.className)
        Robolectric.buildActivity(WhatsAppPackGuideActivity::class.java, guide).setup()
        settings.onOptionsItemSelected(RoboMenuItem(R.id.actionInfo))
        val info = Robolectric.buildActivity(InfoActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertTrue(info.findViewById<TextView>(R.id.versionTextView).text.contains(BuildConfig.VERSION_NAME))
    }

    @Test
    fun aRepairThatFailsShowsAnErrorNotDone() {
        val app = RuntimeEnvironment.getApplication()
        StorageUtils.createAppFolders(app)
        File(StorageUtils.getPacksStorage(app) + "stickers_creator_packs_info_whatsapp.json").mkdirs() // can't be read or written
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.rippleRepairPacks).performClick()
        // Two seconds of looper time also run messages the repair posts with a delay, not just
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Both checks together show the failure reaches the screen and that no success text is
        // shown alongside it.
        val texts = LaunchApp.shownTexts(settings.window.decorView)
        assertTrue(texts.contains(settings.getString(R.string.error_message)))
        assertFalse(texts.contains(settings.getString(R.string.done_label)))
    }
}
