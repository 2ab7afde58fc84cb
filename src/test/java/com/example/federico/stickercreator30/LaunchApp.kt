package com.example.federico.stickercreator30

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start command (see README): starts the launcher activity the manifest names, as Android
 * does, lets it run to the screen it reaches and prints that screen. With -Dshare=FILE and
 * -Dmime=TYPE it hands the app that file as a share (ACTION_SEND) instead.
 */
@RunWith(NativeLibsTestRunner::class)
class LaunchApp {

    @Test
    fun start() {
        val screen = startApp(System.getProperty("share")?.let { File(it) }, System.getProperty("mime"))
        println("Screen: " + screen.javaClass.name)
        shownTexts(screen.window.decorView).forEach { println("  " + it) }
    }

    companion object {
        /** Starts the launcher activity and follows each activity it starts; returns the last one. */
        fun startApp(share: File? = null, mime: String? = null, seconds: Int = 5): Activity {
            val context = RuntimeEnvironment.getApplication()
            val intent = if (share == null)
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else
                Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(share))
            intent.setPackage(context.packageName)
            val launcher = context.packageManager.queryIntentActivities(intent, 0).first().activityInfo.name
            intent.setClassName(context, launcher)
            var activity: Activity = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>, intent).setup().get()
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) // runs delayed work too
                val next = shadowOf(activity).nextStartedActivity
                if (next != null && next.component != null) {
                    activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                } else Thread.sleep(50)
            }
            return activity
        }

        /** The texts of the visible text views, in layout order. */
        fun shownTexts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
