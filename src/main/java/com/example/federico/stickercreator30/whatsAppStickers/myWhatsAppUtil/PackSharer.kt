package com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider

import com.example.federico.stickercreator30.R
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.utility.ZipperPacks

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class PackSharer
    (private val activity: Activity) {

    // Zips the pack's non-.txt files plus its pack info into shared_packs, then opens a share
    // chooser. For a pack path ending in "/packA" the archive is stickers_share_packA.zip. If the
    // pack folder can't be listed, nothing is zipped or shared.
    fun sharePack(currentStickerPathPack: String) {

        //1) Create a folder for share into the /shared_packs folder.
        //check if shared_packs folder exists:
        val packDirectory = StorageUtils.getSharedPacksDirectory(activity).path

        if (!File(packDirectory)
                .exists()
        )
            File(packDirectory).mkdirs()

        //zip file to share, placed inside the shared packs folder
        val finalDestination = (packDirectory + File.separator
                + "stickers_share_" + currentStickerPathPack.substring(currentStickerPathPack.lastIndexOf("/") + 1) + ".zip")

        //2) copy all the sticker files found in currentStickerPathPack to a temp folder
        //Get the tmpFolder
       val tmpDirectory = StorageUtils.getTmpDirectory(activity)
        // The tmp folder is named after the pack's last path segment, appended to the tmp
        // directory path.
        val tmpfolder = tmpDirectory + currentStickerPathPack.substring(currentStickerPathPack.lastIndexOf("/") + 1)
        val tmp = File(tmpfolder)

        if (!tmp.exists()) {
            if (!tmp.mkdirs()) { Log.d("mkdir", "created.") }
        }

        val files = File(currentStickerPathPack).listFiles()

        if (files != null) {
            // copyFile catches its own errors, so one unreadable file is skipped and the rest are
            // still copied.
            try {
                if (files.isNotEmpty()) {
                    for (file in files) {
                        //don't copy the .txt files into the zipped pack
                        if (!file.absolutePath.endsWith(".txt")) copyFile(
                            file.absolutePath,
                            tmp.absolutePath
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            //3) zip all files inside temp folder
            try {
                //first: copy the pack info file into the tmp folder
                val jsonWriter = JsonFileManager(activity)
                // The pack info must be in the tmp folder before zipping to end up inside the
                // archive.
                jsonWriter.copyPackInfoToFolder(tmp.absolutePath + File.separator, currentStickerPathPack.substring(currentStickerPathPack.lastIndexOf("/") + 1))

                //second, zip the folder
                val zipper = ZipperPacks()
                zipper.zipFileAtPath(tmp.absolutePath, finalDestination)

                //4) clean...
                //-all the files in the tmp directory
                val tmpfiles = tmp.listFiles()

                // Only direct entries are removed, and tmp.delete() below succeeds only once the
                // folder is empty.
                if (tmpfiles != null) {
                    for (tmpfile in tmpfiles) {
                        tmpfile.delete()
                        activity.applicationContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(tmpfile)))
                    }
                }
                //then the tmp directory itself
                tmp.delete()
                activity.applicationContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(tmp)))

                //5) share the zipped pack through other apps
                sharePackIntent(finalDestination)
            } catch (e: Exception) {
                // An exception here skips any remaining cleanup and the share chooser.
                e.printStackTrace()
            }

        }
    }


    //copy a file into the output directory...used to copy images
    private fun copyFile(inputPath: String, outputPath: String) {

        var inputStream: InputStream? = null
        var out: OutputStream? = null

        try {
            //create output directory if it doesn't exist
            val dir = File(outputPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }


            inputStream = FileInputStream(inputPath)
            // The copy keeps the source file name: copying "/a/b/x.webp" into dir gives
            // dir/x.webp.
            out = FileOutputStream(outputPath + File.separator
                    + inputPath.substring(inputPath.lastIndexOf("/") + 1))

            // The copy goes in 1024-byte chunks until read returns -1 at end of stream.
            val buffer = ByteArray(1024)
            var read: Int = inputStream.read(buffer)
            while (read != -1) {
                out.write(buffer, 0, read)
                read = inputStream.read(buffer)
            }
            out.flush()

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Both streams are closed even when copying throws; either is still null if opening
            // failed.
            inputStream?.close()
            out?.close()
        }


    }

    //////////////////////////////Sharing/////////////////////////////////////////
    private fun sharePackIntent(pathToZip: String) {
        // The authority must match the FileProvider declared for this app, or getUriForFile throws
        // IllegalArgumentException.
        val share = Intent(Intent.ACTION_SEND)


        share.type = "application/zip"
        // Lets the receiving app read the content URI without needing its own storage permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        //share just the file through other apps
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity.applicationContext, activity.applicationContext.packageName + ".my.package.name.provider", File(pathToZip)))

        activity.startActivity(
            Intent.createChooser(
                share,
                activity.applicationContext.getText(R.string.share_intent)
            )
        )
    }
}
