package com.example.federico.stickercreator30

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.utility.FirebaseAnalyticsLogger
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.vanniktech.emoji.EmojiPopup

class MainActivity : AppCompatActivity() {

    // Views
    private lateinit var overlayPackLayout: View
    /**
     * Reading any lateinit view before it is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var welcomeLayout: LinearLayout
    internal lateinit var gridView: RecyclerView
    internal lateinit var convertView: View
    internal lateinit var chooseImage: FloatingActionButton
    private lateinit var cutChosenView: View
    internal lateinit var bottomAppBar: BottomNavigationView
    private lateinit var fabRelative: View
    private lateinit var stickersMenuLayout: View
    private lateinit var galleryStickersLayout: View
    private lateinit var stickerPackMenuLayout: View
    private lateinit var addStickerToPackLayout: View
    private lateinit var nestedPacksListView: ListView
    internal lateinit var convertViewPack: View
    internal lateinit var whatsAppGridView: GridView

    // Renaming file stuff
    private lateinit var currentRenamePath: String

    internal lateinit var snackbar: Snackbar
    internal lateinit var snackbarPack: Snackbar

    private lateinit var emojiPopup: EmojiPopup

    /**
     * These request codes must stay distinct so a returned result can be matched to the picker or
     * search that was started.
     */
    internal val PICK_GIF_FOR_ANIMATED_STICKER = 234
    internal val PICK_VIDEO_FOR_ANIMATED_STICKER = 235
    internal val WEB_SEARCH = 236
    internal val WEB_SEARCH_STATIC = 237
    internal val CLOUD_SEARCH_STATIC = 238

    internal lateinit var mainActivityConfig: MainActivityConfig

    internal lateinit var previewStickersGridView: RecyclerView

    private lateinit var firebaseLogger: FirebaseAnalyticsLogger

    companion object {

        /**
         * Checks if the Telegram app is installed.
         * @param context context of activity.
         * @return true if installed.
         */
        private fun isAppAvailable(context: Context): Boolean {
            val packageManager = context.packageManager
            return try {
                // The returned PackageInfo is discarded; only whether this call throws decides the
                // answer.
                packageManager.getPackageInfo("org.telegram.messenger", PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
