/*
 * Acts as the launch screen and as the target for shared images and zip files. On a launch without
 * the "importedPacksUpdateApi30" preference, it first copies the pack JSON, sticker images,
 * imported emojis and old pack folders from older external folders into the locations StorageUtils
 * returns. It then starts an AsyncTask chain that loads and validates sticker packs and afterwards
 * sets their whitelist flags. Routing waits for the anonymous cloud sign-in callback: a shared
 * image goes to a crop screen, a shared zip is unzipped and copied into the app directory, and
 * other launches open MainActivity. handleZipPackage and unZipPacks share zippedPacks,
 * alreadyPresent and loadingLayout, so loadingLayout must be bound before image or zip handling
 * reads it.
 */
package com.example.federico.stickercreator30

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.util.Pair
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.federico.stickercreator30.utility.CloudAuth
import com.example.federico.stickercreator30.utility.CloudUtility
import com.example.federico.stickercreator30.utility.DataGetter
import com.example.federico.stickercreator30.utility.DialogsUtility
import com.example.federico.stickercreator30.utility.GifUtility
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.utility.ZipperPacks
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.example.federico.stickercreator30.whatsapp_stuff.StickerPack
import com.example.federico.stickercreator30.whatsapp_stuff.StickerPackListAdapter
import com.example.federico.stickercreator30.whatsapp_stuff.StickerPackLoader
import com.example.federico.stickercreator30.whatsapp_stuff.StickerPackValidator
import com.example.federico.stickercreator30.whatsapp_stuff.WhitelistCheck
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.opencv.android.OpenCVLoader

/**
 * The work in onCreate runs on each creation; only the storage migration inside it is gated by a
 * stored preference.
 */
class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * Runs once, when the companion is first initialized, so the OpenCV load is attempted once
         * per process, and a failure is only logged.
         */
        init {
            if (!OpenCVLoader.initDebug())
                Log.d("ERROR", "Unable to load OpenCV");
            else
                Log.d("SUCCESS", "OpenCV loaded");
        }
    }

    /**
     * Refreshed by WhiteListCheckAsyncTask after the whitelist flags change, and only while it is
     * non-null.
     */
    var allStickerPacksListAdapter: StickerPackListAdapter? = null
    /**
     * Set to this in onCreate; unZipPacks reaches the application context through it with !!, so
     * it has to be set before a zip import runs.
     */
    var activity: SplashActivity? = null
    private var loadListAsyncTask: LoadListAsyncTask? = null
    /**
     * Paths of the extracted pack folders for the current zip import; handleZipPackage fills it,
     * and unZipPacks reads and cleans it up.
     */
    private var zippedPacks: ArrayList<String>? = null
    /**
     * Bound in showCropDialog or handleZipPackage; handleSendImage and unZipPacks read it, so they
     * would throw if reached before one of those runs.
     */
    private lateinit var loadingLayout:View
    /**
     * Extracted pack paths whose target folder already existed; unZipPacks creates it, and
     * handleZipPackage reads it afterwards to choose its final delay.
     */
    private  var alreadyPresent:ArrayList<String>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val prefs = applicationContext.getSharedPreferences("whatsapp_pref", Context.MODE_PRIVATE)
        // The flag is committed synchronously before the import runs, so the migration is not
        // retried on later launches, even if importPacks throws.
        if (!prefs.contains("importedPacksUpdateApi30")) {
            val editor = prefs.edit()
            editor?.putBoolean("importedPacksUpdateApi30", true)
            editor?.commit()
            try {
                importPacks()
            } catch (ex: Exception) {
                // Any exception that escapes the migration ends up here and is only logged.
                Log.d("firstInstall", "The app has been installed for the first time")
            }
        }

        val intent: Intent = intent
        val action: String? = intent.action
        val type: String? = intent.type

        activity = this

        // The guard keeps Fresco from being initialized a second time when the splash is created
        // again in the same process.
        if (!Fresco.hasBeenInitialized())
            Fresco.initialize(this)


        // Pack loading runs alongside the sign-in, and its result only reaches the list adapter,
        // not the routing below.
        loadListAsyncTask = LoadListAsyncTask(this)
        loadListAsyncTask!!.execute()


        // Routing waits for the sign-in callback; the value it delivers is handed to CloudUtility
        // on the main thread before any screen change.
        CloudAuth.anonySignIn(this) {
            GlobalScope.launch(Dispatchers.Main) {
                CloudUtility.handleAnimatedStickersEnabled(
                    it,
                    this@SplashActivity.applicationContext
                )
                // startsWith matches prefixes, so for example "image/png" and "image/gif" both
                // take the image branch.
                if (Intent.ACTION_SEND == action && type != null) {
                    //handle image
                    if (type.startsWith("image/")) {
                        showCropDialog(intent)
                        return@launch
                    }
                    //handle zip
                    if (type.startsWith("application/zip")) {
                        handleZipPackage(intent)
                        return@launch
                    }
                } else
                    startMainActivity()
            }
        }
    }


    // copies packs, stickers and emojis from the old external storage locations into the app storage
    private fun importPacks() {
        Log.d("importPacks", "starting...")
        // Paths are joined with no separator, so targetPath is expected to end with one; the JSON
        // name is appended directly to it.
        val targetPath: String = StorageUtils.getPacksStorage(applicationContext)
        val jsonFileName = "stickers_creator_packs_info_whatsapp.json"
        val jsonOutputName = Environment.getExternalStorageDirectory()
            .toString() + "/" + jsonFileName

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            val targetDir = File(targetPath)
            if (!targetDir.exists())
                targetDir.mkdirs()
            val inPath = targetPath + jsonFileName
            // If the old JSON is missing, this throws and the catch prints it. The close calls in
            // the finally then fail on null streams and are caught too, so the rest of the
            // migration still runs.
            inputStream = FileInputStream(jsonOutputName)
            outputStream = FileOutputStream(inPath)
            var bytesRead = 0
            val buffer = ByteArray(1024)
            // Copies in 1024-byte chunks until read returns -1. Only bytesRead bytes of each chunk
            // are written, so a short final chunk is copied exactly.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
            outputStream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inputStream!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                outputStream!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val imagesV29Path = StorageUtils.getStickersDirectory(applicationContext)
            .toString() + "/"
        val imgV30Path = Environment.getExternalStorageDirectory()
            .toString() + "/Android/data/" + applicationContext.packageName + "/StickersCreator/"
        // listFiles gives null when the folder is missing or is not a directory; the empty array
        // then turns the copy into a no-op.
        val oldImageFiles = File(imgV30Path).listFiles()
        // copyFileToLocation takes the output path first, so this copies from
        // Android/data/<package>/StickersCreator/ into the StorageUtils stickers directory,
        // creating that directory if needed.
        copyFileToLocation(imagesV29Path, imgV30Path, oldImageFiles ?: emptyArray(), true)
        val imagesEmojisV29Path =
            StorageUtils.getImportedEmojisDirectory(applicationContext)
                .toString() + "/"
        val emojisV30Path = Environment.getExternalStorageDirectory()
            .toString() + "/Android/data/" + applicationContext.packageName + "/StickersCreator/ImportedEmojis/"
        val oldEmojiFiles = File(emojisV30Path).listFiles()
        copyFileToLocation(imagesEmojisV29Path, emojisV30Path, oldEmojiFiles ?: emptyArray(), true)
        // An old pack folder is copied only when no folder of the same name exists yet in pack
        // storage and mkdirs succeeds. Existing packs are left untouched, and because mkdirs
        // already made the folder, the copy runs without creation.
        for(pack in DataGetter.oldWhatsAppStickerPacksPaths()){
            val oldPackDir = File(pack)
            val packdir = File(StorageUtils.getPacksStorage(applicationContext) + oldPackDir.name)
            if (!packdir.exists() && packdir.mkdirs()) {
                val packageFiles = oldPackDir.listFiles()
                // packageFiles!! throws if the old pack path cannot be listed; the exception
                // propagates to the catch in onCreate and skips the remaining packs.
                copyFileToLocation(packdir.path, oldPackDir.path, packageFiles!!, false)
            }
        }
    }


    /**
     * Copies each file by name only: the File's own path is ignored. For example, a.png with
     * inputPath "/x" and outputPath "/y" is read from "/x/a.png" and written to "/y/a.png". A
     * failure on one file, including a subfolder that cannot be opened as a stream, is printed,
     * and the loop moves on to the next file.
     */
    private fun copyFileToLocation(
        outputPath: String,
        inputPath: String,
        files: Array<File>,
        withCreation: Boolean
    ) {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        var dest: String? = null
        for (file in files) {
            dest = "/" + file.getName()
            try {
                // When withCreation is true, the output folder is created on the first file;
                // mkdirs does nothing on later files once the folder exists.
                if (withCreation) {
                    val diskDir = File(outputPath)
                    if (!diskDir.exists())
                        diskDir.mkdirs()
                }
                val inPath = inputPath + dest
                inputStream = FileInputStream(inPath)
                outputStream = FileOutputStream(outputPath + dest)
                var bytesRead = 0
                val buffer = ByteArray(1024)
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                outputStream.flush()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream!!.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    outputStream!!.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Both !! throw if the share carries no stream URI or the resolver cannot open it. The opened
     * stream is only used for the GIF check.
     */
    fun showCropDialog(intent: Intent) {
        val imageUri: Uri? =
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        val iStream: InputStream = contentResolver.openInputStream(imageUri!!)!!

        // Bound here because handleSendImage reads this lateinit field.
        loadingLayout = findViewById(R.id.loadingSplashLayout)

        val gifUtils = GifUtility()
        // GIFs go straight to the GIF crop dialog, whose callback supplies the URI and target
        // activity. Other images first show the chooser overlay.
        if (gifUtils.uriIsGif(iStream))
            DialogsUtility.showGifCropSplash(this, imageUri){ uri, cropActivity ->
                handleSendImage(uri, cropActivity)
            }
        else {
            //popup view for selection
            val layout = findViewById<View>(R.id.chooseCropLayoutSplash)
            layout.visibility = View.VISIBLE
            layout.isClickable = true
            // Each choice hides the overlay before handing off; a GONE view receives no touches,
            // so a second tap cannot start another crop screen.
            findViewById<View>(R.id.smartCutChooseLayoutSplash).setOnClickListener {
                layout.visibility = View.GONE
                layout.isClickable = false
                handleSendImage(
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM),
                    CropActivity::class.java
                )
            }
            findViewById<View>(R.id.formCropChooseLayoutSplash).setOnClickListener {
                layout.visibility = View.GONE
                layout.isClickable = false
                handleSendImage(
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM),
                    CropFormActivity::class.java
                )
            }

        }
    }

    fun startMainActivity() {
        // The loading layout's tap and the import's coroutine both come here; only the first starts it.
        if (isFinishing) return
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * A null URI does nothing and leaves the splash on screen. Otherwise the overlay is shown, and
     * after 250 ms the chosen activity receives the URI as the "imagePath" string with "uriparsed"
     * set to true. nextActivity!! throws if no class was given.
     */
    private fun handleSendImage(imageUri: Uri?, nextActivity: Class<*>?) {
        if (imageUri != null) {
            loadingLayout.isClickable = true
            loadingLayout.alpha = 1f
            GlobalScope.launch(Dispatchers.Main) {
                delay(250)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setClass(this@SplashActivity, nextActivity!!)
                intent.putExtra("imagePath", imageUri.toString())
                intent.putExtra("uriparsed", true)
                startActivity(intent)
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
                loadingLayout.isClickable = false
                loadingLayout.alpha = 0f
                finish()
            }
        }
    }


    /**
     * Copies the shared zip stream into the tmp directory under the last segment of the URI path,
     * unzips it there, deletes the copy, and queues the extracted folder for unZipPacks. For
     * example, a URI path ending in "/pack.zip" gives fName "pack.zip".
     */
    fun handleZipPackage(intent: Intent) {
        val zipPathUri: Uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        Log.d("uri zip", zipPathUri.toString())
        val zipPath = StorageUtils.getTmpDirectory(applicationContext)
        val fName =
            zipPathUri.path!!.substring(zipPathUri.path!!.lastIndexOf("/") + 1)

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            val targetDir = File(zipPath)
            if (!targetDir.exists())
                targetDir.mkdirs()
            inputStream = contentResolver.openInputStream(zipPathUri)
            // zipPath and fName are joined with no separator, so the tmp directory string is
            // expected to end with one.
            outputStream = FileOutputStream(zipPath + fName)
            var bytesRead = 0
            val buffer = ByteArray(1024)
            while (inputStream!!.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
            outputStream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inputStream!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                outputStream!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val rawFile = zipPath + fName

        zippedPacks = ArrayList()

        Log.d("zip", zipPath)
        Log.d("zip", fName)

        val zipper = ZipperPacks()

        // unzip returns one path string, which becomes the only entry of zippedPacks.
        val zippedPack = zipper.unzip(File(rawFile), File(zipPath))
        File(rawFile).delete()

        zippedPacks!!.add(zippedPack)

        Log.d("zip", "found paths $zippedPacks")

        loadingLayout = findViewById(R.id.loadingSplashLayout)
        loadingLayout.isClickable = true
        loadingLayout.alpha = 1f
        // Taps reach startMainActivity only after unZipPacks has set the alpha to 0, for example
        // during its 2000 ms pause after copying a pack.
        loadingLayout.setOnClickListener {
            if (loadingLayout.alpha == 0f)
                startMainActivity()
        }
        // Timeline for one new pack: 150 ms, then the copy and a 2000 ms pause inside unZipPacks,
        // then 650 ms, before MainActivity starts.
        GlobalScope.launch(Dispatchers.Main) {
            delay(150)
            unZipPacks()
            // an error snackbar (LENGTH_LONG) stays up for its whole time before the screen changes
            delay(if (alreadyPresent!!.isEmpty()) 650 else 2750)
            startMainActivity()
        }

    }

    /**
     * Copies src's files into dest, creating dest, and does not remove src; unZipPacks deletes the
     * extracted folders afterwards. It returns without copying when src cannot be listed or when
     * dest already exists, so an existing folder is not overwritten.
     */
    private fun moveFilesFromFolder(src: String, dest: String) {

        //Files in Source Folder
        val files = File(src).listFiles() ?: return

        //Initiate the destination file
        val destination = File(dest)
        if (destination.exists()) {
            Log.d("zip", "Will replace folder...Aborting")
            return
        }

        copyFileToLocation(dest, src, files, true)
    }


    /**
     * Runs in a main-thread coroutine, and each delay suspends instead of blocking. For each
     * extracted path, the target is the app directory plus the path's last segment. A new target
     * is copied, registered through JsonFileManager.insertImportedPack, stripped of
     * sticker_index.json, and followed by a 2000 ms pause. An existing target goes into
     * alreadyPresent. An exception skips only that pack.
     */
    private suspend fun unZipPacks() {
        // Set before the loop, so the overlay's click listener from handleZipPackage can start
        // MainActivity while this runs.
        loadingLayout.alpha = 0f
        alreadyPresent = ArrayList()
        for (zippedPath in zippedPacks!!) {
                try {
                    Log.d("zip", "path zip $zippedPath")
                    val name =
                        zippedPath.substring(zippedPath.lastIndexOf("/") + 1, zippedPath.length)
                    Log.d("zip", "folder files " + File(zippedPath).listFiles())

                    val output =
                        StorageUtils.getAppDirectory(activity!!.applicationContext) + File.separator + name
                    if (!File(output).exists()) {
                        Log.d("zip", "pack name $name")
                        moveFilesFromFolder(zippedPath, output)
                        JsonFileManager(activity!!.applicationContext).insertImportedPack(output)
                        //delete old sticker_index
                        val directory:String = StorageUtils.getAppDirectory(activity!!.applicationContext) + File.separator + name + File.separator + "sticker_index.json"
                        File(directory).delete()
                        delay(2000)
                    } else {
                        Log.d("zip", "cartella esiste già $zippedPath")
                        alreadyPresent!!.add(zippedPath)
                    }
                } catch (e: Exception) {
                        e.printStackTrace()
                }
            }

        // With no conflicts, every extracted folder is deleted, including one whose import threw.
        // With conflicts, only the conflicting names are listed: paths ending in "a" and "b" give
        // " ' a '  ' b ' ". In that case only the non-conflicting extracted folders are deleted,
        // and the conflicting ones stay in the tmp directory.
        var alreadyDownPacks = ""
        if(alreadyPresent!!.isEmpty()) {
            if (zippedPacks!!.isNotEmpty()) {
                for(p in zippedPacks!!){
                    val pName = p.substring(p.lastIndexOf("/") + 1, p.length)
                    File(p).deleteRecursively()
                    alreadyDownPacks+=" ' $pName ' "
                }
            }
        }
        else{
            for(z in alreadyPresent!!){
                val pName = z.substring(z.lastIndexOf("/") +1, z.length)
                alreadyDownPacks+=" ' $pName ' "
            }
            for(i in zippedPacks!!){
                if(!alreadyPresent!!.contains(i))
                    File(i).deleteRecursively()
            }
            Snackbar.make(loadingLayout, "${getText(R.string.problem_importing_shared_packs)}$alreadyDownPacks",Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * A task cancelled before it finishes does not run onPostExecute, so no whitelist task is
     * chained after the splash is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (loadListAsyncTask != null && !loadListAsyncTask!!.isCancelled)
            loadListAsyncTask!!.cancel(true)
    }

    /**
     * Loads every sticker pack off the main thread and validates each one. The result Pair holds
     * either an error message with a null list, or null with the list. The activity is held only
     * weakly, so once it is collected, both phases stop early.
     */
    class LoadListAsyncTask(activity: SplashActivity) :
        AsyncTask<Void?, Void?, Pair<String?, ArrayList<StickerPack>?>>() {
        private val contextWeakReference: WeakReference<SplashActivity>

        protected override fun doInBackground(vararg voids: Void?): Pair<String?, ArrayList<StickerPack>?> {
            return try {
                val context: Context = contextWeakReference.get() ?: return Pair(
                    "could not fetch sticker packs",
                    null
                )
                val stickerPackList: ArrayList<StickerPack> =
                    StickerPackLoader.fetchStickerPacks(context)
                // An empty list is reported as an error, so the whitelist step only runs when at
                // least one pack was found.
                if (stickerPackList.size == 0) {
                    return Pair("could not find any packs", null)
                }
                for (stickerPack: StickerPack in stickerPackList) {
                    // If validation throws for any pack, the catch turns the whole load into an
                    // error result carrying the exception's message.
                    StickerPackValidator.verifyStickerPackValidity(context, stickerPack)
                }
                Pair(null, stickerPackList)
            } catch (e: Exception) {
                Pair(e.message, null)
            }
        }

        protected override fun onPostExecute(stringListPair: Pair<String?, ArrayList<StickerPack>?>) {
            // Once the activity is gone, neither the log nor the whitelist step runs.
            if (contextWeakReference.get() == null) {
                return
            }
            if (stringListPair.first != null) {
                Log.d("stickerPackError", stringListPair.first!!)
            } else {
                Log.d("stickerPackError", "sticker packs: LOADED.")
                WhiteListCheckAsyncTask(contextWeakReference.get()).execute(stringListPair.second)
            }
        }

        init {
            contextWeakReference = WeakReference(activity)
        }
    }

    /**
     * Sets each pack's whitelist flag in the background, using the activity as the context for
     * WhitelistCheck. If the activity is gone, it returns the list unchanged. onPostExecute then
     * refreshes the adapter only while the activity is alive and its adapter is set.
     */
    class WhiteListCheckAsyncTask(stickerPackListActivity: SplashActivity?) :
        AsyncTask<List<StickerPack>?, Void?, List<StickerPack>>() {
        private val stickerPackListActivityWeakReference: WeakReference<SplashActivity?>
        protected override fun doInBackground(vararg stickerPackLists: List<StickerPack>?): List<StickerPack> {
            // Only the first vararg is read; LoadListAsyncTask passes exactly one list.
            val stickerPackList = stickerPackLists[0] as List<StickerPack>
            val stickerPackListActivity = stickerPackListActivityWeakReference.get()
                ?: return stickerPackList
            for (stickerPack: StickerPack in stickerPackList) {
                stickerPack.setIsWhitelisted(
                    WhitelistCheck().isWhitelisted(stickerPackListActivity, stickerPack.identifier)
                )
            }
            return stickerPackList
        }

        override fun onPostExecute(stickerPackList: List<StickerPack>) {
            val stickerPackListActivity = stickerPackListActivityWeakReference.get()
            if (stickerPackListActivity?.allStickerPacksListAdapter != null) {
                stickerPackListActivity.allStickerPacksListAdapter!!.notifyDataSetChanged()
            }
        }

        init {
            stickerPackListActivityWeakReference = WeakReference(stickerPackListActivity)
        }
    }



}
