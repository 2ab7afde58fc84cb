package com.example.federico.stickercreator30

import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.adapters.NestedPackAdapter
import com.example.federico.stickercreator30.adapters.NestedStickersAdapter
import com.example.federico.stickercreator30.adapters.PackItemWhatsApp
import com.example.federico.stickercreator30.adapters.StickersMainScreenAdapter
import com.example.federico.stickercreator30.adapters.WhatsappPackAdapter
import com.example.federico.stickercreator30.utility.DialogsUtility
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.vanniktech.emoji.EmojiPopup
import java.io.File
import java.io.IOException
import java.util.ArrayList

class MainActivity : AppCompatActivity() {

    lateinit var gridView: RecyclerView
    lateinit var whatsAppGridView: GridView
    lateinit var welcomeLayout: LinearLayout
    private var nestedPacksListView: ListView? = null
    private var emojiPopup: EmojiPopup? = null
    lateinit var mainActivityConfig: MainActivityConfig
    private lateinit var stickersMenuLayout: View
    private lateinit var overlayPackLayout: View
    private lateinit var galleryStickersLayout: View
    lateinit var chooseImage: FloatingActionButton
    /**
     * Assumes the grid's adapter is a WhatsappPackAdapter; any other adapter makes the cast throw.
     */
    internal fun whatsAppAdapterData(): ArrayList<PackItemWhatsApp> {
        return (whatsAppGridView.adapter as WhatsappPackAdapter).data
    }
    lateinit var bottomAppBar: BottomNavigationView

    /**
     * visibleLength takes Snackbar duration constants; -1 is LENGTH_SHORT.
     */
    internal fun showInfoSnackBar(messageID: Int, visibleLength: Int) {
        val snackbar = Snackbar.make(welcomeLayout, getText(messageID), visibleLength)
            .setAnchorView(bottomAppBar)
            .setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE)
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    chooseImage.animate()
                        .translationY(0f)
                        .setDuration(200)
                }
            })
        snackbar.show()
        // The button rises by 0.88 of its own height so the snackbar doesn't cover it; onDismissed
        // moves it back to 0.
        chooseImage.animate()
            .translationY(-0.88f * chooseImage.height)
            .setDuration(200)
    }

    private fun createNewPack(renamingPack: Boolean) {
        val input = EditText(this)
        val animatedSwitch = SwitchMaterial(this)

        val builder: AlertDialog.Builder =
            DialogsUtility.buildCreatePackDialog(
                this,
                renamingPack,
                { hideSoftKeyboard() },
                input,
                animatedSwitch
            )
        builder.setPositiveButton(
            getString(R.string.ok_sticker_rename)
        ) { _, _ ->
            // Here you get inputText
            if (newPackageNameIsValid(input)) {
                // An existing folder is rejected, so creating or renaming never merges into
                // another pack.
                val f = File(StorageUtils.getPacksStorage(applicationContext) + input.text)
                if (!f.exists()) {
                    if (f.mkdirs()) {
                        PacksUtils.createStickerPack(
                            f,
                            mainActivityConfig.identifierStickerPackDirectory,
                            if (animatedSwitch.isChecked) mainActivityConfig.animatedPackString else "identifing pack directory"
                        )
                        // When renaming, currentStickerPathPack must already be set; the stickers
                        // move into the new folder, and the old menu closes only if the move
                        // succeeded.
                        if (renamingPack) try {
                            PacksUtils.moveStickersToNewDirectory(
                                f.absolutePath,
                                mainActivityConfig.currentStickerPathPack!!,
                                applicationContext
                            )
                            hideStickerPackMenuNoAnimation()
                        } catch (ex: IOException) {
                            showInfoSnackBar(R.string.notvalid_sticker_rename, -1)
                            ex.printStackTrace()
                        }
                        // This runs after a failed move as well, so the newly created folder still
                        // appears in the list.
                        refreshPackAdapter()
                    } else {
                        showInfoSnackBar(R.string.notvalid_sticker_rename, -1)
                    }
                } else {
                    showInfoSnackBar(R.string.notvalid_sticker_rename, -1)
                }
            } else {
                showInfoSnackBar(R.string.notvalid_sticker_rename, -1)
            }
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
            dialog.cancel()
        }
        val dialog = builder.create()
        // With cancel disabled, only the two buttons close the dialog, and both hide the keyboard
        // first.
        dialog.setCancelable(false)
        dialog.show()
    }
    private fun newPackageNameIsValid(input: EditText): Boolean {
        val pack = input.text.toString()
        // Rejecting "/" and "." keeps the name a single folder under the packs storage, with no
        // "..". Commas are refused as well.
        return pack.isNotEmpty() &&
                !pack.contains("/") &&
                !pack.contains(".") &&
                !pack.contains(",")
    }

    internal fun hideSoftKeyboard() {
        // emojiPopup must be set before this is called. The keyboard is toggled only while the
        // emoji popup shows.
        if (emojiPopup!!.isShowing) {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)
        }
    }

    private
    fun pickStickerToAdd() {
        // The pack folder is the title's text after its last "/", e.g. "x/y/Cats" gives "Cats";
        // with no "/", lastIndexOf gives -1, so the whole title is used.
        val path = whatsAppAdapterData()[mainActivityConfig.positionPack]
            .title.substring(
            whatsAppAdapterData()[mainActivityConfig.positionPack].title
                .lastIndexOf("/") + 1
        )
        val packPath = StorageUtils.getPacksStorage(applicationContext) + path
        mainActivityConfig.currentStickerPathPack = packPath
        val stickerCount = PacksUtils.findFileWithExtensions(packPath, "webp")
        // A pack holds at most 29 stickers before this check refuses more; a pack already at 30
        // "webp" files only gets the size-limit message.
        if (stickerCount < 30
        ) {
            // The stickers menu is hidden only when its translationY differs from the screen
            // height, which skips the call when it already sits at that offset.
            if (ScreenDimentionsReader.getReader(this.applicationContext)!!.heigth != stickersMenuLayout.translationY) hideStickersMenu()
            val data = ArrayList<PackItemWhatsApp>()
            // The removal works on a copy, so the adapter's own list keeps the current pack; only
            // packs with the same animated flag as the current one are offered.
            for (item in java.util.ArrayList(whatsAppAdapterData()).apply { removeAt(mainActivityConfig.positionPack) }) {
                if (currentPackIsAnimated() == item.animated)
                    data.add(item)
            }
            if (data.isEmpty()) {
                findViewById<View>(R.id.noPacksLayoutGallery).visibility =
                    View.VISIBLE
            } else {
                findViewById<View>(R.id.noPacksLayoutGallery).visibility =
                    View.GONE
            }
            val adapter = NestedPackAdapter(
                mainActivityConfig.activity!!,
                R.layout.pack_nested_item,
                data,
                mainActivityConfig.dataGetter!!
            )
            nestedPacksListView!!.adapter = adapter

            val gridView1 = findViewById<RecyclerView>(R.id.stickersNestedGridView)
            // The sticker grid uses four columns.
            gridView1.layoutManager = GridLayoutManager(this, 4)
            val nestedStickersAdapter = NestedStickersAdapter(
                mainActivityConfig.activity!!,
                R.layout.nested_grid_item,
                (this.gridView.adapter as StickersMainScreenAdapter).data,
                false
            )

            if ((this.gridView.adapter as StickersMainScreenAdapter).data.isEmpty()) {
                findViewById<View>(R.id.noStickersGalleryTextView)
                    .visibility = View.VISIBLE
                gridView1.visibility = View.GONE
            } else {
                findViewById<View>(R.id.noStickersGalleryTextView)
                        .visibility = View.GONE
                gridView1.visibility = View.VISIBLE
            }

            findViewById<View>(R.id.stickersGalleryOpenGalleryTextView)
                .visibility = View.VISIBLE
            // For animated packs this overrides the visibility set above: the gallery grid and the
            // open-gallery text are always hidden.
            if (this.currentPackIsAnimated()){
                findViewById<View>(R.id.noStickersGalleryTextView)
                    .visibility = View.VISIBLE
                gridView1.visibility = View.GONE
                findViewById<View>(R.id.stickersGalleryOpenGalleryTextView)
                    .visibility = View.GONE
            }
            gridView1.adapter = nestedStickersAdapter

            // When there is neither another matching pack nor a gallery sticker, the choice screen
            // is skipped. Animated packs get an error, and static packs go straight to the system
            // image picker with request code 51.
            if(adapter.count < 1 && nestedStickersAdapter.itemCount < 1){
                if (this.currentPackIsAnimated())
                    showInfoSnackBar(R.string.error_message, -1)
                else {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    startActivityForResult(intent, 51)
                    overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
                    hideGalleryStickersLayout()
                    findViewById<View>(R.id.overlayGalleryStickersView).setBackgroundColor(0)
                    findViewById<View>(R.id.overlayGalleryStickersView).isClickable = false
                }
            }else {
                overlayPackLayout.isClickable = true
                overlayPackLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.black_overlay
                    )
                )
                // The pack list is hidden when empty, so only the sticker grid shows.
                if (adapter.count < 1)
                    nestedPacksListView!!.visibility = View.GONE
                else
                    nestedPacksListView!!.visibility = View.VISIBLE
                galleryStickersLayout.visibility = View.VISIBLE
            }
        } else {
            showInfoSnackBar(R.string.pack_max_size_please_remove, -1)
        }
    }
}
