package com.example.federico.stickercreator30

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.example.federico.stickercreator30.adapters.ImageItem
import com.example.federico.stickercreator30.adapters.StickersMainScreenAdapter
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.google.android.material.snackbar.Snackbar
import java.io.File

class MainActivity : AppCompatActivity() {

    var snackbar: Snackbar? = null
    var snackbarPack: Snackbar? = null
    private lateinit var currentRenamePath: String
    lateinit var mainActivityConfig: MainActivityConfig
    lateinit var gridView: RecyclerView
    private lateinit var fabRelative: View
    lateinit var welcomeLayout: LinearLayout

    private lateinit var stickersMenuLayout: View
    private lateinit var stickerPackMenuLayout: View
    var convertView: View? = null
    var convertViewPack: View? = null


    private fun renameSticker(path: String) {
        currentRenamePath = path
        val alertDialog = androidx.appcompat.app.AlertDialog.Builder(this@MainActivity)
        alertDialog.setTitle(this@MainActivity.getString(R.string.rename_sticker))
        val input = EditText(this@MainActivity)
        input.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                this@MainActivity.hideSoftKeyboard()
        }
        alertDialog.setView(input)
        alertDialog.setPositiveButton(
                this@MainActivity.getString(R.string.ok_sticker_rename)
        ) { _, _ ->
            val sticker_name: String = input.editableText.toString()
            if (sticker_name.isNotEmpty()) {
                // Strips "/" so the new name cannot reach into another folder. ".png" is added
                // only when missing, so "cat" and "cat.png" both become "cat.png".
                var sticker_file_name = sticker_name.replace("/", "")
                if (!sticker_file_name.endsWith(".png"))
                    sticker_file_name += ".png"
                var isFileDuplication = false
                // Exact, case-sensitive match against the names the grid currently lists. A
                // duplicate leaves the file untouched.
                for (fileName in (gridView.adapter as StickersMainScreenAdapter).fileNames) {
                    if (fileName == sticker_file_name) {
                        isFileDuplication = true
                        break
                    }
                }
                if (isFileDuplication) {
                    val message = this@MainActivity.getString(R.string.notvalid_sticker_rename)
                    this@MainActivity.alertSnackBar(message)
                } else {
                    // Keeps everything up to and including the last "/", e.g. "/s/pack/a.png"
                    // gives "/s/pack/". With no "/" it gives "", so the new name is used alone.
                    val current_folder = currentRenamePath.substring(0, currentRenamePath.lastIndexOf("/") + 1)

                    StorageUtils.moveStickerAndRename(
                            this@MainActivity.applicationContext,
                            currentRenamePath,
                            "$current_folder$sticker_file_name"
                    )
                    // Asks the media scanner to index the file under its new name.
                    this@MainActivity.applicationContext.sendBroadcast(
                            Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(File("$current_folder$sticker_file_name"))
                            )
                    )
                    // Builds a new adapter from dataGetter so the grid shows the renamed file.
                    this@MainActivity.gridView.adapter = this@MainActivity.mainActivityConfig.activity!!.let {
                        StickersMainScreenAdapter(
                                it,
                                R.layout.grid_item, this@MainActivity.mainActivityConfig.dataGetter!!.data
                        )
                    }
                    this@MainActivity.hideStickersMenuNoAnimation()
                }
            } else {
                val message = this@MainActivity.getString(R.string.notvalid_sticker_rename)
                this@MainActivity.alertSnackBar(message)
            }

            val imm = this@MainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
        }
        alertDialog.setNegativeButton(
                this@MainActivity.getString(R.string.cancel_sticker_rename)
        ) { dialog, _ ->
            val imm = this@MainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
            dialog.cancel()
        }

        val dialog = alertDialog.create()
        // Only the two buttons can close the dialog, and each one hides the keyboard first.
        dialog.setCancelable(false)
        dialog.show()
    }


    fun showStickersMenu(path: String, data: ArrayList<ImageItem>, position: Int) {
        // A visible snackbar means a sticker deletion is still pending. It is carried out now,
        // before the selection moves to the new sticker.
        if (snackbar != null) {
            if (snackbar!!.isShown) {
                mainActivityConfig.deleteSticker = false
                snackbar!!.dismiss()
                deleteSticker()
                // If that deletion emptied the list, the welcome layout fades in over 250 ms.
                if (data.isEmpty()) {
                    welcomeLayout.animate().alpha(1F).setDuration(250).start()
                }
            }
        }

        fabRelative.setBackgroundColor(ContextCompat.getColor(this.applicationContext, R.color.black_overlay))

        (gridView.adapter as StickersMainScreenAdapter).setData(data)

        mainActivityConfig.position = position
        convertView = gridView.getChildAt(position)
        mainActivityConfig.currentStickerPath = path
        val stickerPathTextView = findViewById<TextView>(R.id.stickerPathTextView)
        // Shows only the file name, the text after the last "/".
        stickerPathTextView.text =
                mainActivityConfig.currentStickerPath!!.substring(mainActivityConfig.currentStickerPath!!.lastIndexOf("/") + 1)
        stickerPathTextView.setOnClickListener {
            renameSticker(mainActivityConfig.currentStickerPath!!)
        }
        val options = RequestOptions()
                .signature(ObjectKey(System.currentTimeMillis())) // to avoid caching in glide
                .priority(Priority.HIGH)

        Glide.with(this)
                .load(Uri.fromFile(File(mainActivityConfig.currentStickerPath!!)))
                .apply(options)
                .into(findViewById<View>(R.id.stickerPreviewImageView) as ImageView)
        val linearLayout = findViewById<View>(R.id.stickersOptionLayoutLinear)
        val height = linearLayout.height
        // Lifts the menu by its own height, less the fab area, e.g. height 400 and fab 100 give
        // -300.
        stickersMenuLayout.animate().translationY((-height + fabRelative.height).toFloat())
    }

    internal fun hideStickersMenu() {
        fabRelative.setBackgroundColor(0x00000000)
        // Moves the menu down by the screen height, which puts it off screen.
        stickersMenuLayout.animate().translationY(ScreenDimentionsReader.getReader(this.applicationContext)!!.heigth.toFloat())
    }

    /**
     * Same end position as hideStickersMenu, but applied at once.
     */
    private fun hideStickersMenuNoAnimation() {
        fabRelative.setBackgroundColor(0x00000000)
        stickersMenuLayout.translationY = ScreenDimentionsReader.getReader(this.applicationContext)!!.heigth.toFloat()
    }


    /**
     * path may be null, and it is stored as given.
     */
    fun showStickerPackMenu(path: String?, data: ArrayList<*>, position: Int, currentView: View?) {
        if (snackbarPack != null) {
            if (snackbarPack!!.isShown) {
                mainActivityConfig.deletePack = false
                snackbarPack!!.dismiss()
                // currentStickerPathPack still holds the previously selected pack here. It is
                // replaced further down, so this delete has to come first.
                PacksUtils.deleteStickerPack(mainActivityConfig.currentStickerPathPack!!, this.applicationContext)
                if (data.isEmpty()) {
                    welcomeLayout.animate().alpha(1F).setDuration(250).start()

                }
            }
        }
        fabRelative.setBackgroundColor(ContextCompat.getColor(this.applicationContext, R.color.black_overlay))
        mainActivityConfig.positionPack = position
        convertViewPack = currentView
        mainActivityConfig.currentStickerPathPack = path
        val linearLayout = findViewById<View>(R.id.stickerPackOptionLayoutLinear)
        val height = linearLayout.height
        stickerPackMenuLayout.animate()
                .translationY((-height + fabRelative.height).toFloat()).setDuration(250)
        asyncLoadStickersInPack()
    }


}
