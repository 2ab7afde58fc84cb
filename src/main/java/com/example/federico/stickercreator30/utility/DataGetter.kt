/*
 * Lists the app's stickers and sticker packs from storage directories and, for the instance
 * getters, adjusts the welcome layout and grid views to match. `data` and `whatsAppPacks` are
 * computed properties, so every read rescans the disk and may change view visibility or alpha. The
 * companion functions run the same scans with no view changes. A pack is a subdirectory that holds
 * the marker file. Its preview is the first `.png` in listing order, or a bundled asset when there
 * is none. The sticker and pack lists are sorted by the natural ordering of `ImageItem` and
 * `PackItemWhatsApp`, which `sort()` requires them to define.
 */
package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.view.View
import com.example.federico.stickercreator30.adapters.ImageItem
import com.example.federico.stickercreator30.adapters.PackItemWhatsApp
import java.io.File

/**
 * The activity is used only to resolve storage paths. The three views are touched only by the
 * `data` and `whatsAppPacks` getters.
 */
class DataGetter(private val activity: Activity, private val welcomeLayout : View, private val gridView : View,
                 private val whatsAppGridView : View) {

    // Marker file that identifies a directory as a WhatsApp sticker pack
    private val identifierStickerPackDirectory = "0aaaaa_this_is_a_whatsapp_sticker_directory_pack.txt"

    /**
     * Builds one `ImageItem` per plain file in the stickers directory. It hides `gridView` when
     * the directory is empty or listing throws, and fades `welcomeLayout` when at least one item
     * is found. Nothing here ever makes `gridView` visible again.
     */
    val data : ArrayList<ImageItem> get(){
        val path = StorageUtils.getStickersDirectory(activity)
        // `listFiles()` returns null when the path is not a readable directory; then the list
        // stays empty and no view is changed.
        val files = File(path.toString()+"/").listFiles()

        var items : ArrayList<ImageItem> = ArrayList()

       if(files != null){
            try{
                if(files.isNotEmpty()){
                    files.forEach {
                        // Subdirectories are skipped. A directory holding only subdirectories
                        // therefore yields an empty list while `gridView` keeps its current
                        // visibility.
                        if(!it.isDirectory) items.add(ImageItem(it.absolutePath))
                    }
                }else {
                    gridView.visibility=View.INVISIBLE
                }


            }catch (e : Exception){
                gridView.visibility=View.INVISIBLE
            }

        }

        if(items.isNotEmpty()){
            // Only alpha changes, so the welcome layout stays in the layout and keeps its space.
            welcomeLayout.alpha=0.0f
        }

        items.sort()

        Log.d("stickers", " ${items.size}")
        return items
    }

    /**
     * Builds one `PackItemWhatsApp` per subdirectory of the app directory that contains the marker
     * file, carrying a preview URI, the directory path and an animated flag.
     */
    val whatsAppPacks: ArrayList<PackItemWhatsApp> get() {
        val path = StorageUtils.getAppDirectory(activity)
        val files = File(path+"/").listFiles()
        var items = ArrayList<PackItemWhatsApp>()

        if(files != null){
            if(files.isEmpty()){
                whatsAppGridView.visibility=View.INVISIBLE
            }
            else{

                try{

                    files.forEach {

                        if(it.isDirectory){
                            val currentDirectoryFiles = it.listFiles()
                            // Empty or unlistable subdirectories are skipped silently.
                            if(!currentDirectoryFiles.isNullOrEmpty()){

                                // This is set as a side effect inside `any`. Because `any` stops
                                // at the first marker, the flag always comes from that marker's
                                // contents.
                                var isAnAnimatedPack = false
                                val verifiedDirectory = currentDirectoryFiles.any {
                                    var absolutePath = it.absolutePath
                                    // The name is the text after the last "/", e.g.
                                    // "/data/app/pack1/cover.png" gives "cover.png".
                                    val nomeFile = absolutePath.substring(it.absoluteFile.toString().lastIndexOf("/") + 1)


                                    if(nomeFile==identifierStickerPackDirectory){

                                        // The marker file lists the pack properties, one per line
                                        val lines = it.bufferedReader().use { it.readLines() }
                                        val config = MainActivityConfig()
                                        // The comparison is exact per line, so a line with
                                        // trailing spaces or different case does not mark the pack
                                        // animated.
                                        isAnAnimatedPack = lines.any {
                                            it == config.animatedPackString
                                        }


                                        true
                                    }
                                    else false

                                }

                                if(verifiedDirectory){

                                    var inserted = false
                                    // The marker itself is one of the files, so a directory
                                    // holding only the marker skips the search and gets the
                                    // placeholder.
                                    if(currentDirectoryFiles.size > 1){

                                    // This takes the first match in `listFiles()` order, which has
                                    // no fixed sort, so the preview can differ between devices.
                                    // The suffix test is case-sensitive, so "COVER.PNG" is not
                                    // matched.
                                    val firstMetch = currentDirectoryFiles.find {
                                        val absolutePath = it.absolutePath
                                        if(absolutePath.endsWith(".png")) true
                                        else false
                                    }

                                    if(firstMetch != null){
                                        items.add(PackItemWhatsApp(Uri.fromFile(firstMetch),it.absolutePath,isAnAnimatedPack))
                                        inserted = true
                                    }

                                    }

                                    if(!inserted){
                                        // This is a placeholder URI for packs with no `.png` file.
                                        items.add(PackItemWhatsApp(Uri.parse("file:///android_asset/empty_sticker_pack.png"),it.absolutePath,isAnAnimatedPack))
                                    }


                                }


                            }

                        }


                    }

                }catch (e : Exception){
                    // Packs added before the exception are kept. If any exist, the check below
                    // makes the grid visible again.
                    whatsAppGridView.visibility=View.INVISIBLE
                    e.printStackTrace()
                }

            }

        }

        if(items.isNotEmpty()){
            welcomeLayout.alpha=0.0f
            // Shows again only the grid this class hid (INVISIBLE); a grid the stickers tab hid
            // (GONE) stays hidden until the packs tab is selected.
            if(whatsAppGridView.visibility==View.INVISIBLE) whatsAppGridView.visibility=View.VISIBLE
        }

        // Sorting happens after the visibility checks, so it does not affect them.
        items.sort()




        return items
    }


    companion object{

        /**
         * Returns the plain files directly in `targetPath` whose absolute path ends with `suffix`,
         * sorted. It changes no views, and it returns an empty list when the path cannot be
         * listed.
         */
        @JvmStatic
        fun getPreviewStickersData(targetPath: String, suffix : String) : ArrayList<ImageItem>{
            val files = File(targetPath).listFiles()



            var items : ArrayList<ImageItem> = ArrayList()

            if(files != null){
                try{
                    if(files.isNotEmpty()){
                        files.forEach {
                            if(!it.isDirectory){
                                var nomeFile = it.absolutePath
                                if(nomeFile.endsWith(suffix)){
                                    items.add(ImageItem(it.absolutePath))
                                }
                            }
                        }
                    }


                }catch (e : Exception){

                    e.printStackTrace()
                }

            }

            items.sort()

            return items
        }

        /**
         * Scans the top level of external storage for subdirectories that contain the marker file
         * and returns their absolute paths in listing order, unsorted. There is no try/catch here,
         * so an exception during the scan reaches the caller.
         */
        fun oldWhatsAppStickerPacksPaths() : ArrayList<String>{
            val path = Environment.getExternalStorageDirectory().toString()

            val files = File(path+"/").listFiles()


            // This must match the instance field's marker name, or directories created with one
            // will not be found by the other.
            val identifierWhatsAppStickerPackDirectory = "0aaaaa_this_is_a_whatsapp_sticker_directory_pack.txt"

            var items = ArrayList<String>()

            if(files != null){

                if(files.isNotEmpty()){
                    files.forEach {
                        if(it.isDirectory){
                            val currentDirectoryFiles = it.listFiles()
                            if(!currentDirectoryFiles.isNullOrEmpty()){

                                val verifiedDirectory = currentDirectoryFiles.any {
                                    val absolutePath = it.absolutePath
                                    val nomeFile = absolutePath.substring(it.absoluteFile.toString().lastIndexOf("/") + 1)

                                    if(nomeFile==identifierWhatsAppStickerPackDirectory){
                                        true
                                    }else false

                                }

                                if(verifiedDirectory){
                                    items.add(it.absolutePath)
                                }


                            }

                        }


                    }
                }

            }
            return items
        }

        /**
         * This is the same pack scan as `whatsAppPacks`, but the marker name comes from the
         * caller. The animated flag is not read, the two-argument `PackItemWhatsApp` constructor
         * is used, and no views change.
         */
        fun getWhatsAppPacks(activity : Activity, identifierStickerPackDirectory : String) : ArrayList<PackItemWhatsApp>{

            val path = StorageUtils.getAppDirectory(activity)
            val files = File(path+"/").listFiles()



            var items : ArrayList<PackItemWhatsApp> = ArrayList()

            if(files != null){
                try{
                    if(files.isNotEmpty()){
                        files.forEach {

                            if(it.isDirectory){
                                val currentDirectoryFiles = it.listFiles()
                                if(!currentDirectoryFiles.isNullOrEmpty()){

                                    val verifiedDirectory = currentDirectoryFiles.any {
                                        val absolutePath = it.absolutePath
                                        val nomeFile = absolutePath.substring(it.absoluteFile.toString().lastIndexOf("/") + 1)

                                        if(nomeFile==identifierStickerPackDirectory){
                                            true
                                        }else false

                                    }

                                    if(verifiedDirectory){

                                        var inserted = false


                                        // As in the getter, the marker itself counts, so at least
                                        // one other file is needed before searching for a `.png`.
                                        if(currentDirectoryFiles.size > 1 ){
                                            val firstMatch = currentDirectoryFiles.find {
                                                val absolutePath = it.absolutePath
                                                if(absolutePath.endsWith(".png")) true
                                                else false
                                            }

                                            if(firstMatch != null){
                                                items.add(PackItemWhatsApp(Uri.fromFile(firstMatch),it.absolutePath))
                                                inserted = true
                                            }


                                        }

                                        if(!inserted){
                                            items.add(PackItemWhatsApp(Uri.parse("file:///android_asset/empty_sticker_pack.png"),it.absolutePath))
                                        }


                                    }


                                }

                            }


                        }
                    }

                }catch (e : Exception){

                    e.printStackTrace()
                }

            }
            items.sort()
            return items
        }


        /**
         * This is the view-free form of `data`; it logs the count only when the directory could be
         * listed.
         */
        fun getData(activity: Activity): ArrayList<ImageItem> {

            val path = StorageUtils.getStickersDirectory(activity)
            val files = File(path.toString() + "/").listFiles()

            val items: ArrayList<ImageItem> = ArrayList()

            if (files != null) {
                try {
                    if (files.isNotEmpty()) {
                        files.forEach {
                            if (!it.isDirectory) items.add(ImageItem(it.absolutePath))
                        }
                    }


                } catch (e: Exception) {

                    e.printStackTrace()
                }

                items.sort()

                Log.d("stickers", " ${items.size}")
            }

            return items
        }

    }



}
