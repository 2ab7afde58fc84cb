package com.example.federico.stickercreator30

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.adapters.StickersMainScreenAdapter
import com.example.federico.stickercreator30.adapters.WhatsappPackAdapter
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.util.Date

class MainActivity : AppCompatActivity() {
    internal lateinit var bottomAppBar: BottomNavigationView
    /////////////////////////////////////////////////////////////////////////////
    //HIDE AND MENUS
    /////////////////////////////////////////////////////////////////////////////
    internal lateinit var welcomeLayout: LinearLayout
    //ADD STICKER TO PACK
    private lateinit var addStickerToPackLayout: View
    private lateinit var galleryStickersLayout: View
    // STICKERS MAIN SCREEN MENU + WHATSAPP PACKS
    private lateinit var stickersMenuLayout: View
    internal lateinit var gridView: RecyclerView
    private lateinit var stickerPackMenuLayout: View
    internal lateinit var whatsAppGridView: GridView
    private lateinit var cutChosenView : View

    internal lateinit var mainActivityConfig: MainActivityConfig
    /**
     * Overlays are closed one per press, topmost first; a sliding layout counts as open while its
     * translationY differs from the screen height, since hidden means pushed down by a full
     * screen.
     */
    override fun onBackPressed() {
        if (addStickerToPackLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth)
            hideAddToStickerPackLayout()
         else if (galleryStickersLayout.visibility == View.VISIBLE)
            hideGalleryStickersLayout()
         else if (stickersMenuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth)
            hideStickersMenu()
         else if (cutChosenView.visibility == View.VISIBLE) {
            cutChosenView.visibility = View.GONE
            cutChosenView.isClickable = false
        } else if (stickerPackMenuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth)
            hideStickerPackMenu()
         else {
            super.onBackPressed()
            overridePendingTransition(0, 0)
            finish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // An empty grantResults, as from a cancelled request, is treated as a denial. Code 0
            // resumes the image pick that asked for the permission.
            0 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage()
            } else {
                alertSnackBar(getText(R.string.need_permission_storage))
            }
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("permission", "granted")
            } else {
                alertSnackBar(getText(R.string.need_permission_storage))
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    //MENUS SECTION
    /////////////////////////////////////////////////////////////////////////////////

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_gallery, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        //noinspection SimplifiableIfStatement
        if (id == R.id.actionGalleryOpenBot)
            if (isAppAvailable(applicationContext)) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/Stickers")))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else
                alertSnackBar(resources.getText(R.string.no_telegram_app))
        else if (id == R.id.actionSettings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        // Every item is reported as handled, including ids not matched here.
        return true
    }

    companion object {

        private fun isAppAvailable(context: Context): Boolean {
            val packageManager = context.packageManager
            val app_installed: Boolean
            app_installed = try {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // which is the only "absent" signal used.
                packageManager.getPackageInfo("org.telegram.messenger", PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            return app_installed
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    //ACTIVITY LIFE CYCLE SECTION
    /////////////////////////////////////////////////////////////////////////////////
    override fun onPause() {
        super.onPause()
        // Clearing firstStart lets later resumes compare the adapters with fresh data.
        mainActivityConfig.firstStart = false
    }

    override fun onPostResume() {
        super.onPostResume()
        var mPrefs = applicationContext.getSharedPreferences("whatsapp_pref", Context.MODE_PRIVATE)
        var prefsEditor: SharedPreferences.Editor
        mainActivityConfig.publisherName = mPrefs.getString("author", "me")
        // "me" is the default for a missing key, so a generated name is stored once, e.g. a clock
        // of 5_000_123 ms gives "me_5000". commit writes synchronously, so the next resume reads
        // it back.
        if (mainActivityConfig.publisherName == "me") {
            mainActivityConfig.publisherName = "me_" + Date().time / 1000
            prefsEditor = mPrefs.edit()
            prefsEditor.putString("author", mainActivityConfig.publisherName).commit()
        }

        // Resume runs often; Fresco is set up only on the first one.
        if (!Fresco.hasBeenInitialized())
            Fresco.initialize(this)

        if (stickersMenuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth)
            hideStickersMenuNoAnimation()

        welcomeLayout.alpha = 1f
        val dataGetted = mainActivityConfig.dataGetter!!.data
        val whatsAppPacks = mainActivityConfig.dataGetter!!.whatsAppPacks
        if (!mainActivityConfig.firstStart) {
            // Only a change in item count rebuilds the sticker grid and refills the pack grid.
            if (dataGetted.size != (gridView.adapter as StickersMainScreenAdapter).data.size
                || (whatsAppGridView.adapter as WhatsappPackAdapter).data.size != whatsAppPacks.size) {
                gridView.adapter = StickersMainScreenAdapter(this, R.layout.grid_item, dataGetted)
                (whatsAppGridView.adapter as WhatsappPackAdapter).addAll(whatsAppPacks)
            }
        }

        if (mainActivityConfig.stickerCreatedFromPack) {
            mainActivityConfig.stickerCreatedFromPack = false
            bottomAppBar.selectedItemId = R.id.bottom_navigation_packs
            val packname = intent.getStringExtra("pack_name")!!
            // Falls back to 0 when no title matches; with duplicate titles the last match wins.
            var index = 0
            for (pack in whatsAppPacks) {
                if (pack.title == packname)
                    index = whatsAppPacks.indexOf(pack)
            }
            (whatsAppGridView.adapter as WhatsappPackAdapter).addAll(whatsAppPacks)
            showStickerPackMenuNoAnimation(
                packname,
                whatsAppPacks,
                index,
                whatsAppGridView.getChildAt(index)
            )
            // A new sticker opens the add-to-pack layout. An edited one reuses its webp path, so
            // the cached image is evicted to force a reload.
            if (!mainActivityConfig.editedSticker)
                showAddStickerToPackLayout(Uri.fromFile(File(intent.getStringExtra("webp_path")!!)))
            else {
                val imagePipeline = Fresco.getImagePipeline()
                imagePipeline.evictFromCache(Uri.fromFile(File(intent.getStringExtra("webp_path")!!)))
                imagePipeline.clearCaches()
                try {
                    // A failure here is only logged and the resume continues.
                    JsonFileManager(applicationContext).increasePackVersion(packname)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Both flags are reset so this branch runs once per returned sticker.
            mainActivityConfig.editedSticker = false
        }
        // Null or empty skips the whitelist check. For "a/b/pack1" the id lookup uses "pack1";
        // with no "/" the whole string is used.
        if (mainActivityConfig.currentStickerPathPack != null && mainActivityConfig.currentStickerPathPack != "") {
            val task = PacksUtils.WhiteListCheckAsyncTask(this)
            try {
                // the pack id is looked up by the last segment of the pack path
                task.execute(
                    JsonFileManager(applicationContext).getPackId(
                        mainActivityConfig.currentStickerPathPack!!
                            .substring(mainActivityConfig.currentStickerPathPack!!.lastIndexOf("/") + 1)
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Receives the whitelist result and switches the add-to-WhatsApp button between its two
     * states.
     */
    fun updateStickerPackAddUI(whiteListed: Boolean) {
        if (whiteListed)
            PacksUtils.changePackUi(
                true, findViewById(R.id.addToWhatsapp_Icon),
                findViewById(R.id.addToWhatsapp_textView),
                findViewById(R.id.addToWhatsapp_backgroundView)
            )
        else
            PacksUtils.changePackUi(
                false, findViewById(R.id.addToWhatsapp_Icon),
                findViewById(R.id.addToWhatsapp_textView),
                findViewById(R.id.addToWhatsapp_backgroundView)
            )
    }


}
