/*
 * Starts the app two ways under Robolectric: from the launcher, where it checks for the welcome
 * text, and through SplashActivity with a pack folder left in the old external location.
 */
package com.example.federico.stickercreator30

import android.os.Environment
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.StorageUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(NativeLibsTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromTheLauncherToMainActivityWithTheWelcomeText() {
        val screen = LaunchApp.startApp()

        assertEquals(MainActivity::class.java, screen.javaClass)
        assertTrue(LaunchApp.shownTexts(screen.window.decorView).contains(screen.getString(R.string.welcome1_label)))
    }

    @Test
    fun theFirstStartMovesOldPacksInWhenTheOldStickersFolderIsMissing() {
        // Cats sits directly in the external storage root.
        val old = File(Environment.getExternalStorageDirectory(), "Cats").apply { mkdirs() }
        File(old, MainActivityConfig().identifierStickerPackDirectory).writeText("identifing pack directory")
        File(old, "cat.webp").writeText("webp")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Building the splash screen alone must put cat.webp, with its contents unchanged, into
        // packs storage under Cats.
        assertEquals("webp", File(StorageUtils.getPacksStorage(splash) + "Cats/cat.webp").readText())
    }
}
