package com.example.federico.stickercreator30

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.federico.stickercreator30.adapters.AnimatedStickerNestedPackAdapter
import com.example.federico.stickercreator30.adapters.FramesAdapter
import com.example.federico.stickercreator30.guide_slides.AnimatedStickersGuide
import com.example.federico.stickercreator30.utility.BitmapResiser
import com.example.federico.stickercreator30.utility.DataGetter
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.StorageUtils
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.IOException
import java.util.Date

/**
 * Collects the frames of an animated sticker, in order, from the stickers of the packs and from
 * the gallery, and hands them to FinalizeAnimatedActivity for the pack in "pack_path".
 */
class AnimatedStickerActivity : AppCompatActivity() {

    private val PICK_IMAGE_FRAME = 1
    private val STANDARD_DIMENSION = 512
    private val frames = ArrayList<String>()
    /**
     * Gallery frames are tmp copies; FinalizeAnimatedActivity deletes them when it is done.
     */
    private val galleryTmpPaths = ArrayList<String>()
    private lateinit var framesRecyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_animated_sticker)
        title = getString(R.string.choose_frames_title)

        framesRecyclerView = findViewById(R.id.framesRecyclerView)
        framesRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        framesRecyclerView.adapter = FramesAdapter(this, R.layout.animated_frame_item, frames)

        // Each pack row lists the pack's stickers; a tap adds one through chooseStickerFrame.
        findViewById<ListView>(R.id.animatedPacksListView).adapter = AnimatedStickerNestedPackAdapter(this,
                R.layout.pack_nested_item,
                DataGetter.getWhatsAppPacks(this, MainActivityConfig().identifierStickerPackDirectory))

        findViewById<View>(R.id.framesFromGalleryButton).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(intent, PICK_IMAGE_FRAME)
        }

        // The flag is written before the guide opens, so the guide appears only on the first visit.
        val prefs = applicationContext.getSharedPreferences("animatedstickers", Context.MODE_PRIVATE)
        if (!prefs.contains("animatedGuide")) {
            prefs.edit().putBoolean("animatedGuide", true).commit()
            startActivity(Intent(this, AnimatedStickersGuide::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Appends the sticker at path as the last frame.
     */
    fun chooseStickerFrame(path: String) {
        frames.add(path)
        framesRecyclerView.adapter!!.notifyItemInserted(frames.size - 1)
        framesRecyclerView.scrollToPosition(frames.size - 1)
    }

    /**
     * Asks whether to remove frame n (1-based, as FramesAdapter numbers them) at path.
     */
    fun editFrame(path: String, n: Int) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.remove_frame, n))
        dialogBuilder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            frames.removeAt(n - 1)
            // A gallery frame is a tmp copy used once, so its file goes with it.
            if (galleryTmpPaths.remove(path))
                File(path).delete()
            // Every row is rebound, since each holds its position for its number and its click.
            framesRecyclerView.adapter!!.notifyDataSetChanged()
        }
        dialogBuilder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
        dialogBuilder.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMAGE_FRAME && resultCode == Activity.RESULT_OK && data?.data != null) {
            try {
                val frame = BitmapResiser.getBitmapResizer()!!
                        .createResisedBitmap(StorageUtils.loadBitmap(applicationContext, data.data!!), STANDARD_DIMENSION)
                // The timestamp gives each gallery frame its own file.
                val path = StorageUtils.saveBitmapToTmpDir(frame, "frame" + Date().time, applicationContext).path!!
                galleryTmpPaths.add(path)
                chooseStickerFrame(path)
            } catch (e: IOException) {
                e.printStackTrace()
                showSnackBar(R.string.generic_error)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.done_sticker, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.actionBarDoneButton) {
            if (frames.isEmpty())
                showSnackBar(R.string.no_frames_chosen)
            else {
                val intent = Intent(this, FinalizeAnimatedActivity::class.java)
                intent.putStringArrayListExtra("frames_list", frames)
                intent.putStringArrayListExtra("gallery_tmp_list", galleryTmpPaths)
                intent.putExtra("pack_path", this.intent.getStringExtra("pack_path"))
                startActivity(intent)
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
        }
        return true
    }

    private fun showSnackBar(text: Int) {
        Snackbar.make(findViewById(R.id.animatedStickerMainLayout), resources.getText(text), Snackbar.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        StorageUtils.deleteFilesFromArray(galleryTmpPaths)
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }
}
