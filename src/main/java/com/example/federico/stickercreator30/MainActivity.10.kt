package com.example.federico.stickercreator30

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.adapters.StickersMainScreenAdapter
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.google.android.material.snackbar.Snackbar
import com.obsez.android.lib.filechooser.ChooserDialog
import java.io.File
import java.io.IOException

class MainActivity : AppCompatActivity() {
    internal lateinit var previewStickersGridView: RecyclerView

    private lateinit var fabRelative: View
    private lateinit var stickerPackMenuLayout: View

    private lateinit var mainActivityConfig: MainActivityConfig






    private fun hideStickerPackMenuNoAnimation() {
        // Zero is fully transparent, so the backdrop behind the menu disappears.
        fabRelative.setBackgroundColor(0)
        // Moving the menu down by the full screen height puts it off-screen without animating it.
        stickerPackMenuLayout.setTranslationY(ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat())
    }

    private fun shareSticker() {

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/png"
        // The receiving app can only open the content URI with this read grant.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // The authority must match the FileProvider declared for this package. getUriForFile
        // throws if the file lies outside that provider's configured paths.
        shareIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                applicationContext,
                applicationContext.packageName + ".my.package.name.provider",
                File(mainActivityConfig.currentStickerPath!!)
            )
        )
        startActivity(
            Intent.createChooser(
                shareIntent,
                applicationContext.getText(R.string.share_intent)
            )
        )
        hideStickersMenuNoAnimation()
    }

    internal fun deleteSticker() {

        val file = File(mainActivityConfig.currentStickerPath!!)
        try {
            // Failures here are only logged. If the file survives, it is removed by name from the
            // app's private files directory instead.
            file.getCanonicalFile().delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (file.exists()) {
            applicationContext.deleteFile(file.name)
        }
        // The scan makes the media store drop the deleted file.
        applicationContext.sendBroadcast(
            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
        )

    }

    private fun editSticker(fromPack: Boolean) {

        val intentEditor = Intent(this, EraseActivity::class.java)

        try {
            val uri = Uri.fromFile(File(mainActivityConfig.currentStickerPath!!))
            var bitmap = StorageUtils.loadBitmap(
                mainActivityConfig.activity!!,
                uri
            )
            // The bitmap is written to a temporary file, and only that file's path is sent to the
            // editor.
            intentEditor.putExtra(
                "choosenBitmap", StorageUtils.saveBitmapToTmpDir(
                    bitmap,
                    "crop",
                    applicationContext
                )
                    .toString()
            )
            intentEditor.putExtra("widthscreen", bitmap.width)
            intentEditor.putExtra("heightscreen", bitmap.height)
            intentEditor.putExtra("Wscreen", ScreenDimentionsReader.getReader(applicationContext)!!.width)
            intentEditor.putExtra("editing", 1)

            if (fromPack) {
                intentEditor.putExtra("editFromPack", 1)
                intentEditor.putExtra("stickers_in_pack", previewStickersGridView.childCount)
                intentEditor.putExtra("pack_name", mainActivityConfig.currentStickerPathPack!!)

            }
            intentEditor.putExtra("fileName", mainActivityConfig.currentStickerPath!!)
            startActivity(intentEditor)
            overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)


        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(
                mainActivityConfig.activity!!.applicationContext,
                "Error, please try again",
                Toast.LENGTH_SHORT
            )
                .show()
        }





        // Editing from a pack leaves the menu in place.
        if (!fromPack)
            hideStickersMenuNoAnimation()

    }


    private fun exportSticker() {
        try {
            val chooserDialog = ChooserDialog(this@MainActivity)
                .withFilter(true, false)
                .withResources(R.string.move_sticker_linear, R.string.select_folder, R.string.cancel)
                .withIcon(R.drawable.folder_material)
                .cancelOnTouchOutside(true)
                // to handle the result(s)
                .withChosenListener { path, pathFile ->
                    var model = mainActivityConfig.currentStickerPath!!.let { it.substring(it.lastIndexOf("/")) }

                    // An existing file at the target is never overwritten; a snackbar is shown
                    // instead.
                    if (!File(path + model).exists())
                        StorageUtils.exportSticker(
                            applicationContext,
                            path + model,
                            mainActivityConfig.currentStickerPath!!
                        )
                    else
                        alertSnackBar(getString(R.string.choose_a_directory_error))
                    // This scan also runs when the export was skipped.
                    applicationContext.sendBroadcast(
                        Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(File(path + model))
                        )
                    )
                    welcomeLayout.setAlpha(1f)
                    gridView.visibility = View.VISIBLE
                    val data = mainActivityConfig.dataGetter!!.data

                    // The adapter is rebuilt only when the item count changed.
                    if (data.size != (gridView.adapter as StickersMainScreenAdapter).data.size)
                        gridView.adapter = (StickersMainScreenAdapter(mainActivityConfig.activity!!, R.layout.grid_item, data))
                    hideStickersMenuNoAnimation()
                    Toast.makeText(this@MainActivity, "" + path, Toast.LENGTH_SHORT).show()
                }
            chooserDialog.build()
                .show()

        } catch (ex: Exception) {
            // Any failure while building or showing the dialog ends here.
            showInfoSnackBar(R.string.error_message, Snackbar.LENGTH_SHORT)
        }


    }

    companion object {
        private fun isAppAvailable(context: Context): Boolean {
            val pm = context.packageManager
            return try {
                // getPackageInfo throws NameNotFoundException when the package is not installed.
                pm.getPackageInfo("org.telegram.messenger", PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

        }
    }

}
