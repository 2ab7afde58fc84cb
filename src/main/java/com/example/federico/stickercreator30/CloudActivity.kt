/*
 * Shows a grid of cloud images after an anonymous sign-in, lets the user preview one, and returns
 * the chosen local file to the caller. onStart shows the loading layout and signs in, and the
 * callback goes to updateUI. updateUI reads the images document on the IO dispatcher, builds one
 * CloudImage per listed file from what already sits in the cloud tmp dir, and passes them to the
 * adapter. Tapping an item calls showClickedImage, which downloads the original if needed and
 * displays it via showImagePreview; its done button sends back RESULT_OK with the file path.
 */
package com.example.federico.stickercreator30

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.adapters.CloudImagesAdapter
import com.example.federico.stickercreator30.models.CloudImage
import com.example.federico.stickercreator30.models.CloudImagesConfig
import com.example.federico.stickercreator30.utility.CloudAuth
import com.example.federico.stickercreator30.utility.CloudUtility
import com.example.federico.stickercreator30.utility.FirebaseAnalyticsLogger
import com.example.federico.stickercreator30.utility.LogItem
import com.example.federico.stickercreator30.utility.StorageUtils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.ktx.Firebase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CloudActivity : AppCompatActivity() {

    private lateinit var firebaseLogger: FirebaseAnalyticsLogger
    /**
     * Assigned in updateUI's coroutine before the adapter receives any items, so item clicks,
     * whose downloads read it, come after it is set.
     */
    private lateinit var cloudImagesConfig: CloudImagesConfig
    private lateinit var trendingRecyclerView: RecyclerView
    // Runs the list and download work, which touches this screen's views; cancelled at destroy.
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud)
        title = getString(R.string.trending_title)

        trendingRecyclerView = findViewById(R.id.cloudTrendingImagesRecycleView)
        // Starts with an empty list; updateUI fills it once the config is read.
        trendingRecyclerView.adapter = CloudImagesAdapter(
            this,
            R.layout.cloud_image_grid_item,
            ArrayList<CloudImage>(),
            { cloudImage: CloudImage -> showClickedImage(cloudImage) }
        )

        firebaseLogger = FirebaseAnalyticsLogger(Firebase.analytics)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * Runs on every start of the activity, so sign-in and the list load repeat each time; the
     * loading layout stays visible until updateUI's coroutine hides it.
     */
    override fun onStart() {
        super.onStart()
        loadingUI(true)
        CloudAuth.anonySignIn(this) { user ->
            updateUI(user)
        }
    }

    @Suppress("SameParameterValue")
    internal fun loadingUI(loading: Boolean) {
        val cloudLoadingLayout = findViewById<View>(R.id.cloudLoadingLayout)
        cloudLoadingLayout.visibility =
            if (loading) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    private fun updateUI(user: FirebaseUser?) {

        // A null user means sign-in produced no user, so the screen shows an error and closes
        // instead of loading.
        if (user == null) {
            Toast.makeText(baseContext,
                getString(R.string.generic_error),
                Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        scope.launch(Dispatchers.Main) {
            loadingUI(true)
            delay(100)

            val config: DocumentSnapshot = withContext(Dispatchers.IO) {
                CloudUtility.readImagesDocument()
            }

            // Maps the document onto CloudImagesConfig, whose files, thumbsSuffix, dirName and
            // thumbsDirName drive the loop below.
            cloudImagesConfig = config.toObject(CloudImagesConfig::class.java)!!

            val imagesList = arrayListOf<CloudImage>()

            withContext(Dispatchers.IO) {
                cloudImagesConfig.files.forEach { filename ->

                    val image = CloudImage()
                    image.name = filename

                    val originalFullPath = StorageUtils.getCloudTmpDir(this@CloudActivity) + filename

                    // An original already in the tmp dir is used directly; otherwise the entry
                    // falls back to a thumbnail.
                    if (File(originalFullPath).exists()) {
                        image.originalPath = originalFullPath
                    } else {
                        // thumbnail name: base name + thumbs suffix + extension
                        val previewFileName = filename.substringBefore(".") + cloudImagesConfig.thumbsSuffix + filename.substringAfter(".")
                        val previewFullPath = StorageUtils.getCloudTmpDir(this@CloudActivity) + previewFileName
                        // cloudThumbPath, built as dirName/thumbsDirName/previewFileName, is set
                        // only when the thumbnail is not yet local; thumbPath always points at the
                        // local location either way.
                        if(!File(previewFullPath).exists()){
                            image.cloudThumbPath =  cloudImagesConfig.dirName + "/" + cloudImagesConfig.thumbsDirName + "/" + previewFileName
                        }
                        image.thumbPath = previewFullPath
                    }

                    imagesList.add(image)
                }
            }

            val adapter = trendingRecyclerView.adapter as CloudImagesAdapter
            adapter.updateData(imagesList)

            // Waits briefly after handing over the list before hiding the loading layout.
            delay(250)
            loadingUI(false)
        }

    }

    /**
     * Listeners are reassigned on every click and capture this cloudImage, so the done button
     * always acts on the most recently clicked image.
     */
    fun showClickedImage(cloudImage: CloudImage){

        findViewById<View>(R.id.doneCloudImagePreviewButton).setOnClickListener {

            val imageFile = StorageUtils.getCloudTmpDir(this@CloudActivity) + cloudImage.name
            // Returns a result only when the original exists in the tmp dir; otherwise shows an
            // error and keeps the preview open.
            if(File(imageFile).exists()){

                // Falls back to false when the caller did not pass the flag; the value is echoed
                // back unchanged in the result.
                val stickerFromPack = if (intent.hasExtra("creating_from_pack"))
                    intent.getBooleanExtra("creating_from_pack", false)
                else
                    false

                firebaseLogger.log(LogItem(cloudImage.name, "trending"))
                val resultIntent = Intent()

                resultIntent.putExtra("creating_from_pack", stickerFromPack)
                // The same path goes out both as the "selected" extra and as the intent data.
                resultIntent.putExtra("selected", imageFile)
                resultIntent.data = Uri.parse(imageFile)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            } else {
                Toast.makeText(baseContext, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
            }
        }

        // Cancel and a tap on the barrier both just hide the preview overlay.
        findViewById<View>(R.id.previewCloudImageCancelButton).setOnClickListener {
            findViewById<View>(R.id.previewCloudImageBarrierLayout).visibility = View.GONE
        }

        findViewById<View>(R.id.previewCloudImageBarrierLayout).setOnClickListener {
            findViewById<View>(R.id.previewCloudImageBarrierLayout).visibility = View.GONE
        }


        val imagePreview = findViewById<SimpleDraweeView>(R.id.cloudImagePreview)
        // Hides any earlier preview until showImagePreview sets alpha back to 1.
        imagePreview.alpha = 0.0f
        findViewById<View>(R.id.previewCloudImageBarrierLayout).visibility = View.VISIBLE

        // A non-blank originalPath means the full image is already local, so no download is
        // started.
        if(!cloudImage.originalPath.isBlank()){
            findViewById<View>(R.id.previewCloudImageLoading).visibility = View.GONE
            showImagePreview(cloudImage.name)
        } else {

            scope.launch(Dispatchers.Main) {
                findViewById<View>(R.id.previewCloudImageLoading).visibility = View.VISIBLE
                delay(100)

                val downloaded = withContext(Dispatchers.IO){

                    val originalFullPath = StorageUtils.getCloudTmpDir(this@CloudActivity) + cloudImage.name
                    // Returns a Boolean telling whether the original was saved to
                    // originalFullPath.
                    CloudUtility.downloadTrendingImageFromCloud(originalFullPath, cloudImage, cloudImagesConfig)
                }

                if(downloaded){
                    // Recording the path makes a later click on the same item skip the download.
                    cloudImage.originalPath = StorageUtils.getCloudTmpDir(this@CloudActivity) + cloudImage.name
                    findViewById<View>(R.id.previewCloudImageLoading).visibility = View.GONE
                    showImagePreview(cloudImage.name)
                } else{
                    // On failure the overlay closes and an error toast is shown.
                    findViewById<View>(R.id.previewCloudImageBarrierLayout).visibility = View.GONE
                    Toast.makeText(baseContext, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * Loads the file of that name from the cloud tmp dir into the drawee with animations
     * autoplaying, then makes the view visible again.
     */
    internal fun showImagePreview(fileName: String){

        val imagePreview = findViewById<SimpleDraweeView>(R.id.cloudImagePreview)

        val controller = Fresco.newDraweeControllerBuilder()

        controller.setUri(Uri.fromFile(File(StorageUtils.getCloudTmpDir(this) + fileName)))
            .setAutoPlayAnimations(true)
        imagePreview.controller = controller.build()
        imagePreview.alpha = 1.0f

    }

}
