/*
 * Points CloudUtility at a temporary folder through the stickercreator.cloud.dir property. JSON
 * files under its data folder serve as documents, and other folders hold stored files. Tests sign
 * in through CloudAuth.anonySignIn, then check how handleAnimatedStickersEnabled turns the
 * settings document and the last check time into the anim_fully_enabled and last_timestamp_check
 * preferences. They also check how the global_bases document maps onto CloudImagesConfig and how a
 * trending image is downloaded.
 */
package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.example.federico.stickercreator30.models.CloudImage
import com.example.federico.stickercreator30.models.CloudImagesConfig
import com.google.firebase.auth.FirebaseUser
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudUtilityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var cloud: File
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("stickers_settings_cloud", Context.MODE_PRIVATE)
    private val hour = 60 * 60 * 1000L

    @Before
    fun pointTheCloudAtATempFolder() {
        cloud = tmp.newFolder("cloud")
        // Set before every test and cleared after it, so each test sees only its own folder.
        System.setProperty("stickercreator.cloud.dir", cloud.path)
    }

    @After
    fun clearCloudSetting() {
        System.clearProperty("stickercreator.cloud.dir")
    }

    /**
     * Each document name maps to data/<name>.json.
     */
    private fun document(name: String, json: String) =
        File(cloud, "data").apply { mkdirs() }.resolve("$name.json").writeText(json)

    /**
     * The sign-in result arrives through a callback, so the looper is idled first; the result
     * stays null if the callback never ran.
     */
    private fun signIn(): FirebaseUser? {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var user: FirebaseUser? = null
        CloudAuth.anonySignIn(activity) { user = it }
        shadowOf(Looper.getMainLooper()).idle()
        return user
    }

    @Test
    fun signedInStartReadsAnimatedEnabledFromTheSettingsDocument() {
        document("settings", """{"status": true, "animatedEnabled": true}""")
        val user = signIn()
        assertNotNull(user)

        // A signed-in user whose document says animatedEnabled true turns the flag on and stores
        // the check time.
        runBlocking { CloudUtility.handleAnimatedStickersEnabled(user, context) }

        assertTrue(prefs.getBoolean("anim_fully_enabled", false))
        assertTrue(prefs.contains("last_timestamp_check"))
    }

    @Test
    fun disabledAnimationIsRecheckedOnlyAfterSixHoursAndKeptOnceEnabled() {
        document("settings", """{"animatedEnabled": true}""")
        val user = signIn()
        // Five hours is inside the six-hour window, so the flag stays false and the stored time is
        // left unchanged.
        val fiveHoursAgo = (Date().time - 5 * hour).toString()
        prefs.edit().putBoolean("anim_fully_enabled", false).putString("last_timestamp_check", fiveHoursAgo).commit()

        runBlocking { CloudUtility.handleAnimatedStickersEnabled(user, context) }
        assertFalse(prefs.getBoolean("anim_fully_enabled", true))
        assertEquals(fiveHoursAgo, prefs.getString("last_timestamp_check", null))

        // Seven hours is past the window, so the document is read again and the flag turns on.
        prefs.edit().putString("last_timestamp_check", (Date().time - 7 * hour).toString()).commit()
        runBlocking { CloudUtility.handleAnimatedStickersEnabled(user, context) }
        assertTrue(prefs.getBoolean("anim_fully_enabled", false))

        // Once on, the flag stays on even with the document now false and the check time reset to
        // 0.
        document("settings", """{"animatedEnabled": false}""")
        prefs.edit().putString("last_timestamp_check", "0").commit()
        runBlocking { CloudUtility.handleAnimatedStickersEnabled(user, context) }
        assertTrue(prefs.getBoolean("anim_fully_enabled", false))
    }

    @Test
    fun animationStaysOffWithoutAUserOrASettingsDocument() {
        // With no user, nothing is written, not even the check time.
        runBlocking { CloudUtility.handleAnimatedStickersEnabled(null, context) }
        assertFalse(prefs.getBoolean("anim_fully_enabled", true))
        assertFalse(prefs.contains("last_timestamp_check"))

        // Signed in but with no settings document, the flag stays off, yet the check time is still
        // stored.
        runBlocking { CloudUtility.handleAnimatedStickersEnabled(signIn(), context) }
        assertFalse(prefs.getBoolean("anim_fully_enabled", true))
        assertTrue(prefs.contains("last_timestamp_check"))
    }

    @Test
    fun globalBasesDocumentGivesTheImagesConfig() {
        document("global_bases", """{"files": ["b.png", "a.gif"], "dirName": "trending", "thumbsDirName": "thumbs", "thumbsSuffix": "_100x100."}""")

        val config = runBlocking { CloudUtility.readImagesDocument() }.toObject(CloudImagesConfig::class.java)!!

        // The constructor order here is files, thumbsDirName, dirName, thumbsSuffix, while the
        // JSON keys come in a different order.
        assertEquals(CloudImagesConfig(listOf("b.png", "a.gif"), "thumbs", "trending", "_100x100."), config)
    }

    @Test
    fun trendingImageIsDownloadedFromStorageOnlyWhenItExists() {
        // Ten thousand varied bytes make a truncated or altered copy fail the byte-for-byte
        // comparison.
        val bytes = ByteArray(10_000) { it.toByte() }
        File(cloud, "trending").apply { mkdirs() }.resolve("pic one.png").writeBytes(bytes)
        val config = CloudImagesConfig(dirName = "trending")
        val image = CloudImage(name = "pic one.png")
        val local = File(tmp.root, "local.png")

        // Besides returning true and copying the bytes, the download fills in the image's url with
        // a loopback HTTP address.
        assertTrue(runBlocking { CloudUtility.downloadTrendingImageFromCloud(local.path, image, config) })
        assertArrayEquals(bytes, local.readBytes())
        assertTrue(image.url.startsWith("http://127.0.0.1:"))

        val missing = File(tmp.root, "missing.png")
        // A missing source returns false and leaves no local file behind.
        assertFalse(runBlocking { CloudUtility.downloadTrendingImageFromCloud(missing.path, CloudImage(name = "gone.png"), config) })
        assertFalse(missing.exists())
    }
}
